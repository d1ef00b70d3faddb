/*
 * Builds a weapon's aim for a render frame. The weapon's rotation is set for a moment from its
 * previous and current angles by partialTick. The muzzle and aim point are then shifted by the gap
 * between the vehicle's render position and its tick position.
 */
package org.zenmerio.rvp.client.laser;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;
import org.zenmerio.vehicle.vehicle.pojo.AimContext;

public final class RVP_WeaponAimInterpolation {
    private RVP_WeaponAimInterpolation() {
    }

    /** 与 {@link WeaponUnit#aimContext()} 同源，但将武器转角插值到给定 partialTick。 */
    public static AimContext aimContext(WeaponUnit unit, AbstractVehicle vehicle, float partialTick) {
        // At partialTick 0, at 1, or outside that range, the weapon's own rotation is used as is.
        if (partialTick >= 1.0F || partialTick <= 0.0F) {
            return offsetForVehicleLerp(unit.aimContext(), vehicle, partialTick);
        }
        float savedX = unit.getXRot();
        float savedY = unit.getYRot();
        try {
            unit.setXRot(Mth.m_14189_(partialTick, unit.xRotO, unit.getXRot()));
            unit.setYRot(Mth.m_14189_(partialTick, unit.yRotO, unit.getYRot()));
            unit.updateRot();
            return offsetForVehicleLerp(unit.aimContext(), vehicle, partialTick);
        } finally {
            unit.setXRot(savedX);
            unit.setYRot(savedY);
            unit.updateRot();
        }
    }

    /** 枪口/瞄准点跟随车辆客户端插值。 */
    private static AimContext offsetForVehicleLerp(AimContext aim, AbstractVehicle vehicle, float partialTick) {
        // No offset is applied at partialTick 1 or above, but partialTick 0 still gets the offset.
        if (partialTick >= 1.0F) {
            return aim;
        }
        Vec3 tickPos = vehicle.m_20182_();
        Vec3 renderPos = vehicle.m_20318_(partialTick);
        Vec3 delta = renderPos.m_82546_(tickPos);
        AimContext out = new AimContext();
        out.from = aim.from != null ? aim.from.m_82549_(delta) : null;
        if (aim.position != null) {
            out.position = aim.position.m_82549_(delta);
        }
        // The direction is copied, not shifted, because moving the vehicle shifts positions only.
        out.direction = new Vec2(aim.direction.f_82470_, aim.direction.f_82471_);
        return out;
    }
}
