// Stand-in for Particle Rain's spawner: counts the weather particles it has spawned.
package pigcart.particlerain;

public final class ParticleSpawner {
    public static int particleCount;

    private ParticleSpawner() {
    }
}
