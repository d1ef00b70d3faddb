/*
 * Simulates a two-axis optical sight that turns its pitch and yaw toward a requested direction
 * under angle, speed and acceleration limits, splitting each update into STEPS substeps. `reset`
 * or `restore` must run before `advance`, which otherwise throws. Each substep of `advance`
 * interpolates the mount rotation, expresses the requested direction in mount-local space and
 * calls `move`. `move` picks a reachable goal, bisects for the furthest step within velocity caps,
 * and brakes when that step would exceed the acceleration limit. Current angles and velocities
 * carry over between calls, while the three path arrays are rewritten each time so callers can
 * interpolate by a partial fraction.
 */
package org.zenmerio.rvp.vehicle;

import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;

public final class RVP_OpticalSightMotion {
    /**
     * Substeps per `advance`; the literal 32.0D used as a rate factor below equals this value, so
     * a per-substep change times 32 is a rate per whole update.
     */
    public static final int STEPS = 32;
    private static final double EPSILON = 1.0E-7;
    private static final double POLE_EPSILON = 1.0E-8;

    /**
     * Each path holds STEPS+1 samples: index 0 is the state at the start of the update, index
     * STEPS the state at its end.
     */
    private final double[] pitchPath = new double[STEPS + 1];
    private final double[] yawPath = new double[STEPS + 1];
    private final Quaterniond[] viewPath = new Quaterniond[STEPS + 1];
    private double pitch;
    private double yaw;
    /**
     * Velocities are angle change per whole update, i.e. the last substep delta times 32.
     */
    private double pitchVelocity;
    private double yawVelocity;
    private Phase phase = Phase.IDLE;
    private boolean initialized;

    public enum Phase { IDLE, TRACKING, REORIENTING, LIMITED, FROZEN }

    public record Limits(double minPitch, double maxPitch, double minYaw, double maxYaw,
                         double pitchSpeed, double yawSpeed, double accelerationSeconds) {
        public boolean continuousYaw() {
            return minYaw < -1.0E20 && maxYaw > 1.0E20;
        }
    }

    public record Input(Quaterniond baseBefore, Quaterniond baseAfter, Vec3 direction, Limits limits,
                        boolean stabilized, boolean powered) {}

    public record Snapshot(double pitchVelocity, double yawVelocity, Phase phase,
                           double[] pitches, double[] yaws, double[] views) {
        /**
         * Copies the arrays so that a snapshot is not changed by later writes to the live paths.
         */
        public Snapshot { pitches = pitches.clone(); yaws = yaws.clone(); views = views.clone(); }
    }

    /**
     * Fills every sample with the same pose and clears velocity, so the next `advance` starts from
     * rest.
     */
    public void reset(double pitch, double yaw, Quaterniondc view) {
        this.pitch = pitch;
        this.yaw = yaw;
        pitchVelocity = 0.0D;
        yawVelocity = 0.0D;
        phase = Phase.IDLE;
        initialized = true;
        for (int i = 0; i <= STEPS; i++) {
            pitchPath[i] = pitch;
            yawPath[i] = yaw;
            viewPath[i] = new Quaterniond(view);
        }
    }

