// Stand-in for the host game's particle limit: how many particles sharing it may live at once.
package net.minecraft.core.particles;

public record ParticleLimit(int limit) {
}
