// Stand-in for Minecraft's SimplePreparableReloadListener (host): prepares a value, then applies it.
package net.minecraft.server.packs.resources;

import net.minecraft.util.profiling.InactiveProfiler;
import net.minecraft.util.profiling.ProfilerFiller;

public abstract class SimplePreparableReloadListener<T> implements PreparableReloadListener {
    /** prepare */
    protected abstract T m_5944_(ResourceManager manager, ProfilerFiller profiler);

    /** apply */
    protected abstract void m_5787_(T prepared, ResourceManager manager, ProfilerFiller profiler);

    @Override
    public void reloadNow(ResourceManager manager) {
        // Both run on this thread; Minecraft prepares on a background executor.
        m_5787_(m_5944_(manager, InactiveProfiler.f_18554_), manager, InactiveProfiler.f_18554_);
    }
}
