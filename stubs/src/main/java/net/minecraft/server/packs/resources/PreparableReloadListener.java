// Stand-in for Minecraft's PreparableReloadListener (host): something that reloads from a resource manager.
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {
    /** Host side: prepares and applies the reload at once, on the calling thread. */
    void reloadNow(ResourceManager manager);
}
