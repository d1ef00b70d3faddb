/*
 * Resets client-side caches when a client level unloads or the player logs out, so EODAS, radar,
 * marked-block, tactical-reveal, muzzle-smoke and predicted-ammo state is not carried over.
 * Logging out does more than a level unload: it also restores the default optical confidence
 * formula on the client and calls the shared RVP_StateCleanupEvents.clearAll.
 */
package org.zenmerio.rvp.client;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.zenmerio.rvp.client.render.RVP_CustomMountRenderLogic;
import org.zenmerio.rvp.client.shader.RVP_EodasRenderer;
import org.zenmerio.rvp.client.state.RVP_ClientMarkedBlockState;
import org.zenmerio.rvp.client.state.RVP_ClientRadarTargetHeights;
import org.zenmerio.rvp.client.state.RVP_ClientTacticalRevealState;
import org.zenmerio.rvp.client.state.RVP_EodasState;
import org.zenmerio.rvp.client.visual.vehicle.RVP_MuzzleSmokeEmitter;
import org.zenmerio.rvp.event.RVP_StateCleanupEvents;
import org.zenmerio.rvp.guidance.RVP_OpticalConfidenceFormula;
import org.zenmerio.rvp.guidance.RVP_OpticalConfidenceRuntime;

@Mod.EventBusSubscriber(value = Dist.CLIENT, modid = "ywzj_rvp", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RVP_ClientStateCleanupEvents {
    private RVP_ClientStateCleanupEvents() {
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        // Only levels whose m_5776_() is true trigger the clear; unloads of other levels leave
        // these caches alone.
        if (event.getLevel().m_5776_()) {
            clearClientLevelCaches();
        }
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        RVP_OpticalConfidenceRuntime.setClient(RVP_OpticalConfidenceFormula.DEFAULT);
        // The formula is reset before the caches are cleared and the shared state is wiped last.
        clearClientLevelCaches();
        RVP_StateCleanupEvents.clearAll();
    }

    /**
     * Shared by both handlers, so a cache added here is cleared on level unload and on logout
     * alike.
     */
    private static void clearClientLevelCaches() {
        RVP_EodasState.reset();
        RVP_EodasRenderer.clear();
        RVP_MuzzleSmokeEmitter.clearAll();
        RVP_CustomMountRenderLogic.clearPredictedAmmo();
        RVP_ClientEvents.clearRadarSnapshots();
        RVP_ClientRadarTargetHeights.clear();
        RVP_ClientMarkedBlockState.clear();
        RVP_ClientTacticalRevealState.clear();
    }
}
