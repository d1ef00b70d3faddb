package org.zenmerio.rvp.hitl;

import java.util.Objects;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.rvp.util.RVP_NamedVehicleObbs;

/**
 * Lock feedback state: status, locked entity, point and OBB key, plus the no-redesignate countdown.
 */
public record RVP_HitlLockSnapshot(
    Status status,
    int entityId,
    @Nullable Vec3 point,
    @Nullable RVP_NamedVehicleObbs.Key obb,
    int noRedesignateTicks
) {
    /** Lock feedback states. */
    public enum Status { NONE, ENTITY, POINT, SMOKE, OCCLUDED, SPEED, DIRCM }
    /**
     * Shared no-lock value; entity id -1 marks that no entity is locked.
     */
    public static final RVP_HitlLockSnapshot EMPTY = new RVP_HitlLockSnapshot(Status.NONE, -1, null, null, 0);

    /** Compares status, target and OBB, and only whether a point or countdown is present. */
    public boolean sameIdentity(RVP_HitlLockSnapshot other){
        // Point coordinates and exact countdown are ignored, so a moving point or ticking
        // countdown keeps the same identity.
        return other != null
            && status == other.status
            && entityId == other.entityId
            && Objects.equals(obb, other.obb)
            && point == null == (other.point == null)
            && noRedesignateTicks == 0 == (other.noRedesignateTicks == 0);
    }

    /** Returns the locked point, if any. */
    @Nullable public Vec3 point(){ return point; }
    /** Returns the locked OBB key, if the lock targets a named module. */
    @Nullable public RVP_NamedVehicleObbs.Key obb(){ return obb; }
}
