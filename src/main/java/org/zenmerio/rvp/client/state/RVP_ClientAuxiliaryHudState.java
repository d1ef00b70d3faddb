/*
 * Client cache of the latest auxiliary HUD snapshot for the vehicle the local player rides. apply
 * keeps a snapshot only if it names the ridden vehicle, recording the world game time it arrived.
 * get returns it aged via elapsed(receivedTick, currentTick) when the vehicle UUID matches. Forge
 * handlers drop the cache when the ridden vehicle changes at tick end, on client level unload and
 * on logout.
 */
package org.zenmerio.rvp.client.state;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.zenmerio.rvp.uav.RVP_AuxiliaryHudSnapshot;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;

@Mod.EventBusSubscriber(
        modid = "ywzj_rvp",
        value = Dist.CLIENT,
        bus = Mod.EventBusSubscriber.Bus.FORGE
)
public final class RVP_ClientAuxiliaryHudState {

    /**
     * Vehicle the cache belongs to; between ticks it also tracks the last ridden vehicle.
     */
    private static UUID observedVehicle;
    private static RVP_AuxiliaryHudSnapshot snapshot;
    private static long receivedTick;

    private RVP_ClientAuxiliaryHudState() {
    }

    public static void apply(RVP_AuxiliaryHudSnapshot value) {
        Minecraft mc = Minecraft.m_91087_();
        // Snapshots for any other vehicle, or arriving with no level or player, are ignored; value
        // itself must be non-null.
        if (
                mc.f_91073_ == null
                        || mc.f_91074_ == null
                        || !(mc.f_91074_.m_20202_() instanceof AbstractVehicle vehicle)
                        || !vehicle.m_20148_().equals(value.vehicleUuid())
        ) {
            return;
        }
        observedVehicle = value.vehicleUuid();
        snapshot = value;
        receivedTick = mc.f_91073_.m_46467_();
    }

    public static RVP_AuxiliaryHudSnapshot get(UUID vehicleUuid, long currentTick) {
        // Returns null when empty or for another vehicle; currentTick should use the same
        // game-time clock as receivedTick.
        return snapshot != null && Objects.equals(snapshot.vehicleUuid(), vehicleUuid)
                ? snapshot.elapsed(receivedTick, currentTick)
                : null;
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        UUID current = player != null && player.m_20202_() instanceof AbstractVehicle vehicle
                ? vehicle.m_20148_()
                : null;
        // On a dismount or vehicle switch the old snapshot is discarded, then the new vehicle (or
        // null) is remembered.
        if (!Objects.equals(current, observedVehicle)) {
            clear();
            observedVehicle = current;
        }
    }

    @SubscribeEvent
    public static void onUnload(LevelEvent.Unload event) {
        // Only client-side level unloads clear the cache.
        if (event.getLevel().m_5776_()) {
            clear();
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    private static void clear() {
        snapshot = null;
        observedVehicle = null;
        receivedTick = 0L;
    }
}
