/*
 * Answers whether the FCS module of a vehicle, or of the vehicle a weapon mount belongs to, is
 * destroyed. One branch asks RVP_ClientFcsState through DistExecutor. The other scans the bone
 * modules resolved by RVP_VehicleHitboxFactorManager and checks each FCS bone in
 * RVP_BoneModuleStateTable.
 */
package org.zenmerio.rvp.vehicle;

import java.util.Map;
import java.util.Set;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.rvp.client.state.RVP_ClientFcsState;
import org.zenmerio.rvp.weapon.damage.RVP_VehicleHitboxFactorManager;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;

/** Whether a vehicle's FCS module is destroyed; the client side reads its own state holder. */
public final class RVP_FcsState {
    private RVP_FcsState() {}

    /**
     * A null mount counts as not destroyed.
     */
    public static boolean isDestroyed(@Nullable WeaponUnit mount) {
        return mount != null && isDestroyed(mount.getVehicle());
    }

    public static boolean isDestroyed(@Nullable AbstractVehicle vehicle) {
        if (vehicle == null) return false;
        if (vehicle.m_9236_().m_5776_()) {
            // The call runs only on the client dist; elsewhere it yields null, which
            // Boolean.TRUE.equals turns into false.
            Boolean clientState = DistExecutor.unsafeCallWhenOn(
                    Dist.CLIENT, () -> () -> RVP_ClientFcsState.isDestroyed(vehicle));
            return Boolean.TRUE.equals(clientState);
        }
        // One destroyed FCS bone is enough. Bones with a null module set are skipped, and a
        // vehicle with no FCS bone returns false.
        for (Map.Entry<String, Set<BoneModuleType>> entry : RVP_VehicleHitboxFactorManager.INSTANCE.resolveBoneModules(vehicle).entrySet()) {
            if (entry.getValue() != null && entry.getValue().contains(BoneModuleType.FCS)
                    && RVP_BoneModuleStateTable.isModuleDestroyed(vehicle.m_20148_(), entry.getKey(), BoneModuleType.FCS)) return true;
        }
        return false;
    }
}
