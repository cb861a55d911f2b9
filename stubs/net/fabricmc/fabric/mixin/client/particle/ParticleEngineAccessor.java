// Stand-in for the particle rendering API's accessor mixin; the static accessor hands on to the
// method merged into the engine, as the applied mixin does.
package net.fabricmc.fabric.mixin.client.particle;

import java.util.List;

import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.ParticleRenderType;

public interface ParticleEngineAccessor {
    @SuppressWarnings("unchecked")
    static List<ParticleRenderType> getParticleRenderTypes() {
        return ParticleEngine.getParticleRenderTypes$fabric_particles_v1_$md$51cae0$0();
    }
}
