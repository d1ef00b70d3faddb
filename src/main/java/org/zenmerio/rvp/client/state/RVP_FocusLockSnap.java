package org.zenmerio.rvp.client.state;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.rvp.client.bridge.RVP_ClientActionsAccess;
import org.zenmerio.rvp.ext.WeaponUnitDataExt;
import org.zenmerio.rvp.weapon.core.RVP_FocusLockSnapState;
import org.zenmerio.rvp.weapon.core.RVP_WeaponSensorHelper;
import org.zenmerio.vehicle.custom.part.data.WeaponUnitData;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;
import org.zenmerio.vehicle.vehicle.weapon.seeker.ElectroOptical;

/**
 * Client-side snap from a focus lock position to a nearby vehicle.
 *
 * <p>A vehicle within the station's snap radius of the focus lock position is acquired as the
 * station's entity lock ("snap"). Snapped stations are tracked so the lock can be released again
 * once it is no longer held.
 */
@OnlyIn(Dist.CLIENT)
public final class RVP_FocusLockSnap {
    private RVP_FocusLockSnap() {
    }

    /**
     * If the station's snap radius is positive and its effective sensor is EO, try to snap onto
     * the vehicle nearest to the station's focus lock position. Nothing is snapped when
     * {@code crosshairHit} yields a direction-only focus.
     * On success the held focus is cleared and an entity lock is established.
     *
     * @return true if a vehicle was acquired as the snap lock
     */
    public static boolean trySnap(WeaponUnit station, @Nullable Vec3 crosshairHit) {
        Vec3 anchor = station.getFocusLockPos();
        if (anchor == null) {
            return false;
        }
        // Only station data that carries the extension has a snap radius. Every failed check
        // returns false and changes nothing.
        if (!(station.getData() instanceof WeaponUnitDataExt ext)) {
            return false;
        }
        float radius = ext.ywzj_rvp$getFocusLockSnapRadius();
        if (radius <= 0f) {
            return false;
        }
        if (RVP_WeaponSensorHelper.effectiveSensorType(station) != WeaponUnitData.FireControlSensorType.EO) {
            return false;
        }
        // A direction-only focus gives no point to snap around.
        if (crosshairHit != null && RVP_ClientFocusLock.directionOnlyFocus(station, crosshairHit) != null) {
            return false;
        }

        AbstractVehicle target = findTarget(station, anchor, radius);
        if (target == null) {
            return false;
        }
        // The focus point is cleared before the entity lock is set. The snap is recorded so that
        // tickUpkeep and releaseIfSnapped can find it.
        station.setFocusLockPos(null);
        station.setLockedEntity(target);
        RVP_FocusLockSnapState.mark(station, target);
        RVP_ClientActionsAccess.onFocusLockChanged(station);
        return true;
    }

    /**
     * Per-client-tick upkeep: releases snap locks that are no longer held by the local player,
     * whose target is gone or dead, or whose station no longer locks the snapped target.
     */
    public static void tickUpkeep() {
        List<WeaponUnit> stations = RVP_FocusLockSnapState.stations();
        if (stations.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        for (WeaponUnit station : stations) {
            if (!stillHolding(station, mc)) {
                release(station);
            }
        }
    }

    public static boolean releaseIfSnapped(WeaponUnit station) {
        if (!RVP_FocusLockSnapState.isSnapped(station)) {
            return false;
        }
        release(station);
        return true;
    }

    private static boolean stillHolding(WeaponUnit station, Minecraft mc) {
        if (station.getVehicle().m_9236_() != mc.f_91073_ || station.getOwner() != mc.f_91074_) {
            // Only snaps in the current level owned by the local player are kept.
            return false;
        }

        // The target is looked up again by its stored id, so a removed or replaced entity drops
        // the snap.
        Entity target = station.getVehicle().m_9236_().m_6815_(RVP_FocusLockSnapState.targetId(station));
        if (target == null || target.m_213877_() || !target.m_6084_()) {
            return false;
        }

        // If the player has since locked something else, the snap is no longer held and is
        // released.
        return station.getLockedEntity() == target;
    }

    private static void release(WeaponUnit station) {
        // The id is read before clear(), which discards it.
        int targetId = RVP_FocusLockSnapState.targetId(station);
        RVP_FocusLockSnapState.clear(station);

        Entity locked = station.getLockedEntity();
        // The station's lock is dropped only if it still points at the snapped target. A lock the
        // player changed stays.
        if (locked != null && locked.m_19879_() == targetId) {
            station.setLockedEntity(null);
        }

    }

    @Nullable
    private static AbstractVehicle findTarget(WeaponUnit station, Vec3 anchor, float radius) {
        Level level = station.getVehicle().m_9236_();
        // A cube of side 2 * radius around the anchor, used as the coarse candidate query.
        AABB search = new AABB(anchor, anchor).m_82400_(radius);
        AbstractVehicle bestTarget = null;
        double bestDistance = Double.MAX_VALUE;
        for (AbstractVehicle target : level.m_45976_(AbstractVehicle.class, search)) {
            // The station's own vehicle and removed or dead vehicles are never candidates.
            if (target == station.getVehicle() || target.m_213877_() || !target.m_6084_()) {
                continue;
            }

            AABB box = target.m_20191_();
            // The anchor must lie within radius of the candidate's bounding box, not just inside
            // the search cube.
            if (!box.m_82400_(radius).m_82390_(anchor)) {
                continue;
            }

            // Squared distance to the box centre, used only for ordering.
            double distance = box.m_82399_().m_82557_(anchor);
            // The nearest vehicle that the EO seeker accepts wins.
            if (distance < bestDistance
                    && ElectroOptical.checkTarget(station, target) == target) {
                bestDistance = distance;
                bestTarget = target;
            }

        }
        return bestTarget;
    }
}
