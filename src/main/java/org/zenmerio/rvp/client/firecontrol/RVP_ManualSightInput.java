/*
 * Decides whether manual sight input on a scoped weapon unit is suppressed, and forwards manual
 * pitch and yaw input to semi-auto lead trim. The rangefinder mode takes precedence over both.
 */
package org.zenmerio.rvp.client.firecontrol;

import org.zenmerio.rvp.client.lead.RVP_MachinegunLeadSolver;
import org.zenmerio.rvp.client.state.RVP_FireControlStabilizerState;
import org.zenmerio.rvp.client.state.RVP_SemiAutoLeadTrimState;
import org.zenmerio.vehicle.vehicle.LocalVehiclePlayer;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;

public final class RVP_ManualSightInput {
    private RVP_ManualSightInput() {
    }

    /**
     * Suppression needs scope view, the STABLE stabilizer mode and no rangefinder mode. For RVP
     * machineguns it then needs a tracked target; for other units it needs an eligible radar
     * missile with a hard-locked target.
     */
    public static boolean suppressed(WeaponUnit unit) {
        if (unit == null
                || LocalVehiclePlayer.instance == null
                || RVP_LaserRangefinderClient.usesMode(unit)
                || LocalVehiclePlayer.instance.viewType
                        != LocalVehiclePlayer.ViewType.SCOPE
                || RVP_FireControlStabilizerState.getMode(unit)
                        != RVP_FireControlStabilizerState.Mode.STABLE) {
            return false;
        }
        if (RVP_MachinegunLeadSolver.isCurrentRvpMachinegun(unit)) {
            return RVP_MachinegunLeadSolver.resolveTrackedTarget(unit) != null;
        }
        return RVP_RadarMissileTrackHelper.isEligible(unit)
                && RVP_RadarMissileTrackHelper.resolveHardLockedTarget(unit) != null;
    }

    /**
     * Only manual input in SEMI_AUTO mode, with the rangefinder mode off, is recorded; recordYaw
     * applies the same rule to yaw.
     */
    public static void recordPitch(WeaponUnit unit, float requested, boolean manual) {
        if (manual
                && !RVP_LaserRangefinderClient.usesMode(unit)
                && RVP_FireControlStabilizerState.getMode(unit)
                        == RVP_FireControlStabilizerState.Mode.SEMI_AUTO) {
            RVP_SemiAutoLeadTrimState.recordPitchInput(unit, requested);
        }
    }

    public static void recordYaw(WeaponUnit unit, float requested, boolean manual) {
        if (manual
                && !RVP_LaserRangefinderClient.usesMode(unit)
                && RVP_FireControlStabilizerState.getMode(unit)
                        == RVP_FireControlStabilizerState.Mode.SEMI_AUTO) {
            RVP_SemiAutoLeadTrimState.recordYawInput(unit, requested);
        }
    }
}
