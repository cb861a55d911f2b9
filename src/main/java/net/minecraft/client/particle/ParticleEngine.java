/*
 * Keeps the client's live particles in groups keyed by render type, creates new particles through
 * filtering hooks, and ticks, renders and clears them. createParticle runs the filters, builds a
 * particle from a registered provider, adjusts its colour and culling, and hands it to add. add
 * puts it on a pending queue under a shared lock. tick advances every group, either on the calling
 * thread or split across worker threads depending on PcConfig, then ticks tracking emitters and
 * moves pending particles into their groups. extract walks RENDER_ORDER to fill the render state,
 * and clearParticles resets all of this shared state.
 */
package net.minecraft.client.particle;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Queues;
import com.leclowndu93150.particular.particles.splashes.WaterSplashParticle;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import einstein.subtle_effects.data.BCWPPackManager;
import einstein.subtle_effects.init.ModConfigs;
import einstein.subtle_effects.util.ParticleAccessor;
import einstein.subtle_effects.util.Util;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import me.flashyreese.mods.sodiumextra.client.SodiumExtraClientMod;
import me.fzzyhmstrs.particle_core.PcConfig;
import me.fzzyhmstrs.particle_core.SynchronizedIdentityHashMap;
import me.fzzyhmstrs.particle_core.interfaces.CachedLightProvider;
import me.fzzyhmstrs.particle_core.interfaces.FrustumBlacklisted;
import me.fzzyhmstrs.particle_core.interfaces.FrustumProvider;
import me.fzzyhmstrs.particle_core.interfaces.ParticleCreator;
import me.fzzyhmstrs.particle_core.interfaces.TickResult;
import me.fzzyhmstrs.particle_core.mixins.ParticleGroupAccessor;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.impl.client.particle.ParticleGroupRegistryImpl;
import net.fabricmc.fabric.mixin.client.particle.ParticleEngineAccessor;
import net.minecraft.ReportedException;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.state.level.ParticlesRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleLimit;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.util.profiling.Profiler;
import net.minecraft.world.entity.Entity;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Debug;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import org.spongepowered.asm.mixin.transformer.meta.MixinMerged;

import pigcart.particlerain.ParticleSpawner;

/**
 * Engine for one client level; several interfaces expose its cache, frustum, render order and
 * particle map to outside code.
 */
