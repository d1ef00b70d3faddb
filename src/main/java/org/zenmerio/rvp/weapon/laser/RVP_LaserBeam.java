/*
 * Immutable result of one laser cast; the raycast builds it with the cast start as muzzle and with
 * the drawn end and impactPoint set to the same point. Renderers check isDrawable before drawing
 * and take the beam's orientation from beamDirection.
 */
package org.zenmerio.rvp.weapon.laser;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.rvp.util.RVP_NamedVehicleObbs;

/**
 * One laser beam: where it leaves the muzzle, the drawn segment, where it ends, what it hit (an
 * entity, with the named vehicle box when it is a vehicle, or a block) and whether smoke stopped
 * it.
 */
public record RVP_LaserBeam(
        Vec3 muzzle,
        Vec3 renderStart,
        Vec3 renderEnd,
        Vec3 impactPoint,
        boolean hitSomething,
        @Nullable Entity hitEntity,
        @Nullable RVP_NamedVehicleObbs.Hit vehicleHit,
        boolean smokeBlocked,
        @Nullable BlockPos hitBlock
) {
    /**
     * Drawable when both ends are finite and apart.
     */
    public boolean isDrawable() {
        // The 1.0E-8 threshold on the m_82557_ value rejects ends that coincide or nearly so. A
        // null end fails finite first, so m_82557_ is never called on it.
        return finite(renderStart) && finite(renderEnd) && renderStart.m_82557_(renderEnd) > 1.0E-8D;
    }

    /**
     * Unit direction from start to end; +z for a beam without length.
     */
    public Vec3 beamDirection() {
        Vec3 direction = renderEnd.m_82546_(renderStart);
        // The fixed +z fallback gives callers a usable direction when the start and end coincide.
        return direction.m_82556_() > 1.0E-12D ? direction.m_82541_() : new Vec3(0.0D, 0.0D, 1.0D);
    }

    private static boolean finite(Vec3 v) {
        return v != null && Double.isFinite(v.f_82479_) && Double.isFinite(v.f_82480_) && Double.isFinite(v.f_82481_);
    }
}
