/*
 * Tracks the expanding fronts of recent shockwaves so that each can start its screen shake when it
 * reaches the player. spawn builds an entry from a visual event and a tuning snapshot, and add
 * keeps up to 32 entries in a shared list. tick drops finished entries, and updateAll passes each
 * one the player's distance to its centre along with the current front radius. Ages are converted
 * between game ticks and a standard timeline of 220 units using baseDuration, so the tuning's
 * sphere curves fit effects of any length.
 */
package org.zenmerio.rvp.client.visual.shake;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

import org.zenmerio.rvp.weapon.visual.RVP_ShockwaveRuntimeTuning;
import org.zenmerio.rvp.weapon.visual.api.RVP_VisualEffectEvent;

/**
 * 冲击波触发的屏幕震动传播
 *
 * <p>震动前沿先沿用视觉球体半径，之后以球体基础扩张速度继续推进，直至两倍最大视觉半径。
 */
public final class RVP_ShockwaveShakePropagation {
    private static final double RANGE_MULTIPLIER = 2.0;
    private static final double STANDARD_DURATION = 220.0;
    private static final int MAX_ACTIVE = 32;
    /**
     * When the list is full, the oldest entry at index 0 is dropped to admit the new one.
     */
    private static final List<RVP_ShockwaveShakePropagation> ACTIVE = new ArrayList<>();

    private final Vec3 center;
    private final long startGameTime;
    private final int baseDuration;
    private final RVP_ShockwaveRuntimeTuning.Snapshot tuning;
    private final RVP_ShockwaveScreenShake screenShake;
    private final float visualEndAge;
    private final double maximumVisualRadius;
    private final double maximumRadius;
    private final double continuationSpeed;
    private final double durationTicks;

    RVP_ShockwaveShakePropagation(
            Vec3 center,
            long startGameTime,
            int baseDuration,
            RVP_ShockwaveRuntimeTuning.Snapshot tuning,
            RVP_ShockwaveScreenShake screenShake
    ) {
        this.center = center;
        this.startGameTime = startGameTime;
        this.baseDuration = baseDuration;
        this.tuning = tuning;
        this.screenShake = screenShake;
        // This is the standard age at which the visual sphere ends: the sphere lifetime divided by
        // tuning.age at 1.
        visualEndAge = tuning.get(RVP_ShockwaveRuntimeTuning.Group.sphere,
                RVP_ShockwaveRuntimeTuning.Parameter.lifetime)
                / tuning.age(RVP_ShockwaveRuntimeTuning.Group.sphere, 1f);
        maximumVisualRadius = tuning.sphereRadius(visualEndAge);
        maximumRadius = maximumVisualRadius * RANGE_MULTIPLIER;
        continuationSpeed = tuning.sphereBaseExpansionSpeed();
        // The duration is the visual end plus the time needed to cover the extra radius at
        // continuation speed, converted to ticks. With end 100, visual radius 20 (so maximum 40)
        // and speed 0.5, that is 100 + 20 / 0.5 = 140 units, or 140 × 110 / 220 = 70 ticks at
        // baseDuration 110.
        durationTicks = (visualEndAge
                + (maximumRadius - maximumVisualRadius) / continuationSpeed)
                * baseDuration / STANDARD_DURATION;
    }

    public static void spawn(
            RVP_VisualEffectEvent event,
            int baseDuration,
            RVP_ShockwaveRuntimeTuning.Snapshot tuning,
            double now
    ) {
        add(new RVP_ShockwaveShakePropagation(
                event.position(),
                event.startGameTime(),
                baseDuration,
                tuning,
                new RVP_ShockwaveScreenShake(event.seed())
        ), now);
    }

    static void add(RVP_ShockwaveShakePropagation propagation, double now) {
        // Entries with a non-finite or non-positive duration, such as one where a zero
        // continuation speed makes the division infinite, are not stored. Entries already finished
        // at now are not stored either.
        if (!Double.isFinite(propagation.durationTicks) || propagation.durationTicks <= 0.0
                || propagation.isFinished(now)) {
            return;
        }
        if (ACTIVE.size() >= MAX_ACTIVE) {
            ACTIVE.remove(0);
        }
        ACTIVE.add(propagation);
    }

    public static void tick(double now) {
        ACTIVE.removeIf(propagation -> propagation.isFinished(now));
    }

    public static void updateAll(double now, Vec3 playerPosition) {
        for (RVP_ShockwaveShakePropagation propagation : ACTIVE) {
            // Finished entries stay here until tick removes them, but their update returns false.
            propagation.update(now, playerPosition.m_82554_(propagation.center));
        }
    }

    public static void clear() {
        ACTIVE.clear();
    }

    boolean update(double now, double distance) {
        // Nothing is forwarded before the start time or once the duration has passed.
        if (!Double.isFinite(now) || now < startGameTime || isFinished(now)) {
            return false;
        }
        return screenShake.update(now, distance, radiusAt(now), maximumRadius);
    }

    double radiusAt(double now) {
        // The tick age is converted to standard age; with baseDuration 110, 30 ticks become 60
        // units.
        double standardAge = Math.max(0.0, now - startGameTime) * STANDARD_DURATION / baseDuration;
        if (standardAge <= visualEndAge) {
            return tuning.sphereRadius((float) standardAge);
        }
        // Past the visual end the front grows linearly and is capped at maximumRadius. With the
        // numbers above, age 120 gives 20 + 20 × 0.5 = 30.
        return Math.min(maximumRadius,
                maximumVisualRadius + (standardAge - visualEndAge) * continuationSpeed);
    }

    private boolean isFinished(double now) {
        // The end is inclusive, matching the expiry test in the scheduler.
        return now - startGameTime >= durationTicks;
    }

}
