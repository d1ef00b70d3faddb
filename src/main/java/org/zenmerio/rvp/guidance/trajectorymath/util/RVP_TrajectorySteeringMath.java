/*
 * Turns a current vector toward a desired direction by linearly blending the two unit vectors,
 * then rescales the blend to the given speed.
 */
package org.zenmerio.rvp.guidance.trajectorymath.util;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Small deterministic vector steering helpers.
 */
public final class RVP_TrajectorySteeringMath {
    private RVP_TrajectorySteeringMath() {
    }

    public static Vec3 applyTurningFactor(final Vec3 current, final Vec3 desiredDirection, final double speed, final float turningFactor) {
        if (desiredDirection == null || desiredDirection.m_82556_() <= 1.0e-8D) {
            return current;
        }
        // Out-of-range factors are clamped, so 0 keeps the current heading and 1 snaps to the
        // desired one.
        final float factor = Mth.m_14036_(turningFactor, 0.0F, 1.0F);
        if (current == null || current.m_82556_() <= 1.0e-8D) {
            return desiredDirection.m_82541_().m_82490_(speed);
        }
        final Vec3 blended = current.m_82541_().m_82490_(1.0D - factor)
                .m_82549_(desiredDirection.m_82541_().m_82490_(factor));
        // Opposite directions blended at 0.5 cancel out, so the code keeps the current heading.
        if (blended.m_82556_() <= 1.0e-8D) {
            return current.m_82541_().m_82490_(speed);
        }
        return blended.m_82541_().m_82490_(speed);
    }
}
