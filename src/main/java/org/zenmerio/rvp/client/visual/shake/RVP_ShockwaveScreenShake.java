/*
 * Fires at most one screen shake per instance, the first time the caller reports the shockwave
 * front at or past the camera. The shared scheduler caps the combined shake at 2 degrees per axis
 * and scales it by the configured explosion intensity. The instance itself is the pulse key.
 */
package org.zenmerio.rvp.client.visual.shake;

import org.zenmerio.rvp.config.RVP_ClientConfig;

/**
 * 冲击波抵达效果触发的屏幕震动
 */
public final class RVP_ShockwaveScreenShake {
    static final RVP_ScreenShakeParameters PARAMETERS = new RVP_ScreenShakeParameters(
            12,
            0.9f,
            0.7f,
            0.5f,
            2.17,
            2.63,
            1.91
    );

    private static final RVP_ScreenShakeScheduler SHAKES = new RVP_ScreenShakeScheduler(
            2f,
            RVP_ClientConfig::getExplosionShakeIntensity
    );

    private final long seed;
    private final RVP_ScreenShakeScheduler scheduler;
    /**
     * This is set before scheduling, so even a refused schedule is never retried by this instance.
     */
    private boolean arrived;

    public RVP_ShockwaveScreenShake(long seed) {
        this(seed, SHAKES);
    }

    RVP_ShockwaveScreenShake(long seed, RVP_ScreenShakeScheduler scheduler) {
        this.seed = seed;
        this.scheduler = scheduler;
    }

    /** 按球体前沿第一次真正覆盖相机位置时的距离、半径和射程触发一次震动 */
    public boolean update(double now, double distance, double radius, double maximumRadius) {
        if (arrived || !Double.isFinite(now) || !Double.isFinite(distance)
                || distance < 0.0 || !Double.isFinite(radius) || radius < 0.0
                || !Double.isFinite(maximumRadius) || maximumRadius <= 0.0
                || distance > radius || distance > maximumRadius) {
            return false;
        }
        arrived = true;
        // Passing now as both times starts the pulse at arrival. Using maximumRadius as the range
        // makes the shake weaker the farther the camera is from the centre.
        return scheduler.schedule(this, now, now, seed, distance, maximumRadius, PARAMETERS);
    }
}
