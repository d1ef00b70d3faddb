/*
 * Holds one shared explosion preview for a single world and turns each sample call into a frame,
 * or null. start records the world, origin and clock time, and sample then advances the age from
 * clock deltas under the current settings snapshot. Depending on the settings, the age is pinned
 * to a progress fraction, wrapped in a loop, or allowed to end the preview. Asking about a
 * different world drops the preview.
 */
package org.zenmerio.rvp.client.visual.explosion;

import net.minecraft.world.phys.Vec3;
import org.zenmerio.rvp.client.visual.explosion.RVP_VehicleExplosionSettings.Parameter;
import org.zenmerio.rvp.client.visual.explosion.RVP_VehicleExplosionSettings.Snapshot;

/**
 * 车辆爆炸预览状态。
 */
public final class RVP_VehicleExplosionPreview {

    public static final RVP_VehicleExplosionPreview INSTANCE =
        new RVP_VehicleExplosionPreview();

    /**
     * Added to the duration before wrapping, so a looping preview returns null during this gap;
     * with duration 2, an age of 2.3 yields null and 2.7 wraps to 0.1.
     */
    private static final double LOOP_GAP = 0.6;

    private Object world;
    private Vec3 origin = Vec3.f_82478_;
    private double lastTime;
    private double elapsed;

    public void start(Object world, Vec3 origin, double time) {
        if (world == null || origin == null || !Double.isFinite(time)
            || !Double.isFinite(origin.f_82479_) || !Double.isFinite(origin.f_82480_)
            || !Double.isFinite(origin.f_82481_)) {
            throw new IllegalArgumentException("预览需要有效世界、位置和时间。");
        }
        this.world = world;
        this.origin = origin;
        this.lastTime = time;
        elapsed = 0;
    }

    public boolean active(Object world) {
        if (this.world != world) {
            clear();
        }
        return this.world != null;
    }

    public Frame sample(Object world, double time) {
        if (!active(world) || !Double.isFinite(time)) {
            return null;
        }
        Snapshot settings = RVP_VehicleExplosionSettings.snapshot();
        // Clamped at zero so a clock that moves backward never rewinds the age.
        double dt = Math.max(0, time - lastTime);
        lastTime = time;
        float duration = settings.get(Parameter.DURATION);
        // A value above 0.5 counts as on; the age is then fixed at PROGRESS times the duration and
        // dt is ignored.
        if (settings.get(Parameter.HOLD) > 0.5F) {
            elapsed = settings.get(Parameter.PROGRESS) * duration;
        } else {
            elapsed += dt;
            if (settings.get(Parameter.LOOP) > 0.5F) {
                elapsed %= duration + LOOP_GAP;
            } else if (elapsed >= duration) {
                clear();
                return null;
            }
        }
        // Catches a held progress of 1 or more, and ages inside the loop gap.
        if (elapsed >= duration) {
            return null;
        }
        float age = (float) elapsed;
        Vec3 center = origin.m_82520_(
            settings.get(Parameter.WIND_X) * age,
            settings.get(Parameter.RISE) * age,
            settings.get(Parameter.WIND_Z) * age
        );
        return new Frame(center, age, settings);
    }

    public void clear() {
        world = null;
        origin = Vec3.f_82478_;
        elapsed = 0;
        lastTime = 0;
    }

    public record Frame(
        Vec3 center,
        float age,
        Snapshot settings
    ) {
        /**
         * For example, radius 5, expansion 1 and stretch 1.5 give 5 × max(1.8, 3) × 1.08 = 16.2.
         */
        public float boundRadius() {
            float radius = settings.get(Parameter.RADIUS);
            return radius * Math.max(
                1.8F,
                (1 + settings.get(Parameter.SMOKE_EXPANSION))
                    * Math.max(1, settings.get(Parameter.STRETCH))
            ) * 1.08F;
        }
    }
}
