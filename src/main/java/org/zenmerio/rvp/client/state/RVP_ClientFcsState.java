/*
 * Decides FCS loss for a vehicle by walking the bone-to-module-types map that the hitbox factor
 * manager resolves for it, and asking the client bone-module mirror whether any bone tagged FCS
 * has that module inactive. The WeaponUnit overload goes through the unit's vehicle.
 */
package org.zenmerio.rvp.client.state;

import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.rvp.vehicle.BoneModuleType;
import org.zenmerio.rvp.weapon.damage.RVP_VehicleHitboxFactorManager;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;

/**
 * Whether a vehicle's fire-control system is lost, as the client sees it: a bone tagged FCS whose
 * module the client mirror marks inactive.
 */
public final class RVP_ClientFcsState {
    private RVP_ClientFcsState() {
    }

    /** A null unit is never destroyed. */
    public static boolean isDestroyed(@Nullable WeaponUnit unit) {
        return unit != null && isDestroyed(unit.getVehicle());
    }

    public static boolean isDestroyed(@Nullable AbstractVehicle vehicle) {
        if (vehicle == null) return false;
        // A vehicle with no FCS-tagged bone is never destroyed; one inactive FCS bone among
        // several is enough to count as destroyed.
        for (Map.Entry<String, Set<BoneModuleType>> entry : RVP_VehicleHitboxFactorManager.INSTANCE.resolveBoneModules(vehicle).entrySet()) {
            if (entry.getValue() != null && entry.getValue().contains(BoneModuleType.FCS)
                    && !RVP_ClientBoneModuleState.isModuleActive(vehicle.m_19879_(), entry.getKey(), BoneModuleType.FCS)) return true;
        }
        return false;
    }
}