    public void advance(Input input) {
        if (!initialized) throw new IllegalStateException("观瞄运动尚未初始化");
        Limits limits = input.limits;
        // Re-clamps carried velocities in case the speed limits shrank since the last call; a
        // negative speed counts as zero.
        pitchVelocity = clamp(pitchVelocity, -Math.max(0.0D, limits.pitchSpeed), Math.max(0.0D, limits.pitchSpeed));
        yawVelocity = clamp(yawVelocity, -Math.max(0.0D, limits.yawSpeed), Math.max(0.0D, limits.yawSpeed));
        // The view continues from the last sample of the previous update, so consecutive paths
        // join without a jump.
        Quaterniond view = new Quaterniond(viewPath[STEPS]);
        pitchPath[0] = pitch;
        yawPath[0] = yaw;
        viewPath[0] = new Quaterniond(view);
        // Reset each update; after the loop it holds whatever the last substep left. LIMITED
        // persists through later substeps, because `move` only overwrites it with REORIENTING, and
        // a finished substep leaves the phase unchanged.
        phase = Phase.IDLE;

        // When not stabilized, the target is fixed in the end-of-update mount frame and mapped
        // through each interpolated base, so it turns with the mount and equals `direction` at t =
        // 1.
        Vec3 localTarget = inverse(input.baseAfter, input.direction);
        Vec3 movingTarget = localTarget;
        for (int step = 1; step <= STEPS; step++) {
            double t = step / (double) STEPS;
            // t runs from 1/32 to 1, so substep 32 uses `baseAfter` exactly.
            Quaterniond base = new Quaterniond(input.baseBefore).slerp(input.baseAfter, t).normalize();
            Vec3 requested = input.stabilized ? input.direction : transform(base, movingTarget);
            Vec3 local = inverse(base, requested);
            // Without power, both axes hold their angles and lose all velocity for that substep.
            if (input.powered) move(local, limits); else { yawVelocity = 0.0D; pitchVelocity = 0.0D; phase = Phase.FROZEN; }
            // Sight orientation is the base rotated by -yaw about Y, then by pitch about X.
            Quaterniond actual = new Quaterniond(base).rotateY(Math.toRadians(-yaw)).rotateX(Math.toRadians(pitch));
            view = input.stabilized ? RVP_OpticalSightMath.followDirection(view, RVP_OpticalSightMath.direction(actual)) : actual;
            pitchPath[step] = pitch;
            yawPath[step] = yaw;
            viewPath[step] = new Quaterniond(view);
        }
    }

    private void move(Vec3 target, Limits limits) {
        Vec3 current = direction(pitch, yaw);
        // `goal` is null when neither angle branch fits the limits; the fallback clamps the angles
        // from `localAngles` into range and marks the phase LIMITED.
        double[] goal = reachable(target, pitch, yaw, limits);
        if (goal == null) {
            Vec2 raw = RVP_OpticalSightMath.localAngles(target, (float) pitch, (float) yaw,
                    (float) limits.minPitch, (float) limits.maxPitch, (float) limits.minYaw, (float) limits.maxYaw);
            goal = new double[] { clamp(raw.f_82470_, limits.minPitch, limits.maxPitch), clamp(raw.f_82471_, limits.minYaw, limits.maxYaw) };
            phase = Phase.LIMITED;
        }
        // A locked axis keeps its angle as its goal (the path there linear), not holding back the other
        if (limits.pitchSpeed <= 0.0D) goal[0] = pitch;
        if (limits.yawSpeed <= 0.0D) goal[1] = yaw;

        // Looking straight up or down: turn the yaw first before leaving the pole
        if (Math.hypot(current.f_82479_, current.f_82481_) < POLE_EPSILON && current.m_82557_(target.m_82541_()) > 1.0E-16D && Math.abs(goal[1] - yaw) > EPSILON) {
            joint(pitch, goal[1], limits);
            phase = Phase.REORIENTING;
            return;
        }
        // Goal reached within EPSILON: velocities are zeroed and the phase is left as it was.
        if (Math.abs(goal[0] - pitch) + Math.abs(goal[1] - yaw) < EPSILON) {
            yawVelocity = 0.0D;
            pitchVelocity = 0.0D;
            return;
        }
        if (phase != Phase.LIMITED) phase = Phase.TRACKING;

        // The great-circle path is used only when both axes can move and all 8 samples checked by
        // `arcReachable` map to allowed angles. Otherwise the angles are interpolated linearly.
        boolean arc = limits.pitchSpeed > 0.0D && limits.yawSpeed > 0.0D && arcReachable(current, target, limits);
        double lo = 0.0D;
        double hi = 1.0D;
        double capPitch = velocityCap(pitchVelocity, goal[0] - pitch, limits.pitchSpeed, limits.accelerationSeconds);
        double capYaw = velocityCap(yawVelocity, goal[1] - yaw, limits.yawSpeed, limits.accelerationSeconds);
        double[] next = { pitch, yaw };
        // Bisect for the furthest progress along the path that stays within the velocity caps
        for (int i = 0; i < 32; i++) {
            double progress = (lo + hi) * 0.5D;
            double[] candidate = arc
                    ? angles(arc(current, target, progress), pitch, yaw, limits)
                    : new double[] { pitch + (goal[0] - pitch) * progress, yaw + (goal[1] - yaw) * progress };
            if (candidate != null && Math.abs(candidate[0] - pitch) * 32.0D <= capPitch + EPSILON
                    && Math.abs(candidate[1] - yaw) * 32.0D <= capYaw + EPSILON) { lo = progress; next = candidate; }
            else hi = progress;
        }

        double vp = (next[0] - pitch) * 32.0D;
        double vy = (next[1] - yaw) * 32.0D;
        double ap = acceleration(limits.pitchSpeed, limits.accelerationSeconds) / 32.0D;
        double ay = acceleration(limits.yawSpeed, limits.accelerationSeconds) / 32.0D;
        // If the chosen step needs a velocity change larger than one substep of acceleration, the
        // sight decelerates instead. For example, speed 40 with 0.5 s gives an acceleration of 4,
        // so each substep may change velocity by at most 0.125 (plus 1e-5 tolerance).
        if (Math.abs(vp - pitchVelocity) > ap + 1.0E-5D || Math.abs(vy - yawVelocity) > ay + 1.0E-5D) {
            brake(limits);
            return;
        }
        // Locked axes never move; moving axes are clamped into range.
        pitch = limits.pitchSpeed <= 0.0D ? pitch : clamp(next[0], limits.minPitch, limits.maxPitch);
        yaw = limits.yawSpeed <= 0.0D ? yaw : clamp(next[1], limits.minYaw, limits.maxYaw);
        pitchVelocity = vp;
        yawVelocity = vy;
    }

