// Stand-in for the host game's particle: level, position, age and lifetime. It implements the mods'
// FrustumBlacklisted and ParticleAccessor, which the mods add to this class, and keeps their flags.
package net.minecraft.client.particle;

import java.util.Optional;

import einstein.subtle_effects.util.ParticleAccessor;
import me.fzzyhmstrs.particle_core.interfaces.FrustumBlacklisted;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleLimit;

public abstract class Particle implements FrustumBlacklisted, ParticleAccessor {
    protected final ClientLevel level;
    protected double x;
    protected double y;
    protected double z;
    protected int age;
    /**
     * Fixed here, unlike the game's random lifetime per particle; tick also ends a tick sooner
     * than the game's age++ check.
     */
    protected int lifetime = 20;
    private boolean removed;
    boolean blacklisted;
    boolean ignoresCulling;

    protected Particle(final ClientLevel level, final double x, final double y, final double z) {
        this.level = level;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void tick() {
        if (++this.age >= this.lifetime) {
            this.remove();
        }
    }

    public boolean isAlive() {
        return !this.removed;
    }

    public void remove() {
        this.removed = true;
    }

    public Optional<ParticleLimit> getParticleLimit() {
        return Optional.empty();
    }

    public abstract ParticleRenderType getGroup();

    @Override
    public void particle_core_setBlacklisted() {
        this.blacklisted = true;
    }

    @Override
    public void subtleEffects$ignoresCulling() {
        this.ignoresCulling = true;
    }
}
