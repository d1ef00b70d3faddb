/*
 * Keeps this client's chosen fire-control Mode and SEMI_AUTO trim per WeaponUnit in weak maps, so
 * entries go away with their station objects. allowedMask turns the station's data into a bit mask
 * of offered modes. getMode and cycle both choose only within that mask, and fall back to the
 * station's default when a stored choice is no longer offered. Each END client tick, onClientTick
 * solves the lead for the local station and, in scope view, lays the station on it, adding the
 * trim taken from RVP_SemiAutoLeadTrimState in SEMI_AUTO. It also reports the AHEAD burst distance
 * to RVP_RightInfoStackOverlay.
 */
package org.zenmerio.rvp.client.state;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.zenmerio.rvp.client.firecontrol.RVP_FireControlModeMask;
import org.zenmerio.rvp.client.firecontrol.RVP_LaserRangefinderClient;
import org.zenmerio.rvp.client.gui.RVP_RightInfoStackOverlay;
import org.zenmerio.rvp.client.lead.RVP_ClientMachinegunLeadResolver;
import org.zenmerio.rvp.client.lead.RVP_LeadSolution;
import org.zenmerio.rvp.client.lead.RVP_MachinegunLeadSolver;
import org.zenmerio.rvp.ext.WeaponUnitDataExt;
import org.zenmerio.rvp.ext.WeaponUnitPojoExt;
import org.zenmerio.rvp.weapon.ahead.RVP_AheadSolution;
import org.zenmerio.rvp.weapon.data.RVP_WeaponData;
import org.zenmerio.vehicle.vehicle.LocalVehiclePlayer;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;
import org.zenmerio.vehicle.vehicle.pojo.AimContext;

/**
 * The fire-control mode chosen for each weapon station on this client: STABLE (automatic lead),
 * SEMI_AUTO (manual trim on the lead) or OFF. The station's rvp_fire_control_modes list which
 * modes the key cycles through; rvp_fire_control_mode is the first one. Each client tick the local
 * station is laid on the lead of its tracked target, and an AHEAD round's burst distance is shown.
 */
@Mod.EventBusSubscriber(modid = "ywzj_rvp", value = Dist.CLIENT)
public final class RVP_FireControlStabilizerState {
    /**
     * The chosen mode per station; a station without an entry gets its mode derived by getMode
     * until cycle stores one.
     */
    private static final Map<WeaponUnit, Mode> MODES = new WeakHashMap<>();
    /** SEMI_AUTO: the gunner's trim (pitch, yaw degrees) on top of the lead, by station. */
    private static final Map<WeaponUnit, Vec2> TRIMS = new WeakHashMap<>();

    /**
     * Declaration order is both the cycle order and the fallback priority in getMode.
     */
    public enum Mode {
        STABLE(RVP_FireControlModeMask.STABLE),
        SEMI_AUTO(RVP_FireControlModeMask.SEMI_AUTO),
        OFF(RVP_FireControlModeMask.OFF);

        private final int bit;

        Mode(int bit) {
            this.bit = bit;
        }
    }

    private RVP_FireControlStabilizerState() {
    }

    /** The modes the station offers. Without a list, its default mode alone; without either, STABLE
     * with a stabilizer, else OFF. */
    static int allowedMask(WeaponUnit unit) {
        // A list naming STABLE and OFF gives a mask with both bits. A list that parses to 0 falls
        // through to the default mode, then to the stabilizer rule.
        int mask = 0;
        String first = "";
        if (unit.getData() instanceof WeaponUnitPojoExt pojo && pojo.ywzj_rvp$getFireControlModes() != null) {
            for (String mode : pojo.ywzj_rvp$getFireControlModes()) mask |= RVP_FireControlModeMask.parse(mode);
        }
        if (unit.getData() instanceof WeaponUnitDataExt ext) first = ext.ywzj_rvp$getFireControlMode();
        if (mask == 0) mask = RVP_FireControlModeMask.parse(first);
        // The last fallback depends only on withStabilizer.
        if (mask == 0) mask = unit.withStabilizer() ? RVP_FireControlModeMask.STABLE : RVP_FireControlModeMask.OFF;
        return mask;
    }

    public static boolean hasMultipleFireControlModes(WeaponUnit unit) {
        // More than one set bit means the cycle key has something to switch between.
        return unit != null && Integer.bitCount(allowedMask(unit)) > 1;
    }

    public static Mode getMode(WeaponUnit unit) {
        if (unit == null) return Mode.OFF;
        int mask = allowedMask(unit);
        Mode chosen = MODES.get(unit);
        // A stored choice is kept only while the station still offers it; otherwise the default is
        // recomputed, and the stale entry is left in the map.
        if (chosen != null && (mask & chosen.bit) != 0) return chosen;
        String first = unit.getData() instanceof WeaponUnitDataExt ext ? ext.ywzj_rvp$getFireControlMode() : "";
        int preferred = RVP_FireControlModeMask.parse(first) & mask;
        // Prefers the station's default when it is offered, else any offered mode, taking the
        // first in declaration order. Assuming distinct bits, default SEMI_AUTO with mask
        // STABLE|SEMI_AUTO yields SEMI_AUTO, and default OFF with the same mask yields STABLE.
        int candidates = preferred != 0 ? preferred : mask;
        for (Mode mode : Mode.values()) {
            if ((candidates & mode.bit) != 0) return mode;
        }
        return Mode.OFF;
    }

