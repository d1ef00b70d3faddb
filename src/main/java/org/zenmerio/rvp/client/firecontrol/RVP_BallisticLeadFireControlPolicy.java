/*
 * Decides whether the ballistic lead logic may trim the aim for an RF missile track, judging from
 * the station's fire-control mode, its sensor type and whether the weapon is an RVP missile.
 */
package org.zenmerio.rvp.client.firecontrol;

import org.zenmerio.vehicle.custom.part.data.WeaponUnitData;

/** Which fire-control setups let the ballistic lead logic trim the aim. */
public final class RVP_BallisticLeadFireControlPolicy {
    private RVP_BallisticLeadFireControlPolicy() {
    }

    /**
     * The RF missile track trim needs an RVP missile on an RF (radar) fire-control station whose
     * mode is not MANUAL; an empty or unknown mode counts as allowed.
     */
    public static boolean supportsRfMissileTrackTrim(String fireControlMode,
            WeaponUnitData.FireControlSensorType sensorType, boolean rvpMissile) {
        // All three must hold. The mode string is judged only through
        // RVP_FireControlModeMask.parse, and any result other than OFF passes.
        return rvpMissile
                && sensorType == WeaponUnitData.FireControlSensorType.RF
                && RVP_FireControlModeMask.parse(fireControlMode) != RVP_FireControlModeMask.OFF;
    }
}
