// Stand-in for the host game's namespaced identifier.
package net.minecraft.resources;

public record Identifier(String namespace, String path) {
    /**
     * Unlike the game, no character check.
     */
    public static Identifier fromNamespaceAndPath(final String namespace, final String path) {
        return new Identifier(namespace, path);
    }

    @Override
    public String toString() {
        return this.namespace + ":" + this.path;
    }
}