    /**
     * Drives each axis independently toward its target with `signedCap`, ignoring the arc and the
     * other axis.
     */
    private void joint(double targetPitch, double targetYaw, Limits limits) {
        double vp = signedCap(targetPitch - pitch, pitchVelocity, limits.pitchSpeed, limits.accelerationSeconds);
        double vy = signedCap(targetYaw - yaw, yawVelocity, limits.yawSpeed, limits.accelerationSeconds);
        pitch = limits.pitchSpeed <= 0.0D ? pitch : clamp(pitch + vp / 32.0D, limits.minPitch, limits.maxPitch);
        yaw = limits.yawSpeed <= 0.0D ? yaw : clamp(yaw + vy / 32.0D, limits.minYaw, limits.maxYaw);
        pitchVelocity = vp;
        yawVelocity = vy;
    }

    /**
     * Both velocities step toward zero by one substep of acceleration and the angles coast by the
     * result; an axis that hits a limit stops dead.
     */
    private void brake(Limits limits) {
        pitchVelocity = approach(pitchVelocity, 0.0D, acceleration(limits.pitchSpeed, limits.accelerationSeconds) / 32.0D);
        yawVelocity = approach(yawVelocity, 0.0D, acceleration(limits.yawSpeed, limits.accelerationSeconds) / 32.0D);
        double p = pitch + pitchVelocity / 32.0D;
        double y = yaw + yawVelocity / 32.0D;
        pitch = clamp(p, limits.minPitch, limits.maxPitch);
        yaw = clamp(y, limits.minYaw, limits.maxYaw);
        if (pitch != p) pitchVelocity = 0.0D;
        if (yaw != y) yawVelocity = 0.0D;
    }

    /**
     * Converts a direction to (pitch, yaw) in the same convention as `direction`. The second
     * branch (180-p, y+180) names the same direction; for example, (30, 10) and (150, 190) match.
     * Each branch is wrapped near the reference and into range, and the pair nearest the reference
     * in squared degrees wins. The result is null when neither branch fits.
     */
    private static double[] reachable(Vec3 target, double referencePitch, double referenceYaw, Limits limits) {
        double horizontal = Math.hypot(target.f_82479_, target.f_82481_);
        double p = Math.toDegrees(Math.atan2(-target.f_82480_, horizontal));
        // At the pole the yaw is undefined, so the reference yaw is kept.
        double y = horizontal < POLE_EPSILON ? referenceYaw : Math.toDegrees(Math.atan2(-target.f_82479_, target.f_82481_));
        double[] best = null;
        double score = Double.POSITIVE_INFINITY;
        for (int branch = 0; branch < 2; branch++) {
            double cp = periodInRange(branch == 0 ? p : 180.0D - p, referencePitch, limits.minPitch, limits.maxPitch);
            double cy = periodInRange(y + branch * 180.0D, referenceYaw, limits.minYaw, limits.maxYaw);
            if (!Double.isFinite(cp) || !Double.isFinite(cy)) continue;
            double value = square(cp - referencePitch) + square(cy - referenceYaw);
            if (value < score) {
                score = value;
                best = new double[] { cp, cy };
            }
        }
        return best;
    }

