// Stand-in for the host game's no-render particle group.
package net.minecraft.client.particle;

public class NoRenderParticleGroup extends ParticleGroup<Particle> {
    public NoRenderParticleGroup(final ParticleEngine engine) {
        super(engine, ParticleRenderType.NO_RENDER);
    }
}
