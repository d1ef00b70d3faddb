/*
 * While the config enables remote vehicle visuals, they take over each classified vehicle's
 * renderBeyondRenderDistance flag; the original value is saved first and put back once they no
 * longer own it. Joining vehicles are reconciled at once. At the end of each server tick,
 * ownership is re-applied across all levels, or every saved flag is restored when ownership is
 * off. Server stop also restores the saved flags.
 */
package org.zenmerio.rvp.server.remotevisibility;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.zenmerio.rvp.config.RVP_CommonConfig;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;

@Mod.EventBusSubscriber(
        modid = "ywzj_rvp",
        bus = Mod.EventBusSubscriber.Bus.FORGE
)
public final class RVP_RemoteVehicleRenderOwnership {
    // Base render flags saved before remote visuals took them over.
    private static final Map<AbstractVehicle, Boolean> ORIGINAL_BASE_RENDER_FLAGS =
            new WeakHashMap<>();

    private RVP_RemoteVehicleRenderOwnership() {
    }

    /**
     * HIGHEST priority runs this before normal-priority handlers of the same event see the
     * vehicle.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        // Returns early for levels where m_5776_ is true and for entities that are not vehicles.
        if (event.getLevel().m_5776_()
                || !(event.getEntity() instanceof AbstractVehicle vehicle)) {
            return;
        }

        reconcile(vehicle, ownsRemoteVehicleVisuals());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        boolean ownsRemoteVisuals = ownsRemoteVehicleVisuals();
        if (!ownsRemoteVisuals) {
            restoreOriginalFlags();
            return;
        }

        for (ServerLevel level : event.getServer().m_129785_()) {
            for (Entity entity : level.m_8583_()) {
                if (entity instanceof AbstractVehicle vehicle) {
                    reconcile(vehicle, true);
                }
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        restoreOriginalFlags();
    }

    private static void reconcile(AbstractVehicle vehicle, boolean ownsRemoteVisuals) {
        // Vehicles the visibility policy does not classify are left untouched, whether ownership
        // is being taken or released.
        if (RVP_RemoteVehicleVisibilityPolicy.classify(vehicle).isEmpty()) {
            return;
        }

        if (!ownsRemoteVisuals) {
            Boolean original = ORIGINAL_BASE_RENDER_FLAGS.remove(vehicle);
            if (original != null) {
                vehicle.renderBeyondRenderDistance = original;
            }
            return;
        }

        // putIfAbsent keeps the first saved value; the tick re-runs this every tick, and
        // overwriting would store the forced false instead of the original.
        ORIGINAL_BASE_RENDER_FLAGS.putIfAbsent(vehicle, vehicle.renderBeyondRenderDistance);
        vehicle.renderBeyondRenderDistance = false;
    }

    private static boolean ownsRemoteVehicleVisuals() {
        return RVP_CommonConfig.isRemoteVehicleRenderingEnabled()
                && RVP_CommonConfig.getRemoteVehicleVisibilityMode()
                != RVP_CommonConfig.VisibilityMode.OFF;
    }

    private static void restoreOriginalFlags() {
        for (Map.Entry<AbstractVehicle, Boolean> entry : ORIGINAL_BASE_RENDER_FLAGS.entrySet()) {
            AbstractVehicle vehicle = entry.getKey();
            if (vehicle != null) {
                vehicle.renderBeyondRenderDistance = entry.getValue();
            }
        }

        // Clearing after restoring means a later re-enable saves fresh originals rather than stale
        // ones.
        ORIGINAL_BASE_RENDER_FLAGS.clear();
    }
}
