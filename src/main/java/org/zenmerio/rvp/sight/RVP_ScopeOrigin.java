/*
 * Picks the world point a scope view starts from for a weapon unit at partial tick pt. Operator
 * sights, and units without an optical sight offset, use the operator view offset from the pivot;
 * all others use the unit's optical sight position.
 */
package org.zenmerio.rvp.sight;

import net.minecraft.world.phys.Vec3;

import org.zenmerio.vehicle.custom.part.data.WeaponUnitData;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;

public final class RVP_ScopeOrigin {
    private RVP_ScopeOrigin() {
    }

    public static Vec3 position(WeaponUnit unit, float pt) {
        if (unit.getOpticalSightType() == WeaponUnitData.OpticalSightType.OPERATOR
            || ((WeaponUnitData) (Object) unit.getData()).getOpticalSightOffset() == null) {
            Vec3 viewOffset = ((WeaponUnitData) (Object) unit.getData()).getOperatorViewOffset();
            if (viewOffset == null) {
                // With no view offset, the eye sits above the pivot by the owner's m_20192_ value,
                // or 2.0 when there is no owner.
                double height = unit.getOwner() == null ? 2.0d : unit.getOwner().m_20192_();
                return unit.worldPosition(unit.getPivotOffset().m_82520_(0, height, 0), pt);
            }
            Vec3 local = unit.getPivotOffset().m_82549_(viewOffset);
            return unit.getOpticalSightType() == WeaponUnitData.OpticalSightType.OPERATOR && unit.xTurnGroup != null
                ? unit.worldPositionWithGroupRot(local, unit.xTurnGroup, pt)
                : unit.worldPosition(local, pt);
        }
        return unit.worldOpticalSightPosition(pt);
    }
}
