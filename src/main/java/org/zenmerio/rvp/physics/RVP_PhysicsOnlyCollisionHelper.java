/*
 * Finds where a segment first meets a vehicle. When RVP_NamedVehicleObbs yields named boxes for
 * the vehicle, its raycast picks the hit; otherwise every plain hit box is clipped, and the
 * nearest point by squared distance from the segment start wins. closestNonPhysicsOnlyHitPosition
 * keeps only the point.
 */
package org.zenmerio.rvp.physics;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.rvp.util.RVP_NamedVehicleObbs;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.vehicle.structure.OBB;

/**
 * Rays against a vehicle's hit boxes, leaving out the physics-only bones (collision hulls such as
 * wheels that shells and sight lines pass).
 */
public final class RVP_PhysicsOnlyCollisionHelper {
    private RVP_PhysicsOnlyCollisionHelper() {
    }

    /**
     * The box hit, where, and the squared distance from the ray's start.
     */
    public record ObbHit(OBB obb, Vec3 point, double distanceSquared) {
    }

    /**
     * The nearest hit of the segment on a named, non-physics-only box; without named boxes, on
     * the vehicle's plain hit boxes. Null on a miss.
     */
    @Nullable
    public static ObbHit closestNonPhysicsOnlyHit(AbstractVehicle vehicle, Vec3 from, Vec3 to) {
        var boxes = RVP_NamedVehicleObbs.collect(vehicle);
        // Named boxes, when any exist, decide alone; the plain boxes are then never tested.
        if (!boxes.isEmpty()) {
            RVP_NamedVehicleObbs.Hit hit = RVP_NamedVehicleObbs.raycast(boxes, from, to);
            return hit == null ? null : new ObbHit(hit.box().obb(), hit.point(), hit.distanceSquared());
        }
        ObbHit best = null;
        for (OBB obb : vehicle.getOBBs()) {
            var clip = obb.clip(from.m_252839_(), to.m_252839_());
            if (clip.isPresent()) {
                Vec3 point = new Vec3(clip.get());
                // Squared distance skips a square root and still orders hits correctly: a hit 3
                // blocks away (9) beats one 4 blocks away (16).
                double distance = point.m_82557_(from);
                // The strict comparison keeps the first box found when two hits tie.
                if (best == null || distance < best.distanceSquared()) {
                    best = new ObbHit(obb, point, distance);
                }
            }
        }
        return best;
    }

    @Nullable
    public static Vec3 closestNonPhysicsOnlyHitPosition(AbstractVehicle vehicle, Vec3 from, Vec3 to) {
        ObbHit hit = closestNonPhysicsOnlyHit(vehicle, from, to);
        return hit == null ? null : hit.point();
    }
}
