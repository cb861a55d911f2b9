// Stand-in for particle_core's mark on a particle whose type is blacklisted from frustum culling.
package me.fzzyhmstrs.particle_core.interfaces;

public interface FrustumBlacklisted {
    void particle_core_setBlacklisted();
}
