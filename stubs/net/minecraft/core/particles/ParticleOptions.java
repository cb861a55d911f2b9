// Stand-in for the host game's particle options: what a particle is created from.
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
