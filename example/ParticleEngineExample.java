/*
 * Does the host game's part for the particle engine and no more: registers particle types and their
 * providers, creates a level and the engine, creates particles, starts an emitter, ticks, extracts
 * and clears, printing what the engine reports.
 */
import com.leclowndu93150.particular.particles.splashes.WaterSplashParticle;

import net.fabricmc.fabric.mixin.client.particle.ParticleEngineAccessor;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.ParticleResources;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.state.level.ParticlesRenderState;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

/**
 * Holds only the static entry point; the private constructor keeps the class from being
 * instantiated.
 */
public final class ParticleEngineExample {
    private ParticleEngineExample() {
    }

    public static void main(final String[] args) {
        ParticleType<ParticleOptions> flame = register("flame");
        ParticleType<ParticleOptions> splash = register("splash");
        // Smoke is registered but given no provider below, so creating it takes the engine's
        // no-provider path, where the test suite expects null.
        ParticleType<ParticleOptions> smoke = register("smoke");
        ParticleResources resources = new ParticleResources();
        // Each provider ignores the options, velocities and random source, and builds a particle
        // from the level and position alone.
        resources.register(flame, (options, level, x, y, z, xa, ya, za, random) -> new SingleQuadParticle(level, x, y, z));
        resources.register(splash, (options, level, x, y, z, xa, ya, za, random) -> new WaterSplashParticle(level, x, y, z));
        // The water splash mod draws its own render type after the built-in ones.
        ParticleEngineAccessor.getParticleRenderTypes().add(WaterSplashParticle.WATER_SPLASH_TYPE);

        // The int given to the level is the colour the test suite sees copied into particles of a
        // type listed by the biome-coloured pack.
        ClientLevel level = new ClientLevel(0x3F76E4);
        ParticleEngine engine = new ParticleEngine(level, resources);
        level.setParticleEngine(engine);
        Frustum frustum = new Frustum();
        engine.particle_core_setFrustum(frustum);

        engine.createParticle(() -> flame, 0.5, 64.0, 0.5, 0.0, 0.1, 0.0);
        engine.createParticle(() -> splash, 1.5, 63.0, 2.5, 0.0, 0.2, 0.0);
        System.out.println("smoke (no provider) created: " + engine.createParticle(() -> smoke, 0.0, 64.0, 0.0, 0.0, 0.0, 0.0));
        // The emitter follows the entity and spawns flame particles at its position while it
        // lives.
        engine.createTrackingEmitter(new Entity(4.0, 65.0, 4.0), () -> flame);
        // The particles made above are only queued, so the first tick moves them into their
        // groups, and only then are they counted.
        for (int i = 0; i < 5; i++) {
            engine.tick();
        }

        ParticlesRenderState state = new ParticlesRenderState();
        engine.extract(state, frustum, new Camera(), 0.0F);
        System.out.println("particles after 5 ticks: " + engine.countParticles());
        // Render types that are not drawn, such as the no-render type, get no group in the state,
        // so this can print fewer lines than the engine has groups.
        for (ParticlesRenderState.GroupState group : state.groups) {
            System.out.println("extracted " + group.type().name() + ": " + group.particles().size());
        }
        engine.clearParticles();
        System.out.println("particles after clear: " + engine.countParticles());
    }

    private static ParticleType<ParticleOptions> register(final String name) {
        // The cast narrows the registered type to the options type the callers above use.
        return (ParticleType<ParticleOptions>) BuiltInRegistries.PARTICLE_TYPE.register(Identifier.fromNamespaceAndPath("example", name), new ParticleType<>());
    }
}
