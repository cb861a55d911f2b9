// Stand-in for particle_core's config: its logger and the values the engine reads.
package me.fzzyhmstrs.particle_core;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.particles.ParticleType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PcConfig {
    public static final PcConfig INSTANCE = new PcConfig();

    private final Logger logger = LoggerFactory.getLogger("particle_core");
    private final Impl impl = new Impl();

    private PcConfig() {
    }

    public Logger getLogger() {
        return this.logger;
    }

    public Impl getImpl() {
        return this.impl;
    }

    public static final class Impl {
        private final Value<Boolean> asynchronousTicking = new Value<>(true);
        private final Value<Integer> maxParticlesPerSheet = new Value<>(16384);
        private final Value<Boolean> disableParticles = new Value<>(false);
        private final Value<Integer> particleViewDistance = new Value<>(64);
        /** Particle types kept out of frustum culling decisions. */
        public final Set<ParticleType<?>> blacklistedParticles = ConcurrentHashMap.newKeySet();
        /** Chance, from 0 to 1, that a particle of a type spawns; 1 for a type not listed. */
        public final Map<ParticleType<?>, Float> spawnChances = new ConcurrentHashMap<>();
        private volatile double particleViewDistanceSq;

        public Value<Boolean> getAsynchronousTicking() {
            return this.asynchronousTicking;
        }

        public Value<Integer> getMaxParticlesPerSheet() {
            return this.maxParticlesPerSheet;
        }

        public Value<Boolean> getDisableParticles() {
            return this.disableParticles;
        }

        /** Refreshes the squared view distance that culling compares against. */
        public void setupParticleViewDistance() {
            double distance = this.particleViewDistance.get();
            this.particleViewDistanceSq = distance * distance;
        }

        public boolean shouldBlacklistParticle(final ParticleType<?> type) {
            return this.blacklistedParticles.contains(type);
        }

        public boolean shouldSpawnParticle(final ParticleType<?> type) {
            return ThreadLocalRandom.current().nextFloat() < this.spawnChances.getOrDefault(type, 1.0F);
        }
    }

    /** A config value that refuses null. */
    public static final class Value<T> {
        private volatile T value;

        Value(final T value) {
            this.value = value;
        }

        public T get() {
            return this.value;
        }

        public void validateAndSet(final T value) {
            if (value != null) {
                this.value = value;
            }
        }
    }
}
