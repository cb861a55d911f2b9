// Stand-in for subtle_effects' utilities: colours a particle from a 0xRRGGBB value.
package einstein.subtle_effects.util;

import net.minecraft.client.particle.SingleQuadParticle;

public final class Util {
    private Util() {
    }

    public static void setColorFromHex(final SingleQuadParticle particle, final int hex) {
        particle.setColor((hex >> 16 & 0xFF) / 255.0F, (hex >> 8 & 0xFF) / 255.0F, (hex & 0xFF) / 255.0F);
    }
}
