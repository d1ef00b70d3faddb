/*
 * Decides whether RF radar missile track trim applies to a weapon unit, and finds the radar
 * hard-locked target it should follow. Eligibility passes the unit's fire control mode, its
 * effective sensor type and whether the current primary RVP weapon is a missile to the fire
 * control policy. Target lookup first tries the root unit's own radar lock, then an external radar
 * link in the client level's dimension.
 */
package org.zenmerio.rvp.client.firecontrol;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.rvp.ext.WeaponUnitDataExt;
import org.zenmerio.rvp.radar.RVP_ExternalRadarLinkHelper;
import org.zenmerio.rvp.radar.RVP_RadarRoleHelper;
import org.zenmerio.rvp.util.RVP_WeaponResolveHelper;
import org.zenmerio.rvp.weapon.core.RVP_WeaponBase;
import org.zenmerio.rvp.weapon.core.RVP_WeaponSensorHelper;
import org.zenmerio.rvp.weapon.data.RVP_EnumWeaponKind;
import org.zenmerio.rvp.weapon.data.RVP_WeaponData;
import org.zenmerio.vehicle.custom.part.data.WeaponUnitData;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;

/**
 * 判定 RF 雷达导弹跟踪修正是否可用，并解析雷达硬锁定目标。
 */
public final class RVP_RadarMissileTrackHelper {
    private RVP_RadarMissileTrackHelper() {
    }

    /**
     * Returns false for a null unit or for data that is not WeaponUnitDataExt. A missing primary
     * weapon only sets the missile flag to false; the policy is still consulted.
     */
    public static boolean isEligible(@Nullable WeaponUnit weaponUnit) {
        if (weaponUnit == null
                || !(weaponUnit.getData() instanceof WeaponUnitDataExt ext)) {
            return false;
        }
        RVP_WeaponBase weapon = RVP_WeaponResolveHelper.currentPrimaryRvp(weaponUnit);
        boolean rvpMissile = weapon != null
                && ((RVP_WeaponData) weapon.getData()).getWeaponKind() == RVP_EnumWeaponKind.MISSILE;
        WeaponUnitData.FireControlSensorType sensorType =
                RVP_WeaponSensorHelper.effectiveSensorType(weaponUnit);
        return RVP_BallisticLeadFireControlPolicy.supportsRfMissileTrackTrim(
                ext.ywzj_rvp$getFireControlMode(), sensorType, rvpMissile);
    }

    /**
     * Locks are read from the root parent unit, so child units share their root's target.
     */
    @Nullable
    public static Entity resolveHardLockedTarget(@Nullable WeaponUnit weaponUnit) {
        if (weaponUnit == null) {
            return null;
        }

        WeaponUnit root = weaponUnit.getRootParentWeaponUnit();
        Entity localLocked = RVP_RadarRoleHelper.getLockedRadarEntity(root);
        // A local lock that passes the m_6084_ check wins over any external link.
        if (localLocked != null && localLocked.m_6084_()) {
            return localLocked;
        }

        // Without a client level, no dimension key is available for the external lookup, so it
        // returns null.
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            return null;
        }
        Entity externalLocked = RVP_ExternalRadarLinkHelper.getClientLockedEntity(
                root.getVehicle(), minecraft.f_91073_.m_46472_().m_135782_());
        // The external target must pass the same m_6084_ check as a local lock.
        return externalLocked != null && externalLocked.m_6084_() ? externalLocked : null;
    }
}