    private static double[] angles(Vec3 direction, double p, double y, Limits limits) {
        double[] result = reachable(direction, p, y, limits);
        // Rejects any solution that jumps more than 90 degrees on either axis from (p, y), which
        // stops the path from flipping branches mid-motion.
        return result != null && Math.abs(result[0] - p) <= 90.0D && Math.abs(result[1] - y) <= 90.0D ? result : null;
    }

    /**
     * Walks 8 samples along the arc, chaining each result as the reference for the next, so wrap
     * and branch choices stay continuous.
     */
    private boolean arcReachable(Vec3 from, Vec3 to, Limits limits) {
        double p = pitch;
        double y = yaw;
        for (int i = 1; i <= 8; i++) {
            double[] next = angles(arc(from, to, i / 8.0D), p, y, limits);
            if (next == null) return false;
            p = next[0];
            y = next[1];
        }
        return true;
    }

    /**
     * Spherical interpolation between the two directions after normalizing them; amount 0 gives
     * `from` and 1 gives `to`.
     */
    private static Vec3 arc(Vec3 from, Vec3 to, double amount) {
        Vec3 a = from.m_82541_();
        Vec3 b = to.m_82541_();
        double dot = clamp(a.m_82526_(b), -1.0D, 1.0D);
        // Nearly parallel: a normalized linear blend, because sin(theta) would be close to zero.
        if (dot > 0.999999999D) return a.m_82490_(1.0D - amount).m_82549_(b.m_82490_(amount)).m_82541_();
        // Nearly opposite: rotates half a turn about an axis perpendicular to `a`. That axis comes
        // from the cross product with +Y, or with +X when `a` is within about 25 degrees of
        // vertical.
        if (dot < -0.999999999D) {
            Vec3 axis = Math.abs(a.f_82480_) < 0.9D ? a.m_82537_(new Vec3(0.0D, 1.0D, 0.0D)).m_82541_()
                    : a.m_82537_(new Vec3(1.0D, 0.0D, 0.0D)).m_82541_();
            return a.m_82490_(Math.cos(Math.PI * amount)).m_82549_(axis.m_82490_(Math.sin(Math.PI * amount)));
        }
        double theta = Math.acos(dot);
        double sin = Math.sin(theta);
        return a.m_82490_(Math.sin((1.0D - amount) * theta) / sin).m_82549_(b.m_82490_(Math.sin(amount * theta) / sin));
    }

    /**
     * Shifts the angle by whole turns to the value nearest the reference, then into [min, max].
     * Example: angle 350 with reference 0 gives -10. The result is NaN when no equivalent lies in
     * the range, within the EPSILON tolerance.
     */
    private static double periodInRange(double angle, double reference, double min, double max) {
        double result = angle + 360.0D * Math.rint((reference - angle) / 360.0D);
        if (result < min) result += 360.0D * Math.ceil((min - result) / 360.0D);
        if (result > max) result -= 360.0D * Math.ceil((result - max) / 360.0D);
        return result >= min - EPSILON && result <= max + EPSILON ? clamp(result, min, max) : Double.NaN;
    }

    /**
     * The lowest of three bounds: the speed, one substep of acceleration above the current rate,
     * and the highest rate from which the axis can still stop within `distance`. With acceleration
     * 4 the last bound is 0 at distance 0 and about 3.88 at distance 2.
     */
    private static double velocityCap(double velocity, double distance, double speed, double seconds) {
        double a = acceleration(speed, seconds);
        return Math.max(0.0D, Math.min(Math.min(Math.max(0.0D, speed), Math.abs(velocity) + a / 32.0D),
                Math.sqrt(a * a / 1024.0D + 2.0D * a * Math.abs(distance)) - a / 32.0D));
    }

