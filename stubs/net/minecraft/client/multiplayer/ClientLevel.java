// Stand-in for the host game's client level: hands new particles on to the engine the host gave it
// and holds the water colour that BiomeColors reads.
package net.minecraft.client.multiplayer;

import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.core.particles.ParticleOptions;

public class ClientLevel {
    private final int waterColor;
    private ParticleEngine particleEngine;

    public ClientLevel(final int waterColor) {
        this.waterColor = waterColor;
    }

    public void setParticleEngine(final ParticleEngine particleEngine) {
        this.particleEngine = particleEngine;
    }

    public int getWaterColor() {
        return this.waterColor;
    }

    public void addParticle(final ParticleOptions options, final double x, final double y, final double z, final double xa, final double ya, final double za) {
        this.particleEngine.createParticle(options, x, y, z, xa, ya, za);
    }
}
