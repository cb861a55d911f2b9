// Stand-in for the host game's particle group: the particles of one render type in one engine.
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import me.fzzyhmstrs.particle_core.mixins.ParticleGroupAccessor;
import net.minecraft.ReportedException;
import net.minecraft.client.Camera;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.state.level.ParticlesRenderState;

public abstract class ParticleGroup<P extends Particle> implements ParticleGroupAccessor {
    protected final ParticleEngine engine;
    private final ParticleRenderType type;
    private final List<P> particles = new ArrayList<>();

    protected ParticleGroup(final ParticleEngine engine, final ParticleRenderType type) {
        this.engine = engine;
        this.type = type;
    }

    @SuppressWarnings("unchecked")
    public void add(final Particle particle) {
        this.particles.add((P) particle);
    }

    public boolean isEmpty() {
        return this.particles.isEmpty();
    }

    public int size() {
        return this.particles.size();
    }

    /** The live collection; its iterator removes from the group. */
    public Collection<P> getAll() {
        return this.particles;
    }

    public void tickParticle(final Particle particle) {
        try {
            particle.tick();
        } catch (Throwable t) {
            // The game wraps a CrashReport here, not the bare throwable.
            throw new ReportedException(t);
        }
    }

    @Override
    public void callTickParticle(final Particle particle) {
        this.tickParticle(particle);
    }

    /** Ticks each particle, then drops the dead ones and gives their limit slots back. */
    public void tickParticles() {
        Iterator<P> iterator = this.particles.iterator();
        while (iterator.hasNext()) {
            P particle = iterator.next();
            this.tickParticle(particle);
            if (!particle.isAlive()) {
                particle.getParticleLimit().ifPresent(limit -> this.engine.updateCount(limit, -1));
                iterator.remove();
            }
        }
    }

    public ParticlesRenderState.GroupState extractRenderState(final Frustum frustum, final Camera camera, final float partialTick) {
        // Ignores frustum, camera and partial tick and copies every particle; the game's groups
        // cull by frustum.
        return new ParticlesRenderState.GroupState(this.type, List.copyOf(this.particles));
    }
}
