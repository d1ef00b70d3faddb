/*
 * Moves a cursor offset smoothly toward a target set by yaw and pitch angles, using a critically
 * damped spring. Call `update` once per frame with the angles and the frame time, read the result
 * with `x` and `y`, and call `reset` to return to the origin at rest.
 */
package org.zenmerio.rvp.client.gui;

public final class RVP_HitlCursorMotion {
    private static final double INPUT_RANGE_DEGREES = 12.0D;
    private static final double MAX_OFFSET = 150.0D;
    private static final double OMEGA = 14.0D;

    private double x;
    private double y;
    private double vx;
    private double vy;

    public double x() { return x; }
    public double y() { return y; }

    public void reset() {
        x = 0.0D; y = 0.0D; vx = 0.0D; vy = 0.0D;
    }

    public void update(double yawDegrees, double pitchDegrees, double deltaSeconds) {
        // Zero, negative or non-finite time steps leave the state unchanged.
        if (!Double.isFinite(deltaSeconds) || deltaSeconds <= 0.0D) return;
        double targetX = target(yawDegrees);
        double targetY = target(pitchDegrees);
        // Exact step of a critically damped spring towards the target.
        double decay = Math.exp(-OMEGA * deltaSeconds);
        double cx = vx + OMEGA * (x - targetX);
        double cy = vy + OMEGA * (y - targetY);
        x = targetX + (x - targetX + cx * deltaSeconds) * decay;
        y = targetY + (y - targetY + cy * deltaSeconds) * decay;
        vx = (vx - OMEGA * cx * deltaSeconds) * decay;
        vy = (vy - OMEGA * cy * deltaSeconds) * decay;
    }

    private static double target(double degrees) {
        if (!Double.isFinite(degrees)) return 0.0D;
        // Six degrees maps to 0.5 × 150 = 75. Angles beyond ±12° clamp to ±150, and non-finite
        // angles give 0.
        return Math.max(-1.0D, Math.min(1.0D, degrees / INPUT_RANGE_DEGREES)) * MAX_OFFSET;
    }
}
