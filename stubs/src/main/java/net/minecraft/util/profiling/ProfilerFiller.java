// Stand-in for Minecraft's ProfilerFiller (host): a profiler (the mod only passes it on).
package net.minecraft.util.profiling;

/**
 * No methods; Minecraft's profiler declares push and pop.
 */
public interface ProfilerFiller {
}
