/*
 * Turns a moving round's heading by a random amount on each call while keeping its speed, and
 * clears its target so guidance does not pull it back.
 */
package org.zenmerio.rvp.dircm;

import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.zenmerio.rvp.entity.projectile.RVP_BaseBullet;

/**
 * A seeker jammed by DIRCM loses its target and wanders: each tick its heading is nudged by a
 * small random turn, keeping its speed.
 */
public final class RVP_JamDeflectionHelper {
    /**
     * Largest sideways share of the speed added in one tick (about 4 degrees of turn).
     */
    public static final double MAX_DEFLECTION = 0.07D;

    private RVP_JamDeflectionHelper() {
    }

    public static void applyDeflection(RVP_BaseBullet projectile) {
        Vec3 velocity = projectile.m_20184_();
        double speed = velocity.m_82553_();
        // A round at rest or nearly so has no heading to turn and is left untouched, including its
        // target.
        if (speed <= 1.0E-6D) {
            return;
        }
        projectile.setTargetEntity(null);
        RandomSource random = projectile.m_9236_().f_46441_;
        // Each axis is uniform in [-1, 1) and is scaled by MAX_DEFLECTION times the speed.
        // Example: at speed 2 each component is at most 0.14, and the sum is then normalised back
        // to length 2.
        Vec3 nudge = new Vec3(random.m_188500_() * 2.0D - 1.0D, random.m_188500_() * 2.0D - 1.0D, random.m_188500_() * 2.0D - 1.0D)
                .m_82490_(MAX_DEFLECTION * speed);
        Vec3 turned = velocity.m_82549_(nudge);
        // The velocity is left as it is rather than normalising a vector of almost zero length.
        if (turned.m_82556_() > 1.0E-12D) {
            projectile.m_20256_(turned.m_82541_().m_82490_(speed));
        }
    }
}
