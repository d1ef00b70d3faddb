// Stand-in for Minecraft's ResourceManagerReloadListener (host): a reload listener that only applies.
package net.minecraft.server.packs.resources;

@FunctionalInterface
public interface ResourceManagerReloadListener extends PreparableReloadListener {
    /** onResourceManagerReload */
    void m_6213_(ResourceManager manager);

    @Override
    default void reloadNow(ResourceManager manager) {
        m_6213_(manager);
    }
}
