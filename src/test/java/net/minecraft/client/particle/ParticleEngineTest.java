/*
 * Tests the client particle engine together with the hooks several mods add to it. They cover the
 * filters that can refuse a particle before its provider runs, the queue that holds new particles
 * until the next tick, and the groups made per render type. They also cover extraction in render
 * order, dropping everything on a level change or a clear, tracking emitters, and asynchronous
 * ticking with its fallbacks. The mod configs, the group registry, the tag bindings and the render
 * order are process-wide, so setUp resets the configs and each test undoes or isolates any other
 * change it makes. Each test drives the engine through create or add and then tick, and checks
 * either countParticles, which returns a String, or the groups from getParticles.
 */
package net.minecraft.client.particle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import com.leclowndu93150.particular.particles.splashes.WaterSplashParticle;
import einstein.subtle_effects.data.BCWPPackManager;
import einstein.subtle_effects.init.ModConfigs;
import me.flashyreese.mods.sodiumextra.client.SodiumExtraClientMod;
import me.fzzyhmstrs.particle_core.PcConfig;
import net.fabricmc.fabric.impl.client.particle.ParticleGroupRegistryImpl;
import net.fabricmc.fabric.mixin.client.particle.ParticleEngineAccessor;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.state.level.ParticlesRenderState;
import net.minecraft.core.particles.ParticleLimit;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ParticleEngineTest {
    /**
     * Registered once, at class load. setUp gives QUAD a provider in each fresh resource set,
     * while NO_PROVIDER is never given one.
     */
    private static final ParticleType<?> QUAD = register("quad");
    private static final ParticleType<?> NO_PROVIDER = register("no_provider");
    /**
     * FACTORY_TYPE gets a group factory in the process-wide group registry, and that factory is
     * never removed. APPENDED_TYPE joins the global render order only for the length of one test.
     */
    private static final ParticleRenderType FACTORY_TYPE = new ParticleRenderType("FACTORY");
    private static final ParticleRenderType APPENDED_TYPE = new ParticleRenderType("APPENDED");

    /**
     * Both are process-wide singletons, so a change a test makes outlives that test unless setUp
     * puts it back.
     */
    private final PcConfig.Impl config = PcConfig.INSTANCE.getImpl();
    private final SodiumExtraClientMod.ParticleSettings settings = SodiumExtraClientMod.options().particleSettings;
    private ClientLevel level;
    private ParticleEngine engine;
    /**
     * Counts provider calls. JUnit makes a new instance for each test by default, so this starts
     * at zero each time.
     */
    private int providerCalls;

    @BeforeEach
    void setUp() {
        // Restores what the tests change: synchronous ticking, particles on, no blacklist, no
        // spawn chances and no per-type switches.
        this.config.getAsynchronousTicking().validateAndSet(false);
        this.config.getDisableParticles().validateAndSet(false);
        this.config.blacklistedParticles.clear();
        this.config.spawnChances.clear();
        this.settings.particles = true;
        this.settings.otherMap.clear();
        // A null pack means the biome-coloured pack is absent: the set is emptied and isPackLoaded
        // turns false.
        BCWPPackManager.reload(null);
        ModConfigs.GENERAL.particleCullingBlocklist.get().clear();
        ParticleResources resources = new ParticleResources();
        // The provider counts each call, so the filter tests can prove that they refused before it
        // ran.
        resources.register(QUAD, (options, level, x, y, z, xa, ya, za, random) -> {
            this.providerCalls++;
            return new SingleQuadParticle(level, x, y, z);
        });
        this.level = new ClientLevel(0x3F76E4);
        this.engine = new ParticleEngine(this.level, resources);
        this.level.setParticleEngine(this.engine);
    }

    // The jobs

    @Test
    void createParticleQueuesAProvidersParticleAndCountsItAfterATick() {
        assertNotNull(this.create(QUAD));
        // Creation only queues the particle, so it is not counted until a tick moves it into a
        // group.
        assertEquals("0", this.engine.countParticles(), "pending particles are not counted");
        this.engine.tick();
        assertEquals("1", this.engine.countParticles());
        // A type with no provider yields null instead of a particle.
        assertNull(this.create(NO_PROVIDER));
    }

    @Test
    void addDropsParticlesOverTheirLimitAndDeadOnesFreeTheirSlots() {
        // With a limit of 2 and a lifetime of 1, the first tick admits two particles and drops the
        // third. The second tick ends both lives and frees their slots, so the fourth particle is
        // admitted and the count is 1.
        ParticleLimit limit = new ParticleLimit(2);
        for (int i = 0; i < 3; i++) {
            this.engine.add(new TestParticle(this.level, ParticleRenderType.SINGLE_QUADS, limit, 1));
        }
        this.engine.tick();
        assertEquals("2", this.engine.countParticles());
        this.engine.tick();
        this.engine.add(new TestParticle(this.level, ParticleRenderType.SINGLE_QUADS, limit, 1));
        this.engine.tick();
        assertEquals("1", this.engine.countParticles());
    }

    @Test
    void tickMovesPendingParticlesIntoGroupsMadePerRenderType() {
        // The factory is registered process-wide and never removed; FactoryGroup::new matches the
        // factory's single engine argument.
        ParticleGroupRegistryImpl.INSTANCE.register(FACTORY_TYPE, FactoryGroup::new);
        ParticleRenderType plain = new ParticleRenderType("PLAIN");
        // The splash particle names its own render type, so its group must be the type's own group
        // class and not the plain fallback.
        this.engine.add(new WaterSplashParticle(this.level, 0, 0, 0));
        for (ParticleRenderType type : List.of(ParticleRenderType.ITEM_PICKUP, ParticleRenderType.ELDER_GUARDIANS, ParticleRenderType.NO_RENDER, FACTORY_TYPE, plain)) {
            // A lifetime of 20 keeps all five of these alive through the single tick.
            this.engine.add(new TestParticle(this.level, type, null, 20));
        }
        this.engine.tick();
        var groups = this.engine.getParticles();
        assertInstanceOf(WaterSplashParticle.WaterSplashParticleGroup.class, groups.get(WaterSplashParticle.WATER_SPLASH_TYPE));
        assertInstanceOf(ItemPickupParticleGroup.class, groups.get(ParticleRenderType.ITEM_PICKUP));
        assertInstanceOf(ElderGuardianParticleGroup.class, groups.get(ParticleRenderType.ELDER_GUARDIANS));
        assertInstanceOf(NoRenderParticleGroup.class, groups.get(ParticleRenderType.NO_RENDER));
        assertInstanceOf(FactoryGroup.class, groups.get(FACTORY_TYPE));
        // A render type with no special group and no registered factory falls back to a quad
        // group.
        assertInstanceOf(QuadParticleGroup.class, groups.get(plain));
        // The count is six: the splash particle plus the five above. It includes the no-render
        // particle, which is counted even though it is never drawn.
        assertEquals("6", this.engine.countParticles());
    }

    @Test
    void extractFillsTheRenderStateInRenderOrder() {
        // The render order list is global, so the finally block removes the appended type and
        // later tests see the built-in order.
        ParticleEngineAccessor.getParticleRenderTypes().add(APPENDED_TYPE);
        try {
            // The particles are added in an order unlike the expected one, so the check proves
            // that extraction follows the render order and not the order of insertion.
            for (ParticleRenderType type : List.of(APPENDED_TYPE, ParticleRenderType.NO_RENDER, ParticleRenderType.ITEM_PICKUP, ParticleRenderType.SINGLE_QUADS)) {
                this.engine.add(new TestParticle(this.level, type, null, 20));
            }
            this.engine.tick();
            ParticlesRenderState state = new ParticlesRenderState();
            this.engine.extract(state, new Frustum(), new Camera(), 0.5F);
            // The no-render type gets no group in the state, and the appended type comes after the
            // built-in ones.
            assertEquals(List.of(ParticleRenderType.SINGLE_QUADS, ParticleRenderType.ITEM_PICKUP, APPENDED_TYPE),
                state.groups.stream().map(ParticlesRenderState.GroupState::type).toList());
        } finally {
            ParticleEngineAccessor.getParticleRenderTypes().remove(APPENDED_TYPE);
        }
    }

    @Test
    void setLevelDropsEverythingOfTheOldLevel() {
        // One particle is live, one is still queued and one emitter is running, so the level
        // change must drop all three kinds.
        this.create(QUAD);
        this.engine.tick();
        this.create(QUAD);
        this.engine.createTrackingEmitter(new Entity(0, 0, 0), () -> QUAD);
        ClientLevel other = new ClientLevel(0);
        this.engine.setLevel(other);
        this.engine.tick();
        // A count of zero after this tick shows that the queued particle and the emitter were
        // dropped as well as the live particle.
        assertEquals("0", this.engine.countParticles());
        // New particles are built in the level that was set last.
        assertSame(other, this.create(QUAD).level);
    }

    @Test
    void callClearParticlesEmptiesTheEngineAndResetsTheSpawnerCounter() {
        // Starting the counter above zero makes its reset by the clear call visible.
        pigcart.particlerain.ParticleSpawner.particleCount = 5;
        ParticleLimit limit = new ParticleLimit(1);
        this.engine.add(new TestParticle(this.level, ParticleRenderType.SINGLE_QUADS, limit, 20));
        this.engine.tick();
        this.create(QUAD);
        this.engine.createTrackingEmitter(new Entity(0, 0, 0), () -> QUAD);
        ((pigcart.particlerain.mixin.access.ParticleEngineAccessor) this.engine).callClearParticles();
        assertEquals(0, pigcart.particlerain.ParticleSpawner.particleCount);
        this.engine.tick();
        assertEquals("0", this.engine.countParticles());
        // The cleared particle would still hold the limit's only slot and this particle would be
        // dropped, so a count of 1 shows that clearing released the slot.
        this.engine.add(new TestParticle(this.level, ParticleRenderType.SINGLE_QUADS, limit, 20));
        this.engine.tick();
        assertEquals("1", this.engine.countParticles(), "the limit starts again from zero");
    }

    @Test
    void trackingEmitterSpawnsAtItsEntityWhileAliveThenStops() {
        // The last argument is the emitter's lifetime of 2. Exactly two particles after three
        // ticks means the emitter spawns no more once that lifetime runs out.
        this.engine.createTrackingEmitter(new Entity(2.0, 70.0, -3.0), () -> QUAD, 2);
        this.engine.tick();
        this.engine.tick();
        this.engine.tick();
        assertEquals("2", this.engine.countParticles());
        Particle spawned = ((ParticleGroup<?>) this.engine.getParticles().get(ParticleRenderType.SINGLE_QUADS)).getAll().iterator().next();
        // The spawned particle sits at the entity's position.
        assertEquals(List.of(2.0, 70.0, -3.0), List.of(spawned.x, spawned.y, spawned.z));
    }

    @Test
    void particleCoreRenewsTheLightCacheEachTickAndCreatesSafelyWithoutFilters() {
        // The tick swaps the light cache for a new empty map, so the entry put here is gone and
        // the old map is no longer the one returned.
        var cache = this.engine.particle_core_getCache();
        cache.put("pos", 15);
        this.engine.tick();
        assertNotSame(cache, this.engine.particle_core_getCache());
        assertTrue(this.engine.particle_core_getCache().isEmpty());

        this.config.getDisableParticles().validateAndSet(true);
        assertNull(this.create(QUAD));
        // createSafe skips the disable switch that made the normal create return null, and it
        // returns the particle without queueing it.
        assertNotNull(this.engine.particle_core_createSafe(() -> QUAD, 0, 0, 0, 0, 0, 0));
        this.engine.tick();
        assertEquals("0", this.engine.countParticles(), "createSafe leaves queueing to its caller");
    }

    // The rules the jobs rest on

    @Test
    void eachCreateFilterRefusesBeforeTheProviderIsCalled() {
        // Each filter is switched on alone, checked and then switched off again, so each null
        // comes from that one filter.
        this.settings.particles = false;
        assertNull(this.create(QUAD));
        this.settings.particles = true;

        // The per-type switch is keyed by the type's registry identifier, and false refuses that
        // type.
        this.settings.otherMap.put(BuiltInRegistries.PARTICLE_TYPE.getKey(QUAD), false);
        assertNull(this.create(QUAD));
        this.settings.otherMap.clear();

        this.config.getDisableParticles().validateAndSet(true);
        assertNull(this.create(QUAD));
        this.config.getDisableParticles().validateAndSet(false);

        TagKey<ParticleType<?>> excluded = TagKey.create(Registries.PARTICLE_TYPE, Identifier.fromNamespaceAndPath("particle_core", "excluded_particles"));
        // The tag binding is process-wide, so it is emptied again right after the check.
        BuiltInRegistries.PARTICLE_TYPE.bindTag(excluded, Set.of(QUAD));
        assertNull(this.create(QUAD));
        BuiltInRegistries.PARTICLE_TYPE.bindTag(excluded, Set.of());

        // A chance of 0 always refuses, because shouldSpawnParticle tests nextFloat() < chance and
        // nextFloat() is never below 0. An unlisted type gets a chance of 1, which nextFloat() is
        // always below.
        this.config.spawnChances.put(QUAD, 0.0F);
        assertNull(this.create(QUAD));
        this.config.spawnChances.clear();

        // No provider call over all five refusals proves that every filter ran before the
        // provider.
        assertEquals(0, this.providerCalls);
        assertNotNull(this.create(QUAD));
        // A successful create of a type missing from the per-type map records that type there as
        // TRUE.
        assertEquals(Boolean.TRUE, this.settings.otherMap.get(BuiltInRegistries.PARTICLE_TYPE.getKey(QUAD)), "an unseen type is added as allowed");
    }

    @Test
    void subtleEffectsMarksCullingAndTakesTheWaterColourOnlyWhileThePackIsLoaded() {
        SingleQuadParticle plain = (SingleQuadParticle) this.create(QUAD);
        assertFalse(plain.ignoresCulling);
        // An empty set marks the pack as loaded but lists no type, so the particle keeps its
        // default red of 1.0.
        BCWPPackManager.reload(Set.of());
        assertEquals(1.0F, ((SingleQuadParticle) this.create(QUAD)).rCol, "a type outside the pack keeps its colour");

        // setUp clears both of these shared lists before the next test.
        ModConfigs.GENERAL.particleCullingBlocklist.get().add(QUAD);
        BCWPPackManager.reload(Set.of(QUAD));
        SingleQuadParticle coloured = (SingleQuadParticle) this.create(QUAD);
        assertTrue(coloured.ignoresCulling);
        // The level was made with 0x3F76E4, which splits into 0x3F/255 = 63/255 ≈ 0.247, 0x76/255
        // = 118/255 ≈ 0.463 and 0xE4/255 = 228/255 ≈ 0.894.
        assertEquals(List.of(0x3F / 255.0F, 0x76 / 255.0F, 0xE4 / 255.0F), List.of(coloured.rCol, coloured.gCol, coloured.bCol));
    }

    @Test
    void particleCoreMarksOnlyBlacklistedTypes() {
        // Only a type listed in blacklistedParticles marks the particles it creates.
        assertFalse(this.create(QUAD).blacklisted);
        this.config.blacklistedParticles.add(QUAD);
        assertTrue(this.create(QUAD).blacklisted);
    }

    @Test
    void asyncTickingTicksBigGroupsOnWorkersAndFreesTheSlotsOfTheDead() {
        this.enableAsync();
        ParticleLimit limit = new ParticleLimit(2);
        // With a limit of 2 and a lifetime of 1, both particles die on the second tick. The two
        // added afterwards fit only because those slots were freed.
        TestParticle particle = new TestParticle(this.level, ParticleRenderType.SINGLE_QUADS, limit, 1);
        this.engine.add(particle);
        this.engine.add(new TestParticle(this.level, ParticleRenderType.SINGLE_QUADS, limit, 1));
        this.engine.tick();
        this.engine.tick();
        // The particle records the thread that ticks it, so a thread other than this one proves
        // the tick ran on a worker.
        assertNotSame(Thread.currentThread(), particle.tickThread);
        assertEquals("0", this.engine.countParticles());
        this.engine.add(new TestParticle(this.level, ParticleRenderType.SINGLE_QUADS, limit, 1));
        this.engine.add(new TestParticle(this.level, ParticleRenderType.SINGLE_QUADS, limit, 1));
        this.engine.tick();
        assertEquals("2", this.engine.countParticles());
        // A run without failures leaves asynchronous ticking switched on.
        assertTrue(this.config.getAsynchronousTicking().get());
    }

    @Test
    void aThreadCheckFailureIsTickedAgainHereAndItsClassRemembered() {
        this.enableAsync();
        // Its own class, since the engine remembers unsafe classes for the whole process.
        ThreadCheckedParticle failing = new ThreadCheckedParticle(this.level, () -> new IllegalStateException("Accessing LegacyRandomSource from multiple threads")) {
        };
        this.engine.add(failing);
        // These two share the failing particle's render type, so the failure is one in three.
        this.engine.add(new TestParticle(this.level, ParticleRenderType.SINGLE_QUADS, null, 20));
        this.engine.add(new TestParticle(this.level, ParticleRenderType.SINGLE_QUADS, null, 20));
        this.engine.tick();
        this.engine.tick();
        this.engine.tick();
        // Over three engine ticks the test expects one off-thread attempt and two ticks on this
        // thread. After the failure the class is ticked here, so no worker tries it again.
        assertEquals(1, failing.offThreadTicks.get());
        assertEquals(2, failing.age, "ticked on the calling thread instead");
        assertTrue(this.config.getAsynchronousTicking().get(), "one failure in three keeps async ticking");
    }

    @Test
    void asyncTickingTurnsOffOnTooManyThreadCheckFailures() {
        this.enableAsync();
        // A threading check recognised by the top frame of its stack trace.
        ThreadCheckedParticle failing = new ThreadCheckedParticle(this.level, () -> {
            IllegalStateException e = new IllegalStateException("checked");
            // The exception's only frame is ThreadingDetector.check, so the engine can recognise
            // it by its stack even though its message is plain.
            e.setStackTrace(new StackTraceElement[] {new StackTraceElement("util.ThreadingDetector", "check", null, 1)});
            return e;
        }) {
        };
        this.engine.add(failing);
        this.engine.tick();
        this.engine.tick();
        // The failing particle is alone, so there is one failure out of one, and asynchronous
        // ticking is switched off.
        assertFalse(this.config.getAsynchronousTicking().get());
        assertEquals(1, failing.age, "recognised, so ticked again here");
        // The failure does not remove the particle.
        assertEquals("1", this.engine.countParticles());
    }

    @Test
    void asyncTickingTurnsOffOnAnUnknownException() {
        this.enableAsync();
        // A plain message with an ordinary stack trace matches no known threading check, so one
        // such failure turns asynchronous ticking off.
        this.engine.add(new ThreadCheckedParticle(this.level, () -> new IllegalStateException("broken")) {
        });
        this.engine.tick();
        this.engine.tick();
        assertFalse(this.config.getAsynchronousTicking().get());
    }

    private void enableAsync() {
        // Turns asynchronous ticking on and lowers the per-sheet maximum from its default of 16384
        // to 2, for the small groups these tests use.
        this.config.getAsynchronousTicking().validateAndSet(true);
        this.config.getMaxParticlesPerSheet().validateAndSet(2);
    }

    private Particle create(final ParticleType<?> type) {
        // The lambda acts as the ParticleOptions and hands back the type; the position is fixed
        // and the velocity is zero.
        return this.engine.createParticle(() -> type, 1.7, 64.2, -0.3, 0.0, 0.0, 0.0);
    }

    private static ParticleType<?> register(final String name) {
        return BuiltInRegistries.PARTICLE_TYPE.register(Identifier.fromNamespaceAndPath("test", name), new ParticleType<ParticleOptions>());
    }

    /**
     * A quad particle whose render type, limit and lifetime each test picks. A null limit becomes
     * an empty Optional, meaning no limit.
     */
    private static class TestParticle extends SingleQuadParticle {
        private final ParticleRenderType group;
        private final ParticleLimit limit;
        /**
         * Volatile because a worker thread writes this field and the test thread reads it.
         */
        volatile Thread tickThread;

        TestParticle(final ClientLevel level, final ParticleRenderType group, final ParticleLimit limit, final int lifetime) {
            super(level, 0, 0, 0);
            this.group = group;
            this.limit = limit;
            // Set after super so it replaces the lifetime the base constructor gave.
            this.lifetime = lifetime;
        }

        @Override
        public void tick() {
            this.tickThread = Thread.currentThread();
            super.tick();
        }

        @Override
        public ParticleRenderType getGroup() {
            return this.group;
        }

        @Override
        public Optional<ParticleLimit> getParticleLimit() {
            return Optional.ofNullable(this.limit);
        }
    }

    /** Fails with the given exception when ticked off the thread that made it. */
    private static class ThreadCheckedParticle extends TestParticle {
        /**
         * Captured at construction, on the test thread, which is also the thread that calls the
         * engine in these tests.
         */
        private final Thread owner = Thread.currentThread();
        private final Supplier<RuntimeException> failure;
        /**
         * Atomic because workers increment it while the test thread reads it.
         */
        final AtomicInteger offThreadTicks = new AtomicInteger();

        ThreadCheckedParticle(final ClientLevel level, final Supplier<RuntimeException> failure) {
            super(level, ParticleRenderType.SINGLE_QUADS, null, 20);
            this.failure = failure;
        }

        @Override
        public void tick() {
            if (Thread.currentThread() != this.owner) {
                this.offThreadTicks.incrementAndGet();
                // The count is taken before throwing, so each off-thread attempt is recorded even
                // though it fails.
                throw this.failure.get();
            }
            super.tick();
        }
    }

    /**
     * A group class of its own, so the test can tell the factory's group apart from the built-in
     * ones.
     */
    private static class FactoryGroup extends ParticleGroup<Particle> {
        FactoryGroup(final ParticleEngine engine) {
            super(engine, FACTORY_TYPE);
        }
    }
}
