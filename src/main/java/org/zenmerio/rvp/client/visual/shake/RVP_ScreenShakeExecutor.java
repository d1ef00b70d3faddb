/*
 * Adds a combined screen shake to the camera angles each time they are computed. Schedulers
 * register themselves in one shared static set when they accept a pulse. On each camera event
 * every registered scheduler is sampled at a fractional game time, and their yaw, pitch and roll
 * offsets are summed. Schedulers with no pulses left are dropped from the set. Each scheduler
 * calls execute, which sums per-pulse sine waves from resolveOffset, scales the sum and bounds
 * each axis. Registration, sampling and clearing all go through the same set with no locking.
 */
package org.zenmerio.rvp.client.visual.shake;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraftforge.client.event.ViewportEvent;

import org.zenmerio.rvp.client.performance.RVP_RenderPerformance;
import org.zenmerio.rvp.client.performance.RVP_RenderPerformanceRecorder;
import org.zenmerio.rvp.client.performance.RVP_RenderStage;

public final class RVP_ScreenShakeExecutor {
    /**
     * Insertion order keeps the summing order stable, and set semantics store a scheduler only
     * once however often it is activated.
     */
    private static final Set<RVP_ScreenShakeScheduler> ACTIVE = new LinkedHashSet<>();

    private RVP_ScreenShakeExecutor() {
    }

    static void activate(RVP_ScreenShakeScheduler scheduler) {
        ACTIVE.add(scheduler);
    }

    public static void applyCameraShake(ViewportEvent.ComputeCameraAngles event) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // With no level or no active scheduler the angles are left as they are and no timing scope
        // is opened.
        if (level == null || ACTIVE.isEmpty()) {
            return;
        }
        final ShakeOffset offset;
        // Sampling is timed as the camera-shake CPU stage, and try-with-resources closes the scope
        // even if sampling throws.
        try (RVP_RenderPerformanceRecorder.Scope ignored = RVP_RenderPerformance.cpu(RVP_RenderStage.CAMERA_SHAKE)) {
            // Adding the partial tick gives a fractional time, so the shake moves smoothly between
            // ticks; a level time of 1000 with partial tick 0.25 samples at 1000.25.
            offset = sampleAll(level.m_46467_() + event.getPartialTick());
        }
        // The offsets are added to the angles already set on the event, so earlier camera changes
        // are kept.
        event.setYaw(event.getYaw() + offset.yaw());
        event.setPitch(event.getPitch() + offset.pitch());
        event.setRoll(event.getRoll() + offset.roll());
    }

    static ShakeOffset sampleAll(double now) {
        float yaw = 0f;
        float pitch = 0f;
        float roll = 0f;
        Iterator<RVP_ScreenShakeScheduler> iterator = ACTIVE.iterator();
        while (iterator.hasNext()) {
            RVP_ScreenShakeScheduler scheduler = iterator.next();
            ShakeOffset offset = scheduler.sample(now);
            yaw += offset.yaw();
            pitch += offset.pitch();
            roll += offset.roll();
            // This is checked after sample because sample purges expired pulses first; removing
            // through the iterator avoids a ConcurrentModificationException.
            if (scheduler.isEmpty()) {
                iterator.remove();
            }
        }
        // The sum across schedulers is not bounded again, since each scheduler bounds only its own
        // total.
        return new ShakeOffset(yaw, pitch, roll);
    }

    /**
     * Each scheduler's pulses are emptied as well, so a scheduler only returns to the set through
     * a later successful schedule.
     */
    public static void clearAll() {
        for (RVP_ScreenShakeScheduler scheduler : ACTIVE) {
            scheduler.clear();
        }
        ACTIVE.clear();
    }

    static ShakeOffset execute(
            Collection<RVP_ScreenShakeScheduler.Pulse> pulses,
            double now,
            float scale,
            float maxDegrees
    ) {
        float yaw = 0f;
        float pitch = 0f;
        float roll = 0f;
        // Pulses whose start lies after now are skipped. The others are summed, multiplied by
        // scale, and each axis is clamped to plus or minus maxDegrees. Two pulses giving yaw 1.2
        // and 1.1 with scale 1 and max 2 yield 2.
        for (RVP_ScreenShakeScheduler.Pulse pulse : pulses) {
            double age = now - pulse.startGameTime();
            if (age < 0.0) {
                continue;
            }
            ShakeOffset offset = resolveOffset(age, pulse.seed(), pulse.distanceFactor(), pulse.parameters());
            yaw += offset.yaw();
            pitch += offset.pitch();
            roll += offset.roll();
        }
        return new ShakeOffset(
                Mth.m_14036_(yaw * scale, -maxDegrees, maxDegrees),
                Mth.m_14036_(pitch * scale, -maxDegrees, maxDegrees),
                Mth.m_14036_(roll * scale, -maxDegrees, maxDegrees)
        );
    }

    public static ShakeOffset resolveOffset(
            double age,
            long seed,
            float distanceFactor,
            RVP_ScreenShakeParameters parameters
    ) {
        // The envelope is (1 - progress) squared times the distance factor clamped to 0..1. At age
        // 6 of 12 ticks with factor 0.5 it is 0.25 × 0.5 = 0.125, turning a 0.9 degree amplitude
        // into 0.1125.
        float progress = (float) Mth.m_14008_(age / parameters.durationTicks(), 0.0, 1.0);
        float envelope = 1f - progress;
        envelope = envelope * envelope * Mth.m_14036_(distanceFactor, 0f, 1f);

        // Each phase maps a separate 16-bit slice of the seed, at bits 8, 24 and 40, from 0..65535
        // onto 0..2π. Different seeds therefore start each axis at a different point of its wave.
        double yawPhase = ((seed >>> 8) & 0xFFFFL) / 65535.0 * Math.PI * 2.0;
        double pitchPhase = ((seed >>> 24) & 0xFFFFL) / 65535.0 * Math.PI * 2.0;
        double rollPhase = ((seed >>> 40) & 0xFFFFL) / 65535.0 * Math.PI * 2.0;

        // Each axis is the sine of age times its angular frequency plus its phase, scaled by its
        // amplitude and the envelope. The envelope reaches zero at the end of the duration, so the
        // shake fades out.
        return new ShakeOffset(
                (float) Math.sin(age * parameters.yawRadiansPerTick() + yawPhase)
                        * parameters.yawDegrees() * envelope,
                (float) Math.sin(age * parameters.pitchRadiansPerTick() + pitchPhase)
                        * parameters.pitchDegrees() * envelope,
                (float) Math.sin(age * parameters.rollRadiansPerTick() + rollPhase)
                        * parameters.rollDegrees() * envelope
        );
    }

    /**
     * Angle offsets in degrees, added to yaw, pitch and roll.
     */
    public record ShakeOffset(float yaw, float pitch, float roll) {
    }
}
