/*
 * Clears RVP_WreckCookoffController whenever client resources reload or a client-side level
 * unloads, so effects from old assets or an old world are dropped. INSTANCE is the only reload
 * listener object, and the static unload handler is registered on the Forge bus for the client
 * only.
 */
package org.zenmerio.rvp.client.visual.cookoff;

import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Clears cook-off effect state on resource reload and client level unload. */
@Mod.EventBusSubscriber(
    modid = "ywzj_rvp",
    bus = Mod.EventBusSubscriber.Bus.FORGE,
    value = Dist.CLIENT)
public final class RVP_WreckCookoffRenderer implements ResourceManagerReloadListener {
  public static final RVP_WreckCookoffRenderer INSTANCE =
      new RVP_WreckCookoffRenderer();

  private RVP_WreckCookoffRenderer() {}

  @Override
  public void m_6213_(ResourceManager resourceManager) {
    RVP_WreckCookoffController.clear();
  }

  @SubscribeEvent
  public static void onUnload(LevelEvent.Unload event) {
    // Unloads of server-side levels, as in single-player, leave the effect state untouched.
    if (event.getLevel().m_5776_()) RVP_WreckCookoffController.clear();
  }
}
