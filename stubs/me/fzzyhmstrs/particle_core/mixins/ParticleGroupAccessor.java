// Stand-in for particle_core's invoker of a group's single particle tick.
package me.fzzyhmstrs.particle_core.mixins;

import net.minecraft.client.particle.Particle;

public interface ParticleGroupAccessor {
    void callTickParticle(Particle particle);
}