    /** The next offered mode in the order STABLE, SEMI_AUTO, OFF. */
    public static Mode cycle(WeaponUnit unit) {
        if (unit == null) return Mode.OFF;
        int mask = allowedMask(unit);
        Mode current = getMode(unit);
        Mode next = current;
        // Steps forward from the current mode with wrap-around and takes the first offered one. At
        // i equal to values().length the step lands on the current mode itself, so a single-mode
        // station stays put. With mask STABLE|OFF, STABLE goes to OFF and OFF goes back to STABLE.
        for (int i = 1; i <= Mode.values().length; i++) {
            Mode candidate = Mode.values()[(current.ordinal() + i) % Mode.values().length];
            if ((mask & candidate.bit) != 0) {
                next = candidate;
                break;
            }
        }
        // The result is stored even when it did not change, so later getMode calls return it
        // directly.
        MODES.put(unit, next);
        return next;
    }

    public static void clear() {
        MODES.clear();
        TRIMS.clear();
    }

    /**
     * In scope view outside rangefinder mode, where RVP_ManualSightInput holds the gunner's input,
     * STABLE aims the station at the lead point; SEMI_AUTO does too, moved by the gunner's trim.
     */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        LocalVehiclePlayer local = LocalVehiclePlayer.instance;
        // Nothing runs at START, or when there is no local vehicle player or it is not on a
        // vehicle.
        if (event.phase != TickEvent.Phase.END || local == null || !local.onVehicle()) return;
        WeaponUnit unit = local.getWeaponUnit();
        // The solution is computed every tick, even with mode OFF, because the AHEAD report below
        // also reads it.
        RVP_LeadSolution solution = RVP_ClientMachinegunLeadResolver.solveCurrent(unit, 1.0F);
        Mode mode = getMode(unit);
        if (solution != null && mode != Mode.OFF && local.viewType == LocalVehiclePlayer.ViewType.SCOPE
                && !RVP_LaserRangefinderClient.usesMode(unit)) {
            // From the origin the lead was solved from (RVP_ClientMachinegunLeadResolver): the launching station's shot
            WeaponUnit launch = RVP_MachinegunLeadSolver.resolveCurrentLaunchWeaponUnit(unit);
            AimContext aiming = launch.aimContext();
            // Falls back to worldCurrentBoltPosition when the launch station has no aim context or
            // the context has no origin.
            Vec3 from = aiming != null && aiming.from != null ? aiming.from : launch.worldCurrentBoltPosition();
            // The first component of the resulting Vec2 is used as pitch and the second as yaw,
            // the same order trim builds its offsets in.
            Vec2 lead = unit.worldVecToLocalRot(solution.leadWorldPos().m_82546_(from));
            Vec2 trim = mode == Mode.SEMI_AUTO ? trim(unit, lead) : new Vec2(0.0F, 0.0F);
            unit.setXAimRot(lead.f_82470_ + trim.f_82470_);
            unit.setYAimRot(lead.f_82471_ + trim.f_82471_);
            unit.updateWorldAimVec();
        }
        RVP_WeaponData data = RVP_MachinegunLeadSolver.resolveCurrentWeaponData(unit);
        // The AHEAD report is made whenever the current weapon has AHEAD fuses, even outside scope
        // view or with mode OFF; with no solution it reports 0.
        if (data != null && data.getFuseData().isAheadEnabled()) {
            RVP_RightInfoStackOverlay.reportAhead(new RVP_AheadSolution(
                    solution == null ? 0 : (int) Math.round(solution.projectileTravelDistanceMeters())));
        }
    }

    /** A manual aim recorded since the last tick becomes the offset from this tick's lead, per axis. */
    private static Vec2 trim(WeaponUnit unit, Vec2 lead) {
        // Starts from the stored trim, so without new input the previous offset is reapplied to
        // each new lead.
        Vec2 trim = TRIMS.getOrDefault(unit, new Vec2(0.0F, 0.0F));
        RVP_SemiAutoLeadTrimState.Trim input = RVP_SemiAutoLeadTrimState.get(unit);
        if (input != null) {
            // Per axis, a finite input replaces that axis's offset and a NaN axis keeps the old
            // one; the yaw difference is passed through Mth.m_14177_. With lead pitch 3 and input
            // pitch 5, the pitch trim is 2, held until the next input.
            trim = new Vec2(Float.isFinite(input.pitch()) ? input.pitch() - lead.f_82470_ : trim.f_82470_,
                    Float.isFinite(input.yaw()) ? Mth.m_14177_(input.yaw() - lead.f_82471_) : trim.f_82471_);
            TRIMS.put(unit, trim);
            // The input is consumed here, so each recorded input becomes a trim only once.
            RVP_SemiAutoLeadTrimState.clear(unit);
        }
        return trim;
    }
}
