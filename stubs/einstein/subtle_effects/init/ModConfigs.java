// Stand-in for subtle_effects' configs: the particle types that are never culled.
package einstein.subtle_effects.init;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.particles.ParticleType;

public final class ModConfigs {
    public static final General GENERAL = new General();

    private ModConfigs() {
    }

    public static final class General {
        public final ListValue particleCullingBlocklist = new ListValue();
    }

    public static final class ListValue {
        private final List<ParticleType<?>> value = new CopyOnWriteArrayList<>();

        public List<ParticleType<?>> get() {
            return this.value;
        }
    }
}
