// Stand-in for the host game's registry keys; the particle type registry's key names its tags.
package net.minecraft.core.registries;

import net.minecraft.resources.Identifier;

public final class Registries {
    public static final Identifier PARTICLE_TYPE = Identifier.fromNamespaceAndPath("root", "particle_type");

    private Registries() {
    }
}
