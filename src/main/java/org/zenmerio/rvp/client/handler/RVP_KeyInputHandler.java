/*
 * Turns raw key states into one-tick presses and acts on them for the local seat. onTickStart
 * compares each tracked key with its state from the last tick and fills PRESSED. onClientTick, in
 * the END phase of the same tick, reads those presses, checks the seat through activeSeat, and
 * dispatches to the GPS, fire-control, airburst, HITL, vision and maintenance actions. pressed is
 * public, so other code can query the same per-tick presses.
 */
package org.zenmerio.rvp.client.handler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.zenmerio.rvp.client.RVP_Keys;
import org.zenmerio.rvp.client.state.RVP_AirburstMeasureUtil;
import org.zenmerio.rvp.client.state.RVP_ClientGPSState;
import org.zenmerio.rvp.client.state.RVP_ClientGPSUtil;
import org.zenmerio.rvp.client.state.RVP_ClientHitlState;
import org.zenmerio.rvp.client.state.RVP_EodasState;
import org.zenmerio.rvp.client.state.RVP_FireControlStabilizerState;
import org.zenmerio.rvp.client.state.RVP_NvgState;
import org.zenmerio.rvp.ext.WeaponUnitDataExt;
import org.zenmerio.rvp.maintenance.network.C2SUseMaintenance;
import org.zenmerio.rvp.network.RVP_Network;
import org.zenmerio.rvp.weapon.core.RVP_WeaponBase;
import org.zenmerio.rvp.weapon.fuse.RVP_AirburstRangeStore;
import org.zenmerio.rvp.weapon.util.RVP_WeaponLeafResolver;
import org.zenmerio.vehicle.all.AllKeys;
import org.zenmerio.vehicle.vehicle.LocalVehiclePlayer;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;

/**
 * Acts on a press (the tick a key goes down) of the keys that work on the seat's own state:
 * fire-control or GPS mode, GPS mark, airburst range, HITL redesignate and detonate, vision,
 * maintenance. A press with a screen open or off a vehicle does nothing.
 */
@Mod.EventBusSubscriber(modid = "ywzj_rvp", value = Dist.CLIENT)
public final class RVP_KeyInputHandler {
    /**
     * Holds the last seen state of each tracked key, compared by object identity.
     */
    private static final Map<KeyMapping, Boolean> WAS_DOWN = new IdentityHashMap<>();
    private static final Set<KeyMapping> PRESSED = Collections.newSetFromMap(new IdentityHashMap<>());
    /** The mod's keys and the vehicle mod's vision and fire-control lock keys, which the mod's sights answer too. */
    private static final List<KeyMapping> TRACKED = new ArrayList<>(RVP_Keys.all());

    static {
        TRACKED.add(AllKeys.TOGGLE_THERMAL_IMAGING);
        TRACKED.add(AllKeys.FIRE_CONTROL_LOCK);
    }

    private RVP_KeyInputHandler() {
    }

