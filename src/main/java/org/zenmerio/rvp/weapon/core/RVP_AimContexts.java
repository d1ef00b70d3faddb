/*
 * Resolves origin and impact points from an aim context and finds where a weapon unit's optical
 * sight is looking. muzzle prefers the explicit origin over the aimed position. impactPoint hands
 * back the aimed position unchanged. opticalSightHit casts a ray from the camera along the unit's
 * orientation, blended between frames.
 */
package org.zenmerio.rvp.weapon.core;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.vehicle.util.VectorUtil;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;
import org.zenmerio.vehicle.vehicle.pojo.AimContext;

public final class RVP_AimContexts {
    private RVP_AimContexts() {
    }

    public static Vec3 muzzle(AimContext aim) {
        if (aim.from != null) {
            return aim.from;
        }
        // With no origin it falls back to the aimed position and then to a fixed Vec3 constant, so
        // the result is never null.
        return aim.position != null ? aim.position : Vec3.f_82478_;
    }

    @Nullable
    public static Vec3 impactPoint(AimContext aim) {
        return aim.position;
    }

    public static Vec3 opticalSightHit(WeaponUnit unit, Vec3 camera, float partialTick) {
        float pitch = Mth.m_14189_(partialTick, unit.xRotO, unit.getXRot());
        float yaw = Mth.m_14189_(partialTick, unit.yRotO, unit.getYRot());
        Vec3 direction = unit.worldVec(pitch, yaw).m_82541_();
        // The ray ends 1024 units out from the camera along the normalized direction, so a sight
        // hit is only sought within that distance.
        return VectorUtil.hitPosition(unit.getVehicle(), camera, camera.m_82549_(direction.m_82490_(1024.0D)));
    }
}
