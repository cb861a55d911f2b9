// Stand-in for the mixin library's mark on merged members: sponge-mixin, the served build, lacks the
// sessionId that the exported engine records, so this class takes its place on the classpath.
package org.spongepowered.asm.mixin.transformer.meta;

public @interface MixinMerged {
    String mixin();

    int priority();

    String sessionId();
}
