/*
 * Does the client's per-tick work at the end of each tick. It ticks several client states, follows
 * the ridden vehicle for EODAS and night vision, keeps the last radar picture, and keeps the scope
 * view's pitch limits and the server's copy of the scope view current. The ridden vehicle, taken
 * from LocalVehiclePlayer, decides which steps run. Client level unload and logout both call
 * clearLevelStates. That method empties the states this class ticks or feeds and forgets the last
 * scope view sent, so a scope view after rejoining is sent again.
 */
package org.zenmerio.rvp.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.zenmerio.rvp.client.shader.RVP_NvgHandler;
import org.zenmerio.rvp.client.state.RVP_ArtilleryFireControlState;
import org.zenmerio.rvp.client.state.RVP_ClientEcmVictimState;
import org.zenmerio.rvp.client.state.RVP_ClientGPSState;
import org.zenmerio.rvp.client.state.RVP_ClientGunnerVehicleState;
import org.zenmerio.rvp.client.state.RVP_ClientLoiterState;
import org.zenmerio.rvp.client.state.RVP_ClientMaintenanceState;
import org.zenmerio.rvp.client.state.RVP_ClientRemoteAmmoState;
import org.zenmerio.rvp.client.state.RVP_ClientRepairOrderState;
import org.zenmerio.rvp.client.state.RVP_ClientSaclosState;
import org.zenmerio.rvp.client.state.RVP_DamageNumberState;
import org.zenmerio.rvp.client.state.RVP_DircmHudState;
import org.zenmerio.rvp.client.state.RVP_EodasState;
import org.zenmerio.rvp.client.state.RVP_FireControlStabilizerState;
import org.zenmerio.rvp.client.state.RVP_IrSeekerStateTable;
import org.zenmerio.rvp.client.state.RVP_IrSeekerTracker;
import org.zenmerio.rvp.client.state.RVP_NvgState;
import org.zenmerio.rvp.client.state.remotevisibility.RVP_ClientRemoteAmmoVisualState;
import org.zenmerio.rvp.client.state.remotevisibility.RVP_ClientRemoteVehicleVisualState;
import org.zenmerio.rvp.network.C2SScopeViewState;
import org.zenmerio.rvp.network.RVP_Network;
import org.zenmerio.rvp.sight.RVP_DynamicPitchLimits;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.vehicle.LocalVehiclePlayer;
import org.zenmerio.vehicle.vehicle.part.PartUnit;
import org.zenmerio.vehicle.vehicle.part.RadarUnit;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;

/**
 * The client's per-tick upkeep of the client states that have no listener of their own, their
 * clearing when the level goes or the player logs out, the last radar picture of the ridden
 * vehicle, and the scope view's pitch limits (told to the server too).
 */
@Mod.EventBusSubscriber(modid = "ywzj_rvp", value = Dist.CLIENT)
public final class RVP_ClientEvents {
    /** The contacts the ridden vehicle's radars held on the last tick they saw any, by vehicle id. */
    private static final Map<Integer, List<RadarContact>> RADAR_SNAPSHOTS = new ConcurrentHashMap<>();
    /**
     * An unchanged, active scope view is sent again every 40 ticks, which stays inside the
     * server's 90-tick lapse.
     */
    private static final long SCOPE_VIEW_REFRESH_TICKS = 40L;
    /**
     * Starts as NONE, so nothing goes out until a scope view is entered.
     */
    private static C2SScopeViewState sentScopeView = C2SScopeViewState.NONE;
    private static long sentScopeViewTick;

    public record RadarContact(int entityId, Vec3 position) {
    }

