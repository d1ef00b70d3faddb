/*
 * Keeps one helmet-mounted quick-lock state for the client and advances it once per client tick.
 * onClientTick first lets the HMD key call toggle for the active seat's weapon unit, then calls
 * tick. tick picks the entity closest in angle to the look direction within HMD_HALF_ANGLE_DEG. In
 * EO mode it hands that entity to the IR seeker; in RADAR mode it sets it as the radar's lock. The
 * mode, the unit it was turned on for and trackerArmedId are shared by these calls, and leaving
 * the unit, unloading a client level or logging out clears all three through reset.
 */
package org.zenmerio.rvp.client.state;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.rvp.client.RVP_Keys;
import org.zenmerio.rvp.client.handler.RVP_KeyInputHandler;
import org.zenmerio.rvp.entity.projectile.RVP_BaseBullet;
import org.zenmerio.rvp.util.RVP_WeaponResolveHelper;
import org.zenmerio.rvp.weapon.core.RVP_WeaponBase;
import org.zenmerio.rvp.weapon.data.RVP_WeaponData;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.vehicle.LocalVehiclePlayer;
import org.zenmerio.vehicle.vehicle.part.RadarUnit;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;

/**
 * Helmet-mounted quick lock. The HMD key turns it on for the seat's weapon unit: EO mode feeds the
 * IR seeker with the contact nearest the pilot's line of sight, radar mode locks the station's
 * radar on it. Pressing again (or leaving the unit) turns it off.
 */
@Mod.EventBusSubscriber(modid = "ywzj_rvp", value = Dist.CLIENT)
public final class RVP_ClientHmdState {
    /** Contacts farther off the line of sight than this are not taken. */
    public static final double HMD_HALF_ANGLE_DEG = 10.0D;
    /**
     * The one instance that every static handler and caller shares; the private constructor keeps
     * it the only one.
     */
    private static final RVP_ClientHmdState INSTANCE = new RVP_ClientHmdState();

    public enum Mode { OFF, EO, RADAR }

    private Mode mode = Mode.OFF;
    /**
     * The unit the mode was turned on for; tick drops everything once the seat's unit is a
     * different object.
     */
    private WeaponUnit unit;
    /**
     * Id of the entity the IR seeker armed on through the HMD, or -1; while it is set, tick stops
     * feeding candidates to the seeker.
     */
    private int trackerArmedId = -1;

    private RVP_ClientHmdState() {
    }

    public static RVP_ClientHmdState getInstance() {
        return INSTANCE;
    }

    /** A weapon with an IR HMD, or a station with a radar. */
    public static boolean supportsQuickLock(@Nullable WeaponUnit unit) {
        // Radar support is probed through the shared instance because getRadarHmdUnit is an
        // instance method, though it reads no instance state.
        return unit != null && (eoCapable(unit) || INSTANCE.getRadarHmdUnit(unit) != null);
    }

    private static boolean eoCapable(WeaponUnit unit) {
        RVP_WeaponBase weapon = RVP_WeaponResolveHelper.currentPrimaryRvp(unit);
        return weapon != null && ((RVP_WeaponData) weapon.getData()).isEnableIrHmd();
    }

    /** The radar that a radar HMD slews: the main radar of the station's root unit. */
    public @Nullable RadarUnit getRadarHmdUnit(@Nullable WeaponUnit unit) {
        return unit == null ? null : unit.getRootParentWeaponUnit().getMainRadarUnit();
    }

    public boolean isEoHmd() {
        return mode == Mode.EO;
    }

    public boolean isRadarHmd() {
        return mode == Mode.RADAR;
    }

    /** OFF, then EO (IR HMD weapon), then RADAR (station radar), then OFF. */
    public void toggle(@Nullable WeaponUnit unit) {
        if (!supportsQuickLock(unit)) {
            reset();
            return;
        }
        // Switching to another unit restarts the cycle from OFF, so the first press on a new unit
        // turns the HMD on rather than advancing an old mode.
        if (this.unit != unit) mode = Mode.OFF;
        this.unit = unit;
        Mode next = mode;
        // A unit with an IR HMD weapon and a radar goes OFF, EO, RADAR, OFF. One with only a radar
        // goes OFF, RADAR, OFF, since EO is skipped here and RADAR always falls back to OFF. One
        // with only EO goes OFF, EO, OFF.
        if (next == Mode.OFF) next = eoCapable(unit) ? Mode.EO : Mode.RADAR;
        else if (next == Mode.EO) next = getRadarHmdUnit(unit) != null ? Mode.RADAR : Mode.OFF;
        else next = Mode.OFF;
        mode = next;
    }

