package org.zenmerio.rvp.client.state;

/**
 * Accumulates mouse steering input, clamped to ±45, with a continuous return towards zero.
 *
 * <p>The decay is computed from elapsed time, so the return curve does not change with the
 * rate at which input events arrive.
 */
public final class RVP_HitlSteeringInput {
    /**
     * Decays to 0.6 every 50 ms. After 100 ms the factor is 0.36.
     */
    private static final double DECAY_RATE = -Math.log(0.6) / 0.05;
    /**
     * For example, a mouse delta of 100 adds 15 degrees, and the total is clamped at 45.
     */
    private static final double SENSITIVITY = 0.15;

    private float yaw;
    private float pitch;
    private long lastNanos;
    private boolean initialized;

    public float yaw() {
        return this.yaw;
    }

    public float pitch() {
        return this.pitch;
    }

    public void reset() {
        this.yaw = this.pitch = 0.0F;
        this.initialized = false;
    }

    public void advance(long now) {
        // The first call after reset() only records the time, so time spent idle before it causes
        // no decay. A non-increasing time skips the decay.
        if (this.initialized && now > this.lastNanos) {
            float factor = (float) Math.exp(-DECAY_RATE * ((now - this.lastNanos) / 1_000_000_000.0));
            this.yaw *= factor;
            this.pitch *= factor;
        }
        this.lastNanos = now;
        this.initialized = true;
    }

    public void add(double dx, double dy, long now) {
        this.advance(now);
        // Non-finite deltas still advance time and decay, but add nothing.
        if (Double.isFinite(dx) && Double.isFinite(dy)) {
            this.yaw = (float) Math.max(-45.0, Math.min(45.0,
                    this.yaw + dx * SENSITIVITY));
            this.pitch = (float) Math.max(-45.0, Math.min(45.0,
                    this.pitch + dy * SENSITIVITY));
        }
    }
}
