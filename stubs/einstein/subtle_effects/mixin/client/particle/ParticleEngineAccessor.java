// Stand-in for subtle_effects' accessor mixin; the static accessors hand on to the methods merged
// into the engine, as the applied mixin does.
package einstein.subtle_effects.mixin.client.particle;

import java.util.List;
import java.util.Map;

import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.ParticleGroup;
import net.minecraft.client.particle.ParticleRenderType;

public interface ParticleEngineAccessor {
    Map<ParticleRenderType, ParticleGroup<?>> getParticles();

    @SuppressWarnings("unchecked")
    static List<ParticleRenderType> getRenderOrder() {
        return ParticleEngine.getRenderOrder$subtle_effects_$md$51cae0$2();
    }

    static void setRenderOrder(final List<ParticleRenderType> renderOrder) {
        ParticleEngine.setRenderOrder$subtle_effects_$md$51cae0$3(renderOrder);
    }
}
