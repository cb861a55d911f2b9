// Stand-in for particle_core's interface to create particles without the engine's filters.
package me.fzzyhmstrs.particle_core.interfaces;

import net.minecraft.client.particle.Particle;
import net.minecraft.core.particles.ParticleOptions;

public interface ParticleCreator {
    Particle particle_core_createSafe(ParticleOptions parameters, double x, double y, double z, double velocityX, double velocityY, double velocityZ);

    Particle particle_core_makeParticle(ParticleOptions options, double x, double y, double z, double xa, double ya, double za);
}
