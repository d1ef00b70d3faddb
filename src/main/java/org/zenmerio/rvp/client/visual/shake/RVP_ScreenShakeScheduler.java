/*
 * Keeps a set of timed shake pulses, keyed by objects the caller supplies, and turns them into one
 * bounded offset. schedule checks a request, weights it by distance, stores it only under a new
 * key, and then registers this scheduler with the executor. sample, called by the executor, purges
 * expired pulses, reads the intensity supplier and has the executor combine the rest. Expiry is
 * judged only against the time passed to schedule or sample.
 */
package org.zenmerio.rvp.client.visual.shake;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.DoubleSupplier;

import net.minecraft.util.Mth;

public final class RVP_ScreenShakeScheduler {
    /**
     * Holds at most one pulse per key. A key stays taken until its pulse expires or is cancelled
     * or cleared.
     */
    private final Map<Object, Pulse> pulses = new HashMap<>();
    private final DoubleSupplier intensity;
    private final float maxCombinedDegrees;

    public RVP_ScreenShakeScheduler(float maxCombinedDegrees, DoubleSupplier intensity) {
        if (!Float.isFinite(maxCombinedDegrees) || maxCombinedDegrees < 0f) {
            throw new IllegalArgumentException("震动叠加上限必须为有限非负角度");
        }
        this.maxCombinedDegrees = maxCombinedDegrees;
        this.intensity = Objects.requireNonNull(intensity, "震动强度来源不能为空");
    }

    public boolean schedule(
            Object key,
            double now,
            double startGameTime,
            long seed,
            double distance,
            double range,
            RVP_ScreenShakeParameters parameters
    ) {
        Objects.requireNonNull(key, "震动事件键不能为空");
        Objects.requireNonNull(parameters, "震动参数不能为空");
        if (!Double.isFinite(now) || !Double.isFinite(startGameTime)) {
            return false;
        }
        // Purging first frees keys whose pulse has already ended, so the same key can schedule
        // again.
        purgeExpired(now);
        float distanceFactor = resolveDistanceFactor(distance, range);
        // A pulse out of range, or one already over at now, is refused; a 12-tick pulse starting
        // at 100 is refused at now 112.
        if (distanceFactor <= 0f || now - startGameTime >= parameters.durationTicks()) {
            return false;
        }
        Pulse pulse = new Pulse(startGameTime, seed, distanceFactor, parameters);
        // For a duplicate key the existing pulse is kept and false is returned.
        if (pulses.putIfAbsent(key, pulse) != null) {
            return false;
        }
        RVP_ScreenShakeExecutor.activate(this);
        return true;
    }

    public void cancel(Object key) {
        pulses.remove(key);
    }

    public void clear() {
        pulses.clear();
    }

    public RVP_ScreenShakeExecutor.ShakeOffset sample(double now) {
        purgeExpired(now);
        // Intensity is read only while pulses exist. A NaN or infinite value becomes 0, and a
        // negative value is raised to 0.
        float scale = pulses.isEmpty() ? 0f : (float) intensity.getAsDouble();
        return RVP_ScreenShakeExecutor.execute(
                pulses.values(),
                now,
                Float.isFinite(scale) ? Math.max(0f, scale) : 0f,
                maxCombinedDegrees
        );
    }

    boolean isEmpty() {
        return pulses.isEmpty();
    }

    private void purgeExpired(double now) {
        pulses.values().removeIf(pulse -> now - pulse.startGameTime() >= pulse.parameters().durationTicks());
    }

    /**
     * Strength falls linearly from 1 at distance 0 to 0 at range; distance 3 with range 12 gives
     * 0.75. A non-finite distance counts as 0, giving full strength, while a bad range gives 0.
     */
    public static float resolveDistanceFactor(double distance, double range) {
        if (!Double.isFinite(range) || range <= 0.0) {
            return 0f;
        }
        double normalizedDistance = Double.isFinite(distance) ? Math.max(0.0, distance) : 0.0;
        return (float) Mth.m_14008_(1.0 - normalizedDistance / range, 0.0, 1.0);
    }

    record Pulse(
            double startGameTime,
            long seed,
            float distanceFactor,
            RVP_ScreenShakeParameters parameters
    ) {
    }
}
