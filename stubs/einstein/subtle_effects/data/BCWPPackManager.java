// Stand-in for subtle_effects' biome coloured water particles pack: which particle types take the
// biome's water colour, known only while the pack is loaded.
package einstein.subtle_effects.data;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleType;

public final class BCWPPackManager {
    public static final Set<ParticleType<?>> BIOME_COLORED_PARTICLES = ConcurrentHashMap.newKeySet();
    private static volatile boolean packLoaded;

    private BCWPPackManager() {
    }

    /** Called by the host's resource reload with the pack's particle types, or null when the pack is absent. */
    public static void reload(final Collection<ParticleType<?>> pack) {
        BIOME_COLORED_PARTICLES.clear();
        if (pack != null) {
            BIOME_COLORED_PARTICLES.addAll(pack);
        }
        packLoaded = pack != null;
    }

    public static boolean isPackLoaded() {
        return packLoaded;
    }
}
