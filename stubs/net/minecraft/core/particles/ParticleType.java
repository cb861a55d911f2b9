// Stand-in for the host game's particle type; registered in BuiltInRegistries.PARTICLE_TYPE.
package net.minecraft.core.particles;

public class ParticleType<T extends ParticleOptions> {
}
