// Stand-in for particle_core's result of ticking one particle off the calling thread.
package me.fzzyhmstrs.particle_core.interfaces;

import java.util.List;

import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleGroup;

public record TickResult(boolean failure, Particle particle) {
    public record Results(List<TickResult> results, ParticleGroup<?> originalCollection) {
    }
}
