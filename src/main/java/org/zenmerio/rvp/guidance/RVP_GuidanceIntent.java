/*
 * Packages one guidance source's request for a tick as an immutable record that
 * RVP_GuidanceRuntimeMath.applyIntent consumes. The factories are the intended constructors: each
 * turns a null point or entity into a failed intent that keeps its guidance type, so sources can
 * pass through whatever they resolved without a separate null check.
 */
package org.zenmerio.rvp.guidance;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * What a guidance source asks for this tick: a point to fly to, the entity it belongs to (or
 * null), whether the point is steered at directly (command/beam guidance) rather than homed on,
 * and the scale on the weapon's turning factor (1 leaves it as configured).
 */
public record RVP_GuidanceIntent(
        boolean success,
        @Nullable Vec3 point,
        @Nullable Entity entity,
        boolean direct,
        double turningScale,
        RVP_EnumGuidanceType type
) {
    /**
     * A failed intent has no point and a zero turning scale; applyIntent returns false on it
     * before reading either.
     */
    public static RVP_GuidanceIntent failed(RVP_EnumGuidanceType type) {
        return new RVP_GuidanceIntent(false, null, null, false, 0.0D, type);
    }

    /**
     * The entity is left null, so applyIntent flies a direct line or pursuit at the point, never
     * proportional navigation.
     */
    public static RVP_GuidanceIntent point(Vec3 point, boolean direct, double turningScale, RVP_EnumGuidanceType type) {
        return point == null ? failed(type) : new RVP_GuidanceIntent(true, point, null, direct, turningScale, type);
    }

    /**
     * The point is the entity's box centre; a null entity fails.
     */
    public static RVP_GuidanceIntent entity(Entity entity, boolean direct, double turningScale, RVP_EnumGuidanceType type) {
        return entity == null
                ? failed(type)
                : new RVP_GuidanceIntent(true, entity.m_20191_().m_82399_(), entity, direct, turningScale, type);
    }
}
