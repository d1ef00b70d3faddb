/*
 * Finds a muzzle direction for an unguided cannon round by simulating its flight tick by tick and
 * bisecting on elevation. heightAt steps the round until it passes the target's horizontal
 * distance, then interpolates its height there. solveCannonDirection searches elevations between
 * -85 and 45 degrees for the height that matches the target's. The search assumes that height
 * rises with elevation.
 */
package org.zenmerio.rvp.weapon.physics;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Aiming a gun round of the cannon model (each tick: move by the velocity, then multiply it by the
 * friction and take off the gravity), with the carrier's velocity added at the muzzle.
 */
public final class RVP_UnguidedBallisticMath {
    private static final int ITERATIONS = 40;

    private RVP_UnguidedBallisticMath() {
    }

    /**
     * The muzzle direction (unit) whose flat-fire round reaches the target offset, or null when no
     * elevation up to 45 degrees reaches it within the round's life.
     */
    @Nullable
    public static Vec3 solveCannonDirection(Vec3 target, Vec3 inherited, double speed, double friction, double gravity, int life) {
        double horizontal = Math.sqrt(target.f_82479_ * target.f_82479_ + target.f_82481_ * target.f_82481_);
        // The negated comparison also rejects a NaN speed. A target straight above or below has no
        // horizontal heading to aim along.
        if (!(speed > 0.0D) || life <= 0 || horizontal <= 1.0E-6D) {
            return null;
        }
        Vec3 flat = new Vec3(target.f_82479_ / horizontal, 0.0D, target.f_82481_ / horizontal);
        double low = Math.toRadians(-85.0D);
        double high = Math.toRadians(45.0D);
        // If even the top elevation falls short of the target height, no lower elevation can reach
        // it, so the search gives up.
        if (heightAt(flat, high, horizontal, inherited, speed, friction, gravity, life) < target.f_82480_) {
            return null;
        }
        // 40 halvings shrink the 130-degree bracket to about 1.2E-10 degrees.
        for (int i = 0; i < ITERATIONS; i++) {
            double mid = (low + high) * 0.5D;
            if (heightAt(flat, mid, horizontal, inherited, speed, friction, gravity, life) < target.f_82480_) {
                low = mid;
            } else {
                high = mid;
            }
        }
        double pitch = (low + high) * 0.5D;
        return flat.m_82490_(Math.cos(pitch)).m_82520_(0.0D, Math.sin(pitch), 0.0D).m_82541_();
    }

    /**
     * Height of the round when it has flown the horizontal distance along the flat direction;
     * negative infinity when it never gets there.
     */
    static double heightAt(Vec3 flat, double elevation, double distance, Vec3 inherited, double speed, double friction, double gravity, int life) {
        Vec3 velocity = flat.m_82490_(Math.cos(elevation) * speed).m_82520_(0.0D, Math.sin(elevation) * speed, 0.0D).m_82549_(inherited);
        Vec3 position = Vec3.f_82478_;
        for (int tick = 0; tick < life; tick++) {
            Vec3 next = position.m_82549_(velocity);
            double before = position.f_82479_ * flat.f_82479_ + position.f_82481_ * flat.f_82481_;
            double after = next.f_82479_ * flat.f_82479_ + next.f_82481_ * flat.f_82481_;
            // after > before requires forward progress in that tick. The linear interpolation
            // between the two tick positions gives the height at exactly distance: before 9, after
            // 12 and distance 10 give t of one third.
            if (after >= distance && after > before) {
                double t = (distance - before) / (after - before);
                return position.f_82480_ + (next.f_82480_ - position.f_82480_) * t;
            }
            position = next;
            velocity = velocity.m_82490_(friction).m_82520_(0.0D, -gravity, 0.0D);
        }
        return Double.NEGATIVE_INFINITY;
    }
}