    private static double signedCap(double distance, double velocity, double speed, double seconds) {
        // The rate is also limited to |distance| times 32 so that one substep cannot overshoot the
        // target.
        double desired = Math.copySign(Math.min(Math.abs(distance) * 32.0D,
                velocityCap(velocity, distance, speed, seconds)), distance);
        return approach(velocity, desired, acceleration(speed, seconds) / 32.0D);
    }

    private static double acceleration(double speed, double seconds) {
        // Full speed is reached after seconds × 20 updates, with the divisor floored at 0.01 so
        // that zero seconds does not divide by zero.
        return Math.max(0.0D, speed) / Math.max(0.01D, seconds * 20.0D);
    }

    /**
     * Positive pitch points down; yaw 0 faces +Z and yaw 90 faces -X.
     */
    public static Vec3 direction(double pitch, double yaw) {
        double p = Math.toRadians(pitch);
        double y = Math.toRadians(yaw);
        return new Vec3(-Math.sin(y) * Math.cos(p), -Math.sin(p), Math.cos(y) * Math.cos(p));
    }

    public static Vec3 transform(Quaterniondc q, Vec3 direction) {
        Vector3d v = new Quaterniond(q).transform(new Vector3d(direction.f_82479_, direction.f_82480_, direction.f_82481_));
        return new Vec3(v.x, v.y, v.z);
    }

    /**
     * The conjugate equals the inverse only for unit quaternions.
     */
    public static Vec3 inverse(Quaterniondc q, Vec3 direction) { return transform(new Quaterniond(q).conjugate(), direction); }

    public double pitch(double partial) { return sample(pitchPath, partial); }
    public double yaw(double partial) { return sample(yawPath, partial); }

    /**
     * Slerps between the two samples around partial × STEPS. A partial of 1 uses samples 31 and 32
     * with fraction 1 rather than reading past the array.
     */
    public Quaterniond view(double partial) {
        double time = clamp(partial, 0.0D, 1.0D) * STEPS;
        int i = Math.min(STEPS - 1, (int) time);
        return new Quaterniond(viewPath[i]).slerp(viewPath[i + 1], time - i).normalize();
    }

    public Phase phase() { return phase; }
    public boolean initialized() { return initialized; }

    public Snapshot snapshot() {
        // Each quaternion is flattened as x, y, z, w, four slots per sample.
        double[] views = new double[(STEPS + 1) * 4];
        for (int i = 0; i <= STEPS; i++) {
            Quaterniond q = viewPath[i];
            views[i * 4] = q.x;
            views[i * 4 + 1] = q.y;
            views[i * 4 + 2] = q.z;
            views[i * 4 + 3] = q.w;
        }
        return new Snapshot(pitchVelocity, yawVelocity, phase, pitchPath, yawPath, views);
    }

    public void restore(Snapshot snapshot) {
        System.arraycopy(snapshot.pitches, 0, pitchPath, 0, STEPS + 1);
        System.arraycopy(snapshot.yaws, 0, yawPath, 0, STEPS + 1);
        for (int i = 0; i <= STEPS; i++) {
            // Renormalizes the restored quaternions so that stored rounding does not skew later
            // slerps.
            viewPath[i] = new Quaterniond(snapshot.views[i * 4], snapshot.views[i * 4 + 1],
                    snapshot.views[i * 4 + 2], snapshot.views[i * 4 + 3]).normalize();
        }
        // The current angles are taken from the final path sample, which is why the snapshot has
        // no separate pitch or yaw.
        pitch = pitchPath[STEPS];
        yaw = yawPath[STEPS];
        pitchVelocity = snapshot.pitchVelocity;
        yawVelocity = snapshot.yawVelocity;
        phase = snapshot.phase;
        initialized = true;
    }

    /**
     * Linear interpolation between samples; partial 0.25 reads exactly sample 8.
     */
    private static double sample(double[] path, double partial) {
        double time = clamp(partial, 0.0D, 1.0D) * STEPS;
        int i = Math.min(STEPS - 1, (int) time);
        return path[i] + (path[i + 1] - path[i]) * (time - i);
    }
    private static double square(double value) { return value * value; }
    private static double clamp(double value, double min, double max) { return Math.max(min, Math.min(max, value)); }
    /**
     * Moves `value` toward `target` by at most `step` in either direction.
     */
    private static double approach(double value, double target, double step) { return value + clamp(target - value, -step, step); }
}