    /** At the start of each client tick: which of the mod's keys went down since the last tick. */
    @SubscribeEvent
    public static void onTickStart(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.START) return;
        // Cleared at the start of every tick, so a press lasts exactly one tick even while the key
        // stays held.
        PRESSED.clear();
        for (KeyMapping key : TRACKED) {
            boolean down = key.m_90857_();
            // put returns the old state. A key seen for the first time has none, so a key already
            // held at that moment counts as a press.
            Boolean before = WAS_DOWN.put(key, down);
            if (down && !Boolean.TRUE.equals(before)) PRESSED.add(key);
        }
    }

    /** True during the tick the key went down. */
    public static boolean pressed(KeyMapping key) {
        // Reads the set filled in this tick's START phase, so it means nothing before that phase
        // has run.
        return PRESSED.contains(key);
    }

    /** The seat's vehicle context when keys may act, else null. */
    public static LocalVehiclePlayer activeSeat(Minecraft mc) {
        LocalVehiclePlayer local = LocalVehiclePlayer.instance;
        // The player must also be riding the very vehicle the seat context names.
        return mc.f_91080_ == null && mc.f_91074_ != null && local != null && local.onVehicle()
                && mc.f_91074_.m_20202_() == local.vehicle ? local : null;
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        boolean fireControl = pressed(RVP_Keys.FIRE_CONTROL_STABILIZER);
        boolean lock = pressed(AllKeys.FIRE_CONTROL_LOCK);
        boolean redesignate = pressed(RVP_Keys.HITL_REDESIGNATE);
        boolean hitlExit = pressed(RVP_Keys.HITL_EXIT);
        boolean maintenance = pressed(RVP_Keys.USE_MAINTENANCE);
        boolean vision = pressed(AllKeys.TOGGLE_THERMAL_IMAGING);
        LocalVehiclePlayer local = activeSeat(mc);
        // Without an active seat, every press of this tick is dropped rather than kept for later.
        if (local == null) return;
        WeaponUnit unit = local.getWeaponUnit();
        boolean gpsBomb = RVP_ClientGPSUtil.isGPSBombSelected();

        // The same key sets the GPS mode while a GPS bomb is selected, else the fire-control mode.
        if (fireControl) {
            if (gpsBomb) RVP_ClientGPSState.cycleMode();
            else if (unit != null && RVP_FireControlStabilizerState.hasMultipleFireControlModes(unit)) RVP_FireControlStabilizerState.cycle(unit);
        }
        // The lock key (the HUD's GPS mark and airburst cards) marks a GPS bomb's aim point (FAST mode marks
        // nothing) and programs an airburst weapon without ahead fusing with the measured range.
        if (lock && gpsBomb && RVP_ClientGPSState.getMode() != RVP_ClientGPSState.Mode.FAST) {
            // The aim point follows the view: the scope's aim in scope view, the free aim
            // otherwise. A null aim marks nothing.
            Vec3 aim = local.viewType == LocalVehiclePlayer.ViewType.SCOPE ? local.scopeAimPos() : local.freeAimPos();
            // The mark carries the current dimension's id along with the position.
            if (aim != null) RVP_ClientGPSState.mark(aim, mc.f_91073_.m_46472_().m_135782_());
        }
        // This check is separate from the GPS mark, so one lock press does both when both apply.
        if (lock && RVP_WeaponLeafResolver.resolveLeaf(unit).orElse(null) instanceof RVP_WeaponBase weapon
                && weapon.getData().getFuseData().isProgrammableAirburst() && !weapon.getData().getFuseData().isAheadEnabled()) {
            // The measured range is stored per vehicle, unit and weapon index.
            RVP_AirburstRangeStore.set(local.vehicle, unit, weapon.getIndex(), RVP_AirburstMeasureUtil.measureDistanceMeters(unit));
        }
        if (redesignate) RVP_ClientHitlState.redesignate();
        // Leaving an ordinary HITL view is the optical state's tap; a missile that detonates on
        // command is blown up by the same key.
        if (hitlExit && RVP_ClientHitlState.isActive()) RVP_ClientHitlState.detonate(mc);
        if (vision) toggleVision(local, unit);
        // Only the vehicle's entity id is sent to the server.
        if (maintenance) RVP_Network.CHANNEL.sendToServer(new C2SUseMaintenance(local.vehicle.m_19879_()));
    }

    /**
     * The vision key: the HITL camera's video mode, the cockpit's EODAS, or the night vision of a
     * sight without a thermal imager (the vehicle mod and RVP_ThermalImagerSelection take the thermal
     * one), in scope or outside it.
     */
    private static void toggleVision(LocalVehiclePlayer local, WeaponUnit unit) {
        // The checks run in this order: an active HITL view takes the key before EODAS does, and
        // EODAS before night vision.
        if (RVP_ClientHitlState.isActive()) {
            RVP_ClientHitlState.cycleVideoMode();
        } else if (RVP_EodasState.isCockpitMode(local)) {
            RVP_EodasState.toggle(local);
        } else if (unit != null && !unit.withThermalImager() && unit.getData() instanceof WeaponUnitDataExt ext
                && ext.ywzj_rvp$withNightVision()) {
            // Night vision is toggled separately for scope view and for third person.
            if (local.viewType == LocalVehiclePlayer.ViewType.SCOPE) RVP_NvgState.toggleScope();
            else RVP_NvgState.toggleThirdPerson();
        }
    }
}