    public void reset() {
        mode = Mode.OFF;
        unit = null;
        trackerArmedId = -1;
    }

    /** Follows the pilot's head each client tick while on. */
    public void tick(Minecraft mc) {
        LocalVehiclePlayer local = LocalVehiclePlayer.instance;
        WeaponUnit current = local.onVehicle() ? local.getWeaponUnit() : null;
        if (mode == Mode.OFF) return;
        // Turns off when the seat has no unit, the seat's unit is not the same object the HMD was
        // turned on for, or either client field tested here is null.
        if (current == null || current != unit || mc.f_91074_ == null || mc.f_91073_ == null) {
            reset();
            return;
        }
        ClientLevel level = mc.f_91073_;
        Vec3 eye = mc.f_91074_.m_146892_();
        Vec3 look = mc.f_91074_.m_20154_();
        Entity candidate = null;
        // best starts at the half angle, so only contacts within 10 degrees qualify. Each accepted
        // contact tightens it, and because the test is <=, a later entity at an equal angle
        // replaces the earlier one.
        double best = HMD_HALF_ANGLE_DEG;
        for (Entity entity : RVP_ClientWeaponTargets.entities(level)) {
            // Skips the entity that is mc.f_91074_, the unit's own vehicle, entities whose
            // m_20202_ is non-null, destroyed vehicles, and bullets whose shooter vehicle is this
            // unit's vehicle.
            if (entity == mc.f_91074_ || entity == unit.getVehicle() || entity.m_20202_() != null
                    || entity instanceof AbstractVehicle vehicle && vehicle.isDestroyed()
                    || entity instanceof RVP_BaseBullet round && round.getShooterVehicle() == unit.getVehicle()) continue;
            Vec3 to = entity.m_20191_().m_82399_().m_82546_(eye);
            // An offset `to` under this threshold is skipped before any angle is taken from it.
            if (to.m_82556_() < 1.0E-6D) continue;
            // The value passed to acos is clamped to [-1, 1], so rounding just past 1 cannot turn
            // the angle into NaN.
            double angle = Math.toDegrees(Math.acos(Math.max(-1.0D, Math.min(1.0D, to.m_82541_().m_82526_(look)))));
            if (angle <= best) {
                best = angle;
                candidate = entity;
            }
        }
        if (mode == Mode.EO) {
            RVP_WeaponBase weapon = RVP_WeaponResolveHelper.currentPrimaryRvp(unit);
            if (weapon == null || !((RVP_WeaponData) weapon.getData()).isEnableIrHmd()) {
                // If the primary weapon no longer has an IR HMD, the mode falls to RADAR when the
                // station has a radar, else to OFF, and nothing is fed this tick.
                mode = getRadarHmdUnit(unit) != null ? Mode.RADAR : Mode.OFF;
                return;
            }
            // Once the seeker has armed through the HMD it holds the lock itself.
            if (trackerArmedId == -1) RVP_IrSeekerTracker.feedHmdCandidate(unit, (RVP_WeaponData) weapon.getData(), candidate, best);
        } else {
            RadarUnit radar = getRadarHmdUnit(unit);
            if (radar == null) {
                reset();
                return;
            }
            // The radar lock is rewritten only when a contact was found and differs from the
            // current one, so an empty cone leaves the existing lock as it is.
            if (candidate != null && radar.getLockedEntity() != candidate) radar.setLockedEntity(candidate);
        }
    }

    public void noteTrackerIrArm(Entity target) {
        // Stores the id from m_19879_ so that noteTrackerIrUnarm can match it; a null target
        // clears it.
        trackerArmedId = target == null ? -1 : target.m_19879_();
    }

    public void noteTrackerIrUnarm(int targetId) {
        // An unarm for any other id is ignored, so a stale unarm cannot release a newer arm.
        if (trackerArmedId == targetId) trackerArmedId = -1;
    }

    /** The HMD key from the seat, then the head follow, each client tick. */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs only at END, so each client tick is handled once rather than twice.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        LocalVehiclePlayer seat = RVP_KeyInputHandler.activeSeat(mc);
        // The toggle comes before tick, so a key press takes effect in this same tick's head
        // follow.
        if (seat != null && RVP_KeyInputHandler.pressed(RVP_Keys.HMD_TOGGLE)) INSTANCE.toggle(seat.getWeaponUnit());
        INSTANCE.tick(mc);
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        // Resets only when m_5776_ holds for the unloading level.
        if (event.getLevel().m_5776_()) INSTANCE.reset();
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        INSTANCE.reset();
    }
}
