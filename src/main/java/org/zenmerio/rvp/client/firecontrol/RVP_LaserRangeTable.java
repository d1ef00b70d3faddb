package org.zenmerio.rvp.client.firecontrol;

import java.util.Locale;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec2;

import org.jetbrains.annotations.Nullable;

/** Rangefinder measurement with a delayed result. */
final class RVP_LaserRangeTable {
    static final String NO_RANGE = "---";
    /** Ticks between a request and the publication of its result. */
    private static final int RESULT_DELAY_TICKS = 10;

    record Result(double distance, float elevation) {
        /**
         * NaN distance means "no measurement"; hasMeasurement tests finiteness.
         */
        static final Result MISS = new Result(Double.NaN, 0.0F);
    }

    record Limits(float pitchMin, float pitchMax, float yawMin, float yawMax) {
        Vec2 clamp(Vec2 angles) {
            return new Vec2(
                Mth.m_14036_(Mth.m_14177_(angles.f_82470_), pitchMin, pitchMax),
                Mth.m_14036_(Mth.m_14177_(angles.f_82471_), yawMin, yawMax));
        }
    }

    record Order(Vec2 aim, float appliedElevation) {
    }

    private Result result = Result.MISS;
    @Nullable
    private Result pending;
    private long readyAt;

    /** Queue a measurement to be published after the result delay. */
    void request(Result measured, long gameTime) {
        pending = measured;
        // A new request replaces any pending one and restarts the delay: requested at tick 100, it
        // publishes on the first advance at tick 110 or later.
        readyAt = gameTime + RESULT_DELAY_TICKS;
    }

    /** Publish a completed measurement only while the fire control is available. */
    boolean advance(long gameTime, boolean fcsAvailable) {
        // Losing fire control drops only the pending result; the published one stays.
        if (!fcsAvailable) {
            pending = null;
            return false;
        }
        if (pending == null || gameTime < readyAt) return false;
        result = pending;
        pending = null;
        return true;
    }

    /** Drop the pending and the published result. */
    void clear() {
        pending = null;
        result = Result.MISS;
    }

    boolean hasMeasurement() {
        return Double.isFinite(result.distance());
    }

    String rangeText() {
        return hasMeasurement() ? Math.round(result.distance()) + " m" : NO_RANGE;
    }

    /** Recover the sight from an aim and the elevation applied to it. */
    static Vec2 sightFrom(Vec2 aim, float appliedElevation) {
        // Inverse of order: removes the recorded elevation from the aim's pitch.
        return new Vec2(Mth.m_14177_(aim.f_82470_ - appliedElevation), Mth.m_14177_(aim.f_82471_));
    }

    /** Aim at the clamped sight raised by the measured elevation. */
    Order order(Vec2 sight, Limits limits) {
        Vec2 reference = limits.clamp(sight);
        // Clamping again can cut the elevation short: with pitchMax 10, a reference of 8 and an
        // elevation of 5 stop at 10. The applied value records only the part that fits.
        Vec2 aim = limits.clamp(new Vec2(reference.f_82470_ + result.elevation(), reference.f_82471_));
        return new Order(aim, Mth.m_14177_(aim.f_82470_ - reference.f_82470_));
    }

    static String elevationText(float appliedPitch) {
        // Rounding to tenths first prints tiny values as "0.0°" without a sign. The pitch is
        // negated, so -1.24 shows as "+1.2°".
        int tenths = Math.round(-appliedPitch * 10.0F);
        return tenths == 0 ? "0.0\u00b0" : String.format(Locale.ROOT, "%+.1f\u00b0", tenths / 10.0F);
    }
}
