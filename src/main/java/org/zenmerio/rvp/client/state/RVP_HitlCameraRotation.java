/*
 * Smooths camera yaw and pitch between server samples. Each accepted sample starts a fresh 50 ms
 * blend from the pose currently shown toward the new angles.
 */
package org.zenmerio.rvp.client.state;

/**
 * Interpolates camera yaw and pitch between successive server samples, which are expected
 * 50 ms apart; a sample older than 250 ms is stale.
 */
public final class RVP_HitlCameraRotation {
    private static final long INTERVAL_NANOS = 50_000_000L;
    private static final long STALE_NANOS = 250_000_000L;

    private long tick = Long.MIN_VALUE;
    private long receivedAt;
    private float fromYaw;
    private float fromPitch;
    private float toYaw;
    private float toPitch;

    public void clear() {
        this.tick = Long.MIN_VALUE;
    }

    public void accept(long serverTick, float yaw, float pitch, long now) {
        // Older or repeated ticks, and non-finite angles, are dropped.
        if (serverTick <= this.tick || !Float.isFinite(yaw) || !Float.isFinite(pitch)) return;
        // When the previous sample is stale, the blend starts at the new angles, so the camera
        // snaps instead of sweeping.
        float from = this.fresh(now) ? this.yaw(now) : yaw;
        float startPitch = this.fresh(now) ? this.pitch(now) : pitch;
        this.fromYaw = from;
        this.fromPitch = startPitch;
        // Shortest turn: from 170 to -170, wrap(-340)=20, so toYaw=190. Yaw is not folded back
        // into ±180.
        this.toYaw = from + wrap(yaw - from);
        this.toPitch = pitch;
        this.tick = serverTick;
        this.receivedAt = now;
    }

    public boolean fresh(long now) {
        return this.tick != Long.MIN_VALUE && now >= this.receivedAt
                && now - this.receivedAt < STALE_NANOS;
    }

    public float yaw(long now) {
        return this.fromYaw + (this.toYaw - this.fromYaw) * this.alpha(now);
    }

    public float pitch(long now) {
        return this.fromPitch + (this.toPitch - this.fromPitch) * this.alpha(now);
    }

    private float alpha(long now) {
        // Clamped to 0..1, so the pose holds at the target after 50 ms.
        return (float) Math.max(0.0, Math.min(1.0,
                (now - this.receivedAt) / (double) INTERVAL_NANOS));
    }

    private static float wrap(float yaw) {
        yaw %= 360.0F;
        if (yaw >= 180.0F) return yaw - 360.0F;
        return yaw < -180.0F ? yaw + 360.0F : yaw;
    }
}