    private RVP_ClientEvents() {
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase, so each state ticks once per client tick and not twice.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        RVP_ClientGunnerVehicleState.clientTick();
        RVP_ClientRepairOrderState.clientTick();
        RVP_ClientMaintenanceState.clientTick();
        RVP_ClientRemoteAmmoState.clientTick();
        RVP_IrSeekerTracker.tick(mc);
        LocalVehiclePlayer local = LocalVehiclePlayer.instance;
        // Null unless the local player is on a vehicle, and every vehicle step below keys off
        // this.
        AbstractVehicle vehicle = local != null && local.onVehicle() ? local.vehicle : null;
        RVP_EodasState.updateVehicle(vehicle);
        // Night vision stays with the vehicle it was switched on in.
        if (vehicle != null) RVP_NvgState.bindVehicle(vehicle.m_19879_());
        else RVP_NvgState.reset();
        // The renderers read the handler: on while night vision is on for the current view.
        RVP_NvgHandler.setActive(vehicle != null && (local.viewType == LocalVehiclePlayer.ViewType.SCOPE
                ? RVP_NvgState.isScopeEnabled() : RVP_NvgState.isThirdPersonEnabled()));
        if (vehicle != null) recordRadar(vehicle);
        // The scoped weapon unit, or null when the player is off a vehicle or outside scope view.
        // A null here is sent as NONE.
        WeaponUnit scoped = vehicle != null && local.viewType == LocalVehiclePlayer.ViewType.SCOPE ? local.getWeaponUnit() : null;
        // Without a client level, neither the pitch limits nor the server sync run on this tick.
        if (mc.f_91073_ != null) {
            RVP_DynamicPitchLimits.tickClient(mc.f_91073_.m_104735_(), scoped);
            syncScopeView(scoped == null ? C2SScopeViewState.NONE
                    : new C2SScopeViewState(vehicle.m_19879_(), scoped.getIndex(), true), mc.f_91073_.m_46467_());
        }
    }

    /** The server hears of the scope view when it changes, and again before its entry lapses (90 ticks). */
    private static void syncScopeView(C2SScopeViewState state, long gameTime) {
        // Skips only when the state is unchanged and is either inactive or was sent under 40 ticks
        // ago. For example, a view sent at tick 100 is skipped at 139 and sent again at 140. Any
        // change, leaving the scope included, is sent at once, and NONE is then sent only once.
        if (state.equals(sentScopeView) && (!state.active() || gameTime - sentScopeViewTick < SCOPE_VIEW_REFRESH_TICKS)) return;
        RVP_Network.CHANNEL.sendToServer(state);
        sentScopeView = state;
        sentScopeViewTick = gameTime;
    }

    private static void recordRadar(AbstractVehicle vehicle) {
        // Contacts are gathered across every radar that is on. Ids whose entity the client level
        // can't find are left out.
        List<RadarContact> contacts = new ArrayList<>();
        for (PartUnit<?> part : vehicle.getPartUnits()) {
            if (!(part instanceof RadarUnit radar) || !radar.isOn()) continue;
            radar.getDetectedEntities().forEach((id, detected) -> {
                Entity entity = vehicle.m_9236_().m_6815_(id);
                if (entity != null) contacts.add(new RadarContact(id, entity.m_20182_()));
            });
        }
        // An empty picture keeps the old snapshot, so a vehicle whose radars lose every contact
        // still reports the last ones seen. The stored list is immutable.
        if (!contacts.isEmpty()) RADAR_SNAPSHOTS.put(vehicle.m_19879_(), List.copyOf(contacts));
    }

    /** The last radar picture of a vehicle, empty when none was taken. */
    public static List<RadarContact> radarSnapshot(int vehicleId) {
        // Never null: an unknown vehicle gives an immutable empty list.
        return RADAR_SNAPSHOTS.getOrDefault(vehicleId, List.of());
    }

    public static void clearRadarSnapshots() {
        // Not called by clearLevelStates, so snapshots outlive a level unload or logout unless
        // this is called.
        RADAR_SNAPSHOTS.clear();
    }

    private static void clearLevelStates() {
        RVP_ClientGunnerVehicleState.clear();
        RVP_ClientRepairOrderState.clear();
        RVP_ClientMaintenanceState.clear();
        RVP_ClientRemoteAmmoState.clear();
        RVP_ClientRemoteAmmoVisualState.clear();
        RVP_ClientRemoteVehicleVisualState.clear();
        RVP_DamageNumberState.clear();
        RVP_ClientGPSState.clear();
        RVP_ClientLoiterState.clear();
        RVP_ClientSaclosState.clear();
        RVP_ClientEcmVictimState.clear();
        RVP_DircmHudState.clear();
        RVP_FireControlStabilizerState.clear();
        RVP_ArtilleryFireControlState.clear();
        RVP_NvgState.reset();
        RVP_IrSeekerStateTable.clearAll();
        // sentScopeViewTick is left as it is. After this reset, only equality with NONE matters
        // for the next send.
        sentScopeView = C2SScopeViewState.NONE;
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        if (event.getLevel().m_5776_()) clearLevelStates();
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        clearLevelStates();
    }
}
