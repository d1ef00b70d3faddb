/*
 * Checks whether the local seated player's current weapon unit has an RVP primary weapon whose
 * data says it is a bomb with GPS guidance.
 */
package org.zenmerio.rvp.client.state;

import org.zenmerio.rvp.guidance.RVP_EnumGuidanceType;
import org.zenmerio.rvp.util.RVP_WeaponResolveHelper;
import org.zenmerio.rvp.weapon.core.RVP_WeaponBase;
import org.zenmerio.rvp.weapon.data.RVP_EnumWeaponKind;
import org.zenmerio.rvp.weapon.data.RVP_WeaponData;
import org.zenmerio.vehicle.vehicle.LocalVehiclePlayer;

public final class RVP_ClientGPSUtil {
    private RVP_ClientGPSUtil() {
    }

    /** The seat's current primary weapon is a GPS-guided RVP bomb. */
    public static boolean isGPSBombSelected() {
        LocalVehiclePlayer local = LocalVehiclePlayer.instance;
        // Being off a vehicle, having no RVP primary weapon or having no guidance data all give
        // false instead of failing.
        if (local == null || !local.onVehicle()) return false;
        RVP_WeaponBase weapon = RVP_WeaponResolveHelper.currentPrimaryRvp(local.getWeaponUnit());
        if (weapon == null) return false;
        RVP_WeaponData data = (RVP_WeaponData) weapon.getData();
        return data.getWeaponKind() == RVP_EnumWeaponKind.BOMB
                && data.getGuidanceData() != null
                && data.getGuidanceData().getGuidanceType() == RVP_EnumGuidanceType.GPS;
    }
}
