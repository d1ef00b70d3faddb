/*
 * Handles types that steer without a seeker. NONE always fails, while IOG homes on a stored point
 * and fails when neither stored point exists.
 */
package org.zenmerio.rvp.guidance.runtime;

import net.minecraft.world.phys.Vec3;

import org.zenmerio.rvp.guidance.RVP_EnumGuidanceType;
import org.zenmerio.rvp.guidance.RVP_GuidanceIntent;
import org.zenmerio.rvp.guidance.RVP_GuidanceRuntimeContext;
import org.zenmerio.rvp.guidance.RVP_RuntimeGuidanceSource;

/**
 * NONE never steers. IOG (inertial) flies to the point set at launch: the guidance target point,
 * else the last guidance point.
 */
public record RVP_RuntimeInertialGuidanceSource(RVP_EnumGuidanceType type) implements RVP_RuntimeGuidanceSource {
    @Override
    public RVP_GuidanceIntent evaluate(RVP_GuidanceRuntimeContext context) {
        if (type == RVP_EnumGuidanceType.NONE) {
            return RVP_GuidanceIntent.failed(type);
        }
        // With both points null, the point factory returns a failed intent.
        Vec3 point = context.projectile().getTargetPos() != null
                ? context.projectile().getTargetPos() : context.projectile().getLastGuidancePos();
        return RVP_GuidanceIntent.point(point, false, 1.0D, type);
    }
}
