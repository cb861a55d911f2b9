// Stand-in for the particle rendering API's registry of group factories by render type.
package net.fabricmc.fabric.impl.client.particle;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.ParticleGroup;
import net.minecraft.client.particle.ParticleRenderType;

public final class ParticleGroupRegistryImpl {
    public static final ParticleGroupRegistryImpl INSTANCE = new ParticleGroupRegistryImpl();

    private final Map<ParticleRenderType, Function<ParticleEngine, ParticleGroup<?>>> factories = new ConcurrentHashMap<>();

    public void register(final ParticleRenderType type, final Function<ParticleEngine, ParticleGroup<?>> factory) {
        this.factories.put(type, factory);
    }

    public Function<ParticleEngine, ParticleGroup<?>> getFactory(final ParticleRenderType type) {
        return this.factories.get(type);
    }
}
