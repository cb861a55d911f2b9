// Stand-in for the host game's tracking emitter: each tick it spawns a particle of its options at the
// entity through the level, until its lifetime ends.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.entity.Entity;

public class TrackingEmitter extends Particle {
    private final Entity entity;
    private final ParticleOptions particleType;

    public TrackingEmitter(final ClientLevel level, final Entity entity, final ParticleOptions particleType) {
        this(level, entity, particleType, 3);
    }

    public TrackingEmitter(final ClientLevel level, final Entity entity, final ParticleOptions particleType, final int lifetime) {
        super(level, entity.x, entity.y, entity.z);
        this.entity = entity;
        this.particleType = particleType;
        this.lifetime = lifetime;
    }

    @Override
    public void tick() {
        this.level.addParticle(this.particleType, this.entity.x, this.entity.y, this.entity.z, 0.0, 0.0, 0.0);
        super.tick();
    }

    @Override
    public ParticleRenderType getGroup() {
        return ParticleRenderType.NO_RENDER;
    }
}
