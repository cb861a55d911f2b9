// Stand-in for the host game's biome colours: one water colour per level.
package net.minecraft.client.renderer;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;

public final class BiomeColors {
    private BiomeColors() {
    }

    public static int getAverageWaterColor(final ClientLevel level, final BlockPos pos) {
        return level.getWaterColor();
    }
}
