// Stand-in for subtle_effects' particle accessor, which the mod adds to every particle.
package einstein.subtle_effects.util;

public interface ParticleAccessor {
    /** Marks the particle as exempt from culling. */
    void subtleEffects$ignoresCulling();
}
