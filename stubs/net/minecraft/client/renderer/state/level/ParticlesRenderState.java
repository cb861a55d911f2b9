// Stand-in for the host game's particle render state: collects, in order, what each group extracted.
package net.minecraft.client.renderer.state.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleRenderType;

public class ParticlesRenderState {
    public final List<GroupState> groups = new ArrayList<>();

    public void add(final GroupState groupState) {
        this.groups.add(groupState);
    }

    public record GroupState(ParticleRenderType type, List<Particle> particles) {
    }
}
