// Stand-in for the host game's profiler: sections are opened and closed but not timed.
package net.minecraft.util.profiling;

public final class Profiler {
    private static final Profiler INSTANCE = new Profiler();

    public static Profiler get() {
        return INSTANCE;
    }

    public void push(final String name) {
    }

    public void pop() {
    }
}