@Debug(export = true)
@Environment(EnvType.CLIENT)
public class ParticleEngine implements ParticleEngineAccessor, CachedLightProvider, ParticleCreator, FrustumProvider,
        pigcart.particlerain.mixin.access.ParticleEngineAccessor,
        einstein.subtle_effects.mixin.client.particle.ParticleEngineAccessor {
    /**
     * Groups are drawn in exactly this order, and a type missing from the list is ticked but never
     * extracted; the static initializer swaps the immutable List.of for a mutable ArrayList so
     * callers can append to it.
     */
    @Final
    public static List<ParticleRenderType> RENDER_ORDER = List.of(
        ParticleRenderType.SINGLE_QUADS, ParticleRenderType.ITEM_PICKUP, ParticleRenderType.ELDER_GUARDIANS
    );
    protected ClientLevel level;
    /**
     * Identity-keyed map from render type to group, so types compare by reference; the hook wraps
     * it in a SynchronizedIdentityHashMap and the async tick path holds this map's monitor.
     */
    @Final
    private final Map<ParticleRenderType, ParticleGroup<?>> particles = this.wrapOperation$fgj000$particle_core$setupSynchronizedParticleMap(args -> Maps.newIdentityHashMap());
    /**
     * Emitters are ticked after the groups in each tick and dropped once they report not alive.
     */
    private final Queue<TrackingEmitter> trackingEmitters = Queues.newArrayDeque();
    /**
     * Particles wait here until the end of the next tick, so a particle added now is first ticked
     * one tick after it joins its group.
     */
    private final Queue<Particle> particlesToAdd = Queues.newArrayDeque();
    /**
     * Live count per ParticleLimit: raised by one when a limited particle is queued and lowered by
     * one when finalizeParticles removes a dead one.
     */
    private final Object2IntOpenHashMap<ParticleLimit> trackedParticleCounts = new Object2IntOpenHashMap<>();
    public final ParticleResources resourceManager;
    /**
     * Shared by every provider call made through makeParticle.
     */
    private final RandomSource random = RandomSource.create();

    /**
     * Only stores the level and resources; groups are created lazily the first time a particle of
     * their type is drained from the queue.
     */
    public ParticleEngine(final ClientLevel level, final ParticleResources resourceManager) {
        this.level = level;
        this.resourceManager = resourceManager;
    }

    public void createTrackingEmitter(final Entity entity, final ParticleOptions particle) {
        this.trackingEmitters.add(new TrackingEmitter(this.level, entity, particle));
    }

    /**
     * Same as the two-argument form but passes an explicit lifetime to the emitter.
     */
    public void createTrackingEmitter(final Entity entity, final ParticleOptions particle, final int lifeTime) {
        this.trackingEmitters.add(new TrackingEmitter(this.level, entity, particle, lifeTime));
    }

    /**
     * Runs two cancelling filters before building anything, so a filtered type never reaches a
     * provider; when not filtered, the new particle is coloured, queued through add and then
     * offered to the frustum blacklist. It returns null when filtered or when no provider exists.
     */
    public @Nullable Particle createParticle(
        final ParticleOptions options, final double x, final double y, final double z, final double xa, final double ya, final double za
    ) {
        // not_enough_vulkan start - method injection
        CallbackInfoReturnable<Particle> particleSettingsCallbackInfo = new CallbackInfoReturnable<>("createParticle", true);
        // Setting a return value on a cancellable CallbackInfoReturnable cancels it, so a null set
        // by this check ends the call here.
        this.handler$eok000$not_enough_vulkan$addParticle(options, x, y, z, xa, ya, za, particleSettingsCallbackInfo);
        if (particleSettingsCallbackInfo.isCancelled()) {
            return particleSettingsCallbackInfo.getReturnValue();
        }
        // not_enough_vulkan end
        // particle_core start - method injection
        CallbackInfoReturnable<Particle> excludeCallbackInfo = new CallbackInfoReturnable<>("createParticle", true);
        // Excluded, disabled or chance-rejected types stop here with null.
        this.handler$fgn000$particle_core$excludeAndChanceParticles(options, x, y, z, xa, ya, za, excludeCallbackInfo);
        if (excludeCallbackInfo.isCancelled()) {
            return excludeCallbackInfo.getReturnValue();
        }
        // particle_core end

        Particle particle = this.makeParticle(options, x, y, z, xa, ya, za);
        // Colour and culling are changed before add, so the particle is already final when it
        // enters the queue.
        if (particle != null) {
            // subtle_effects start - method injection
            this.handler$gpo000$subtle_effects$modifyColor(options, x, y, z, xa, ya, za, null, particle);
            // subtle_effects end
            this.add(particle);
            // particle_core start - method injection
            CallbackInfoReturnable<Particle> blacklistCallbackInfo = new CallbackInfoReturnable<>("createParticle", false, particle);
            // Runs after add, so the particle is marked while it already sits in the pending
            // queue.
            this.handler$fgl000$particle_core$setupBlacklistForParticle(options, x, y, z, xa, ya, za, blacklistCallbackInfo);
            // particle_core end
            return particle;
            // particle_core start - method injection
        } else {
            // The blacklist hook sees a null return value here and does nothing.
            CallbackInfoReturnable<Particle> blacklistCallbackInfo = new CallbackInfoReturnable<>("createParticle", false, null);
            this.handler$fgl000$particle_core$setupBlacklistForParticle(options, x, y, z, xa, ya, za, blacklistCallbackInfo);
            return null;
        }
        // particle_core end
    }

    /**
     * Finds the provider by the type's numeric registry id in the resource manager's provider map;
     * the cast is unchecked and relies on the map pairing each id with a provider for that options
     * type.
     */
    private <T extends ParticleOptions> @Nullable Particle makeParticle(
        final T options, final double x, final double y, final double z, final double xa, final double ya, final double za
    ) {
        ParticleProvider<T> particleProvider = (ParticleProvider<T>) this.resourceManager.getProviders().get(BuiltInRegistries.PARTICLE_TYPE.getId(options.getType()));
        // A missing provider yields null, which createParticle passes straight back to its caller.
        return particleProvider == null ? null : particleProvider.createParticle(options, this.level, x, y, z, xa, ya, za, this.random);
    }

    /**
     * Queues a particle unless its ParticleLimit is already full; a limited particle that does not
     * fit is dropped silently, and nothing is counted for it.
     */
    public void add(final Particle p) {
        // particle_core start - synchronized adds
        Optional<ParticleLimit> limit = p.getParticleLimit();
        // The count goes up when the particle is queued, not when it reaches a group, so pending
        // particles already use up space in the limit.
        if (limit.isPresent()) {
            // The check, queue add and count run inside the static lock, so adds from worker
            // threads neither interleave on the ArrayDeque nor overrun or lose limit counts.
            synchronized (lock) {
                if (this.hasSpaceInParticleLimit(limit.get())) {
                    this.wrapOperation$fgj000$particle_core$synchronizeParticleAdds(this.particlesToAdd, p, args -> ((Queue) args[0]).add(args[1]));
                    this.updateCount(limit.get(), 1);
                }
            }
        } else {
            // Particles without a limit are always queued.
            this.wrapOperation$fgj000$particle_core$synchronizeParticleAdds(this.particlesToAdd, p, args -> ((Queue) args[0]).add(args[1]));
        }
        // particle_core end
    }

    /**
     * Fixed order each tick: light cache reset, group ticks, emitter ticks, then the pending queue
     * drained into groups. Because draining comes last, groups created this tick are not ticked
     * until the next one.
     */
    public void tick() {
        // particle_core start - light cache reset
        this.handler$fgk000$particle_core$clearCache(null);
        // particle_core end

        // particle_core start - ticking may run asynchronously
        this.wrapOperation$fgj000$particle_core$asyncParticleTicking(this.particles, (BiConsumer<ParticleRenderType, ParticleGroup<?>>) (type, group) -> {
            // Profiler sections are named after each render type so time per group shows
            // separately.
            Profiler.get().push(type.name());
            group.tickParticles();
            Profiler.get().pop();
        }, args -> {
            ((Map) args[0]).forEach((BiConsumer) args[1]);
            return null;
        });
        // particle_core end
        if (!this.trackingEmitters.isEmpty()) {
            List<TrackingEmitter> removed = Lists.newArrayList();

            // Dead emitters are gathered first and removed after the loop, because removing inside
            // the loop would modify the deque its own iterator is walking.
            for (TrackingEmitter emitter : this.trackingEmitters) {
                emitter.tick();
                if (!emitter.isAlive()) {
                    removed.add(emitter);
                }
            }

            this.trackingEmitters.removeAll(removed);
        }

        // poll removes each particle as it is handled; computeIfAbsent builds a group via
        // createParticleGroup the first time a render type appears.
        if (!this.particlesToAdd.isEmpty()) {
            Particle particle;
            while ((particle = this.particlesToAdd.poll()) != null) {
                this.particles.computeIfAbsent(particle.getGroup(), this::createParticleGroup).add(particle);
            }
        }
    }

    /**
     * Resolution order: the water splash hook first, then the three built-in special types, then
     * any factory in ParticleGroupRegistryImpl, and otherwise a QuadParticleGroup. A registered
     * factory therefore cannot replace the groups for ITEM_PICKUP, ELDER_GUARDIANS or NO_RENDER.
     */
    private ParticleGroup<?> createParticleGroup(final ParticleRenderType type) {
        // particular start - method injection
        CallbackInfoReturnable<ParticleGroup<?>> splashGroupCallbackInfo = new CallbackInfoReturnable<ParticleGroup<?>>("createParticleGroup", true);
        // A cancelled callback carries the ready-made group, which is returned unchanged.
        this.handler$fio000$particular$onCreateParticleGroup(type, splashGroupCallbackInfo);
        if (splashGroupCallbackInfo.isCancelled()) {
            return splashGroupCallbackInfo.getReturnValue();
        }
        // particular end
        if (type == ParticleRenderType.ITEM_PICKUP) {
            return new ItemPickupParticleGroup(this);
        } else if (type == ParticleRenderType.ELDER_GUARDIANS) {
            return new ElderGuardianParticleGroup(this);
        } else if (type == ParticleRenderType.NO_RENDER) {
            return new NoRenderParticleGroup(this);
        }
    // Fabric Particle Rendering API start
        CallbackInfoReturnable<ParticleGroup<?>> cir = new CallbackInfoReturnable<ParticleGroup<?>>("createParticleGroup", true);
        // Sets a return value only when a factory is registered for this type; otherwise the
        // callback stays uncancelled and the plain quad group is used.
        this.handler$clp000$fabric_particles_v1$createParticleGroup(type, cir);

        if (cir.isCancelled()) {
            return cir.getReturnValue();
        }
        // Fabric Particle Rendering API end
        else {
            // Fallback for every type that none of the earlier checks claimed.
            return new QuadParticleGroup(this, type);
        }
    }

    protected void updateCount(final ParticleLimit limit, final int change) {
        // addTo starts from the map's default return value of zero for an unseen limit, so the
        // first +1 gives 1 and a later -1 returns it to 0. The lock keeps the map whole while
        // groups ticked here and on workers change counts at once.
        synchronized (lock) {
            this.trackedParticleCounts.addTo(limit, change);
        }
    }

    /**
     * Refreshes the particle view distance from PcConfig, then extracts each non-empty group in
     * RENDER_ORDER; groups whose type is missing from that list still tick but add nothing to the
     * render state.
     */
    public void extract(final ParticlesRenderState particlesRenderState, final Frustum frustum, final Camera camera, final float partialTickTime) {
        // particle_core start - setup view distance
        this.handler$fgm000$particle_core$setupViewDistance(particlesRenderState, frustum, camera, partialTickTime, null);
        // particle_core end
        // Bad Optimizations start - method injection
        CallbackInfo renderCallbackInfo = new CallbackInfo("extract", true);
        this.handler$zdk000$badoptimizations$onRender(renderCallbackInfo);
        if (renderCallbackInfo.isCancelled()) {
            return;
        }
        // Bad Optimizations end
        for (ParticleRenderType renderType : RENDER_ORDER) {
            ParticleGroup<?> group = this.particles.get(renderType);
            if (group != null && !group.isEmpty()) {
                particlesRenderState.add(group.extractRenderState(frustum, camera, partialTickTime));
            }
        }
    }

    /**
     * Accepts null; switching level drops every particle, pending add and emitter from the old
     * level.
     */
    public void setLevel(final @Nullable ClientLevel level) {
        this.level = level;
        this.clearParticles();
        this.trackingEmitters.clear();
    }

    /**
     * Sums the sizes of the groups only; particles still waiting in particlesToAdd are not
     * counted.
     */
    public String countParticles() {
        return String.valueOf(this.particles.values().stream().mapToInt(ParticleGroup::size).sum());
    }

    private boolean hasSpaceInParticleLimit(final ParticleLimit limit) {
        // getInt returns zero for an unseen limit, and the test is strict: with a limit of 2, a
        // count of 1 gives true and a count of 2 gives false.
        return this.trackedParticleCounts.getInt(limit) < limit.limit();
    }

    /**
     * Resets the ParticleSpawner counter first, then empties groups, the pending queue, emitters
     * and limit counts, so every limit starts again from zero.
     */
    public void clearParticles() {
        // Particle Rain start
        this.handler$fhj000$particlerain$clearParticles(null);
        // Particle Rain end
        this.particles.clear();
        this.particlesToAdd.clear();
        this.trackingEmitters.clear();
        this.trackedParticleCounts.clear();
    }

    // Fabric Particle Rendering API start
    static {
        // Runs once during class initialization, before any engine exists, so every instance sees
        // the mutable list.
        handler$clp000$fabric_particles_v1$classInit(null);
    }

    @MixinMerged(mixin = "net.fabricmc.fabric.mixin.client.particle.ParticleEngineMixin", priority = 1000, sessionId = "702cd058-aec3-44c8-9269-f58f3051cae0")
    private static void handler$clp000$fabric_particles_v1$classInit(CallbackInfo ci) {
        // Copies the List.of contents into an ArrayList so that entries can be appended through
        // the accessors.
        RENDER_ORDER = new ArrayList<>(RENDER_ORDER);
    }

    @MixinMerged(mixin = "net.fabricmc.fabric.mixin.client.particle.ParticleEngineMixin", priority = 1000, sessionId = "702cd058-aec3-44c8-9269-f58f3051cae0")
    private void handler$clp000$fabric_particles_v1$createParticleGroup(ParticleRenderType type, CallbackInfoReturnable cir) {
        // Looks up a factory for this exact render type; with none registered, nothing is set.
        var factory = ParticleGroupRegistryImpl.INSTANCE.getFactory(type);
        if (factory != null) {
            cir.setReturnValue(factory.apply(this));
        }
    }
    // Fabric Particle Rendering API end

    // not_enough_vulkan start
    @MixinMerged(mixin = "me.flashyreese.mods.sodiumextra.mixin.particle.MixinParticleEngine", priority = 1000, sessionId = "702cd058-aec3-44c8-9269-f58f3051cae0")
    public void handler$eok000$not_enough_vulkan$addParticle(ParticleOptions particleOptions, double x, double y, double z, double xa, double ya, double za, CallbackInfoReturnable cir) {
        // When the global particle switch is off, every type is refused.
        if (SodiumExtraClientMod.options().particleSettings.particles) {
            Identifier particleTypeId = BuiltInRegistries.PARTICLE_TYPE.getKey(particleOptions.getType());
            // computeIfAbsent stores true for a type seen for the first time, so unlisted types
            // are allowed and then appear in the per-type map.
            if (!SodiumExtraClientMod.options().particleSettings.otherMap.computeIfAbsent(particleTypeId, k -> true)) {
                cir.setReturnValue(null);
            }
        } else {
            cir.setReturnValue(null);
        }
    }
    // not_enough_vulkan end

    // particle_core start
    @Unique
    @MixinMerged(mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineCachedLightMixin", priority = 1000, sessionId = "702cd058-aec3-44c8-9269-f58f3051cae0")
    private volatile ConcurrentHashMap cachedLightMap = new ConcurrentHashMap<>(64, 0.75F);

    /**
     * The cache is replaced at the start of every tick, so a reference held across ticks points to
     * the old map; callers should fetch it again each tick.
     */
    @MixinMerged(mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineCachedLightMixin", priority = 1000, sessionId = "702cd058-aec3-44c8-9269-f58f3051cae0")
    public ConcurrentHashMap particle_core_getCache() {
        return this.cachedLightMap;
    }

    // replaces the light cache each tick, sized like the previous one
    @MixinMerged(mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineCachedLightMixin", priority = 1000, sessionId = "702cd058-aec3-44c8-9269-f58f3051cae0")
    private void handler$fgk000$particle_core$clearCache(CallbackInfo ci) {
        // A fresh map replaces the old one instead of clearing it; the volatile field makes the
        // new reference visible to other threads. With 200 cached entries last tick, the new map
        // starts sized for 200 at a 0.75 load factor.
        this.cachedLightMap = new ConcurrentHashMap<>(this.cachedLightMap.size(), 0.75F);
    }

    @MixinMerged(mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineCreatorMixin", priority = 1000, sessionId = "702cd058-aec3-44c8-9269-f58f3051cae0")
    public Particle particle_core_createSafe(ParticleOptions parameters, double x, double y, double z, double velocityX, double velocityY, double velocityZ) {
        // Builds through makeParticle directly, skipping createParticle's filters, colouring,
        // queueing and blacklisting, so the caller must add the result itself.
        return this.particle_core_makeParticle(parameters, x, y, z, velocityX, velocityY, velocityZ);
    }

    /**
     * Static, so one frustum is shared by all engine instances; it stays null until
     * particle_core_setFrustum is called.
     */
    @MixinMerged(mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineFrustumMixin", priority = 1000, sessionId = "702cd058-aec3-44c8-9269-f58f3051cae0")
    @Unique
    private static Frustum cachedFrustum;

    @MixinMerged(mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineFrustumMixin", priority = 1000, sessionId = "702cd058-aec3-44c8-9269-f58f3051cae0")
    public void particle_core_setFrustum(Frustum frustum) {
        cachedFrustum = frustum;
    }

    @MixinMerged(mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineFrustumMixin", priority = 1000, sessionId = "702cd058-aec3-44c8-9269-f58f3051cae0")
    public Frustum particle_core_getFrustum() {
        return cachedFrustum;
    }

    /**
     * Reads the particle from the callback's return value; a null particle or a type that PcConfig
     * does not blacklist leaves it untouched.
     */
    @MixinMerged(mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineFrustumMixin", priority = 1000, sessionId = "702cd058-aec3-44c8-9269-f58f3051cae0")
    private void handler$fgl000$particle_core$setupBlacklistForParticle(
        ParticleOptions parameters, double x, double y, double z, double velocityX, double velocityY, double velocityZ, CallbackInfoReturnable cir
    ) {
        Particle particle = (Particle)cir.getReturnValue();
        if (particle != null && PcConfig.INSTANCE.getImpl().shouldBlacklistParticle(parameters.getType()))
            ((FrustumBlacklisted)particle).particle_core_setBlacklisted();
    }

    /**
     * Tag for particle_core:excluded_particles; any particle type in this tag is always refused by
     * createParticle.
     */
    @MixinMerged(mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineTypeMixin", priority = 1000, sessionId = "702cd058-aec3-44c8-9269-f58f3051cae0")
    @Unique
    private final TagKey tag = TagKey.create(
        Registries.PARTICLE_TYPE, Identifier.fromNamespaceAndPath("particle_core", "excluded_particles")
    );

    /**
     * Each of the three checks can refuse the particle by setting a null return value; the later
     * checks still run after an earlier one has refused, which leaves the result unchanged.
     */
    @MixinMerged(mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineTypeMixin", priority = 1000, sessionId = "702cd058-aec3-44c8-9269-f58f3051cae0")
    private void handler$fgn000$particle_core$excludeAndChanceParticles(
        ParticleOptions parameters, double x, double y, double z, double velocityX, double velocityY, double velocityZ, CallbackInfoReturnable cir
    ) {
        // The global disable switch refuses every particle type.
        if (PcConfig.INSTANCE.getImpl().getDisableParticles().get())
            cir.setReturnValue(null);
        if (BuiltInRegistries.PARTICLE_TYPE.wrapAsHolder(parameters.getType()).is(this.tag))
            cir.setReturnValue(null);
        // Per-type spawn decision from PcConfig, which covers types it chooses not to spawn.
        if (!PcConfig.INSTANCE.getImpl().shouldSpawnParticle(parameters.getType()))
            cir.setReturnValue(null);
    }
    // particle_core end

    // Particle Rain start
    @MixinMerged(mixin = "pigcart.particlerain.mixin.render.ParticleEngineMixin", priority = 1000, sessionId = "702cd058-aec3-44c8-9269-f58f3051cae0")
    public void handler$fhj000$particlerain$clearParticles(CallbackInfo ci) {
        // Keeps the ParticleSpawner counter in step with an engine that has just been emptied.
        ParticleSpawner.particleCount = 0;
    }
    // Particle Rain end

    // particular start
    @MixinMerged(mixin = "com.leclowndu93150.particular.mixin.ParticleEngineMixin", priority = 1000, sessionId = "702cd058-aec3-44c8-9269-f58f3051cae0")
    private void handler$fio000$particular$onCreateParticleGroup(ParticleRenderType renderType, CallbackInfoReturnable cir) {
        // Identity check on the render type; only the water splash type gets its own group class.
        if (renderType == WaterSplashParticle.WATER_SPLASH_TYPE) {
            cir.setReturnValue(new WaterSplashParticle.WaterSplashParticleGroup(this));
        }
    }
    // particular end

    // particle_core start
    /**
     * Creates, initializes, and returns a new particle instance of the given type.<br>
     * Returns null if the type does not have an associated factory.
     *
     * @param options the particle parameters
     * @param x the x coordinate of the particle position
     * @param y the y coordinate of the particle position
     * @param z the z coordinate of the particle position
     * @param xa the x coordinate of the particle velocity
     * @param ya the y coordinate of the particle velocity
     * @param za the z coordinate of the particle velocity
     * @return a new particle instance, or null
     */
    @Invoker("makeParticle")
    @MixinMerged(mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineCreatorMixin", priority = 1000, sessionId = "702cd058-aec3-44c8-9269-f58f3051cae0")
    public Particle particle_core_makeParticle(ParticleOptions options, double x, double y, double z, double xa, double ya, double za) {
        // Public route to the private makeParticle; it returns null when no provider is
        // registered, like makeParticle.
        return this.makeParticle(options, x, y, z, xa, ya, za);
    }
    // particle_core end

    // Subtle Effects: culling exemptions and biome water colour for single quad particles
    @MixinMerged(mixin = "einstein.subtle_effects.mixin.client.particle.ParticleEngineMixin", priority = 1000, sessionId = "702cd058-aec3-44c8-9269-f58f3051cae0")
    private void handler$gpo000$subtle_effects$modifyColor(
        ParticleOptions options, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed, CallbackInfoReturnable cir, Particle particle
    ) {
        // Only SingleQuadParticle instances are changed; any other particle passes through as it
        // was.
        if (particle instanceof SingleQuadParticle sqParticle) {
            ParticleType<?> type = options.getType();

            // Types in the configured culling blocklist are marked to skip culling.
            if (ModConfigs.GENERAL.particleCullingBlocklist.get().contains(type)) {
                ((ParticleAccessor) particle).subtleEffects$ignoresCulling();
            }

            if (BCWPPackManager.isPackLoaded() && BCWPPackManager.BIOME_COLORED_PARTICLES.contains(type)) {
                // BlockPos.containing floors each coordinate, so a particle at (1.7, 64.2, -0.3)
                // takes the average water colour of block (1, 64, -1).
                Util.setColorFromHex(sqParticle, BiomeColors.getAverageWaterColor(level, BlockPos.containing(x, y, z)));
            }
        }
    }

    // Bad Optimizations start
    @MixinMerged(mixin = "me.thosea.badoptimizations.mixin.MixinParticleManager", priority = 1200, sessionId = "702cd058-aec3-44c8-9269-f58f3051cae0")
    private void handler$zdk000$badoptimizations$onRender(CallbackInfo ci) {
        // Cancels only when no group exists at all; a map holding a group with zero particles is
        // not empty and does not cancel.
        if (this.particles.isEmpty()) {
            ci.cancel();
        }
    }
    // Bad Optimizations end

    // particle_core start - synchronizing object
    @Unique
    @MixinMerged(mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineAsyncMixin", priority = 100000, sessionId = "702cd058-aec3-44c8-9269-f58f3051cae0")
    private static final Object lock = new Object();
    // particle_core end

    // particle_core start - set of particles that do not work properly asynchronously
    @Unique
    @MixinMerged(mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineAsyncMixin", priority = 100000, sessionId = "702cd058-aec3-44c8-9269-f58f3051cae0")
    private static final Set<Class<?>> unsafeParticles = ConcurrentHashMap.newKeySet();
    // particle_core end

    // particle_core start - synchronized particle map
    @MixinMerged(mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineAsyncMixin", priority = 100000, sessionId = "702cd058-aec3-44c8-9269-f58f3051cae0")
    private IdentityHashMap wrapOperation$fgj000$particle_core$setupSynchronizedParticleMap(Operation original) {
        // Calls the wrapped map supplier and wraps the IdentityHashMap it returns, so the
        // particles field holds the synchronized wrapper.
        return new SynchronizedIdentityHashMap<>((IdentityHashMap<?, ?>)original.call());
    }
    // particle_core end

    // particle_core start - synchronize particle adds
    @MixinMerged(mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineAsyncMixin", priority = 100000, sessionId = "702cd058-aec3-44c8-9269-f58f3051cae0")
    private boolean wrapOperation$fgj000$particle_core$synchronizeParticleAdds(Queue instance, Object e, Operation original) {
        // The lock is a static object, so adds from every engine instance in the process run one
        // at a time.
        synchronized (lock) {
            return (boolean)original.call(instance, e);
        }
    }
    // particle_core end

    // particle_core start
    @MixinMerged(mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineAsyncMixin", priority = 100000, sessionId = "702cd058-aec3-44c8-9269-f58f3051cae0")
    private void wrapOperation$fgj000$particle_core$asyncParticleTicking(Map instance, BiConsumer v, Operation original) {
        // With async ticking off, the wrapped forEach runs the caller's consumer on each group on
        // this thread.
        if (!PcConfig.INSTANCE.getImpl().getAsynchronousTicking().get()) {
            original.call(instance, v);
        } else {
            // Any exception from the split tick, including one rethrown out of a worker and
            // surfaced by join, turns async ticking off; work left unfinished in this tick is
            // skipped, and the next tick takes the synchronous path.
            try {
                Set<Map.Entry<ParticleRenderType, ParticleGroup<?>>> entries = this.particles.entrySet();
                // The map's monitor is held for the whole pass, and the set of groups is not
                // expected to change until all futures finish.
                synchronized (this.particles) {
                    List<CompletableFuture<TickResult.Results>> futures = new ArrayList<>(entries.size());
                    // Groups bigger than 35% of the per-sheet maximum go to worker threads; with a
                    // maximum of 1000, the threshold is 350.0, so a group of 351 ticks async and
                    // one of 350 ticks here.
                    float threshold = PcConfig.INSTANCE.getImpl().getMaxParticlesPerSheet().get() * 0.35f;
                    // groups above the threshold tick asynchronously, the rest on this thread
                    for (Map.Entry<ParticleRenderType, ParticleGroup<?>> entry : entries) {
                        Profiler.get().push(entry.getKey().toString());
                        // A profiler section is pushed for every group; each one is popped either
                        // after its synchronous tick below or after its future is finalized, so
                        // pushes and pops match.
                        if (!entry.getValue().isEmpty() && threshold < entry.getValue().size()) {
                            futures.add(CompletableFuture.supplyAsync(() -> asyncTickParticles(entry.getValue())));
                        }
                    }
                    // The complementary test to the one above: every group ticks exactly once,
                    // either here or in a future, and empty groups also tick here.
                    for (Map.Entry<ParticleRenderType, ParticleGroup<?>> entry : entries) {
                        if (entry.getValue().isEmpty() || threshold >= entry.getValue().size()) {
                            syncTickParticles(entry.getValue());
                            Profiler.get().pop();
                        }
                    }
                    // Blocks until every worker group is done before any results are finalized.
                    CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
                    // Finalizing runs on this thread in submission order: failed particles are
                    // re-ticked and dead ones removed.
                    for (CompletableFuture<TickResult.Results> future : futures) {
                        finalizeParticles(future.join());
                        Profiler.get().pop();
                    }
                }
            } catch (Exception e) {
                // validateAndSet(false) writes to the config value, so the async mode stays off
                // after this tick.
                PcConfig.INSTANCE.getLogger().error("Asynchronous particle ticking may have encountered a concurrency problem; disabling", e);
                PcConfig.INSTANCE.getImpl().getAsynchronousTicking().validateAndSet(false);
            }
        }
    }

    /**
     * Lets the group's own tick logic handle small groups on the calling thread.
     */
    @Unique
    @MixinMerged(mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineAsyncMixin", priority = 100000, sessionId = "702cd058-aec3-44c8-9269-f58f3051cae0")
    private void syncTickParticles(ParticleGroup group) {
        group.tickParticles();
    }

    @Unique
    @MixinMerged(mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineAsyncMixin", priority = 100000, sessionId = "702cd058-aec3-44c8-9269-f58f3051cae0")
    private TickResult.Results asyncTickParticles(ParticleGroup particleCollection) {
        // Ticks each particle individually through the group's accessor, so the group's own loop,
        // along with the dead-particle removal that finalizeParticles carries out instead, is not
        // run here.
        Consumer<Particle> tick = ((ParticleGroupAccessor)particleCollection)::callTickParticle;
        // parallelStream spreads single particle ticks across threads, and toList keeps the
        // results in the group's order.
        List<TickResult> results = particleCollection.getAll().parallelStream().map(p -> this.tickParticleSafe(tick, (Particle) p)).toList();
        return new TickResult.Results(results, particleCollection);
    }

    /**
     * Returns failure=true when a particle must be ticked again on the calling thread, and false
     * after a normal tick; any error that is not recognised as a threading check is rethrown.
     */
    @Unique
    @MixinMerged(mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineAsyncMixin", priority = 100000, sessionId = "702cd058-aec3-44c8-9269-f58f3051cae0")
    private TickResult tickParticleSafe(Consumer<Particle> tick, Particle particle) {
        try {
            // Classes already known to break off-thread are not ticked here at all;
            // finalizeParticles ticks them later.
            if (unsafeParticles.contains(particle.getClass())) return new TickResult(true, particle);
            tick.accept(particle);
        } catch (ReportedException e) {
            if (e.getCause() != null) {
                String msg = e.getCause().getMessage();
                // A cause message matching one of the two thread-access checks marks the whole
                // particle class as unsafe for all later ticks.
                if (msg != null && (Objects.equals(msg, "Accessing LegacyRandomSource from multiple threads") || msg.contains("ThreadLocalRandom accessed from a different thread"))) {
                    unsafeParticles.add(particle.getClass());
                    return new TickResult(true, particle);
                }
                // Falls back to checking the stack trace when the message alone does not identify
                // a threading check.
                if (this.checkStackTrace(e.getCause())) {
                    unsafeParticles.add(particle.getClass());
                    return new TickResult(true, particle);
                }
            }
            // Unrecognised errors propagate into the future and reach the catch in the async tick
            // method.
            throw e;
        }
        return new TickResult(false, particle);
    }

    @Unique
    @MixinMerged(mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineAsyncMixin", priority = 100000, sessionId = "702cd058-aec3-44c8-9269-f58f3051cae0")
    private boolean checkStackTrace(Throwable e) {
        StackTraceElement[] elements = e.getStackTrace();
        // Only the top frame is examined; an empty stack trace counts as no match.
        if (elements.length == 0) return false;
        String clazz = elements[0].getClassName();
        // Matches when the throwing class name contains either threading-check name.
        if (!clazz.contains("ThreadingDetector") && !clazz.contains("CheckedThreadLocalRandom")) return false;
        return true;
    }

    /**
     * Runs on the calling thread after all futures finish. Failed particles are re-ticked here,
     * async ticking is turned off when too many failed, and dead particles are removed while their
     * limit counts are lowered.
     */
    @Unique
    @MixinMerged(mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineAsyncMixin", priority = 100000, sessionId = "702cd058-aec3-44c8-9269-f58f3051cae0")
    private void finalizeParticles(TickResult.Results result) {
        int failures = 0;
        for (TickResult tr : result.results()) {
            if (tr.failure()) {
                failures++;
                ((ParticleGroupAccessor)result.originalCollection()).callTickParticle(tr.particle());
            }
        }
        // Integer arithmetic, with the doubling first: for 10 particles the bound is 20 / 3 = 6,
        // so 7 or more failures switch async off.
        if (failures > result.originalCollection().getAll().size() * 2 / 3) {
            PcConfig.INSTANCE.getLogger().error("Asynchronous particle ticking encountered issues with over 2/3 of particles; disabling");
            PcConfig.INSTANCE.getImpl().getAsynchronousTicking().validateAndSet(false);
        }
        // The iterator removes in place from the group's own collection; each dead particle with a
        // ParticleLimit hands its slot back with a -1.
        Iterator<? extends Particle> iterator = result.originalCollection().getAll().iterator();
        while (iterator.hasNext()) {
            Particle particle = iterator.next();
            if (particle.isAlive()) continue;
            particle.getParticleLimit().ifPresent(limit -> this.updateCount(limit, -1));
            iterator.remove();
        }
    }
    // particle_core end

    // particle_core start
    @MixinMerged(mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineRenderDistanceMixin", priority = 100000, sessionId = "702cd058-aec3-44c8-9269-f58f3051cae0")
    private void handler$fgm000$particle_core$setupViewDistance(ParticlesRenderState batch, Frustum frustum, Camera camera, float tickProgress, CallbackInfo ci) {
        // The frame arguments are ignored; only the config's view distance is refreshed.
        PcConfig.INSTANCE.getImpl().setupParticleViewDistance();
    }
    // particle_core end

    // Fabric Particle Rendering API start
    @Accessor("RENDER_ORDER")
    @MixinMerged(mixin = "net.fabricmc.fabric.mixin.client.particle.ParticleEngineAccessor", priority = 1000, sessionId = "702cd058-aec3-44c8-9269-f58f3051cae0")
    public static List getParticleRenderTypes$fabric_particles_v1_$md$51cae0$0() {
        // Returns the live static list, so entries added through it appear in extract's order.
        return RENDER_ORDER;
    }
    // Fabric Particle Rendering API end

    // Particle Rain start
    @Invoker(value = "clearParticles")
    @MixinMerged(mixin = "pigcart.particlerain.mixin.access.ParticleEngineAccessor", priority = 1000, sessionId = "702cd058-aec3-44c8-9269-f58f3051cae0")
    public void callClearParticles() {
        // Public route to clearParticles, which also resets the ParticleSpawner counter.
        this.clearParticles();
    }
    // Particle Rain end

    // subtle_effects start
    @Accessor("RENDER_ORDER")
    @MixinMerged(mixin = "einstein.subtle_effects.mixin.client.particle.ParticleEngineAccessor", priority = 1000, sessionId = "702cd058-aec3-44c8-9269-f58f3051cae0")
    public static List getRenderOrder$subtle_effects_$md$51cae0$2() {
        // Returns the same static list object as the other RENDER_ORDER getter.
        return RENDER_ORDER;
    }
    // subtle_effects end

    // subtle_effects start
    @Accessor("RENDER_ORDER")
    @MixinMerged(mixin = "einstein.subtle_effects.mixin.client.particle.ParticleEngineAccessor", priority = 1000, sessionId = "702cd058-aec3-44c8-9269-f58f3051cae0")
    public static void setRenderOrder$subtle_effects_$md$51cae0$3(List list) {
        // Replaces the static list for all engines; the list passed in becomes the order extract
        // uses.
        RENDER_ORDER = list;
    }
    // subtle_effects end

    // subtle_effects start
    @Accessor("particles")
    @MixinMerged(mixin = "einstein.subtle_effects.mixin.client.particle.ParticleEngineAccessor", priority = 1000, sessionId = "702cd058-aec3-44c8-9269-f58f3051cae0")
    public Map getParticles() {
        // Hands out the live synchronized map, so changes made through it affect ticking and
        // rendering directly.
        return this.particles;
    }
    // subtle_effects end
}
