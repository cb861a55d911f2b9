// Stand-in for particle_core's interface to the engine's per-tick light cache.
package me.fzzyhmstrs.particle_core.interfaces;

import java.util.concurrent.ConcurrentHashMap;

public interface CachedLightProvider {
    ConcurrentHashMap particle_core_getCache();
}
