/*
 * Maps the weapon currently selected as a unit's primary to the seeker family its guidance uses. A
 * unit whose seeker is off, or that has no primary weapon, reports NONE. The mod's own weapons
 * report a seeker only for missiles and bombs. Base missiles report one only with HOMING guidance.
 */
package org.zenmerio.rvp.util;

import org.zenmerio.rvp.guidance.RVP_EnumGuidanceType;
import org.zenmerio.rvp.weapon.core.RVP_WeaponBase;
import org.zenmerio.rvp.weapon.data.RVP_EnumWeaponKind;
import org.zenmerio.rvp.weapon.data.RVP_WeaponData;
import org.zenmerio.vehicle.custom.weapon.data.VehicleMissileWeaponData;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;
import org.zenmerio.vehicle.vehicle.weapon.AbstractVehicleWeapon;
import org.zenmerio.vehicle.vehicle.weapon.VehicleMissile;

public class RVP_SeekerHelper {
    
    public enum SeekerType {
        INFRARED,
        RADAR,
        NONE
    }


    public static SeekerType resolveSeekerType(WeaponUnit weaponUnit) {
        if (!weaponUnit.isSeekerOn()) {
            return SeekerType.NONE;
        }


        AbstractVehicleWeapon<?> weapon = RVP_WeaponResolveHelper.currentPrimary(weaponUnit);
        if (weapon == null) return SeekerType.NONE;
        if (weapon instanceof RVP_WeaponBase rvpWeapon) {
            RVP_WeaponData data = rvpWeapon.getData();
            var kind = data.getWeaponKind();
            if (kind == RVP_EnumWeaponKind.MISSILE || kind == RVP_EnumWeaponKind.BOMB) {
                // IR is checked first, so a weapon that also has radar or anti-radiation homing
                // reports INFRARED.
                if (data.usesGuidanceType(RVP_EnumGuidanceType.IR)) return SeekerType.INFRARED;
                if (data.isRadarHoming() || data.isAntiRadiationMissile()) return SeekerType.RADAR;
                return SeekerType.NONE;
            }
            return SeekerType.NONE;
        }

        if (weapon instanceof VehicleMissile missile) {
            VehicleMissileWeaponData data = missile.getData();
            if (data.getGuidance() != VehicleMissileWeaponData.Guidance.HOMING) return SeekerType.NONE;
            return switch (data.getHomingMode()) {
                // Electro-optical homing is grouped with infrared.
                case INFRARED, ELECTRO_OPTICAL -> SeekerType.INFRARED;
                case SEMI_ACTIVE_RADAR, ACTIVE_RADAR -> SeekerType.RADAR;
                default -> SeekerType.NONE;
            };
        }

        return SeekerType.NONE;
    }
}
