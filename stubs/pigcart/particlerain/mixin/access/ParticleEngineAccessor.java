// Stand-in for Particle Rain's accessor mixin, which the engine implements.
package pigcart.particlerain.mixin.access;

public interface ParticleEngineAccessor {
    void callClearParticles();
}
