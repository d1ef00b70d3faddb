/*
 * Derives cook-off fire effects from a RVP_WreckCookoffSettings.Snapshot: a pulsing pressure
 * factor, flame tint, fade and acceleration, and spark kind, lifetime, colour and on-screen trail.
 * All methods are static and stateless. Each reads its tuning from the snapshot passed in and
 * returns a new value. Fractions such as progress, age and rolls pass through unit, which limits
 * them to 0..1 and maps NaN or infinity to 0, so bad input falls to the low end instead of
 * spreading. SparkKind supplies fixed multipliers relative to MEDIUM, whose factors are all 1.
 */
package org.zenmerio.rvp.client.visual.cookoff;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Pure cook-off calculations. */
public final class RVP_WreckCookoffDynamics {
  private RVP_WreckCookoffDynamics() {}

  /**
   * sparkLifetime multiplies the rolled lifetime by a kind's lifetime factor, so SMALL sparks live
   * about a third as long as MEDIUM ones.
   */
  public enum SparkKind {
    SMALL(0.45D, 0.65D, 0.35D, 1.70D),
    MEDIUM(1.00D, 1.00D, 1.00D, 1.00D),
    HEAVY(1.80D, 0.80D, 1.40D, 0.50D);

    public final double size;
    public final double speed;
    public final double lifetime;
    public final double drag;

    SparkKind(double size, double speed, double lifetime, double drag) {
      this.size = size;
      this.speed = speed;
      this.lifetime = lifetime;
      this.drag = drag;
    }
  }

  /**
   * Gives a factor between 1 - strength and 1 for strengths within 0..1. A sine with period
   * PULSE_PERIOD, shifted by seed, is bent by a slower sine at 0.37 times the rate so peaks drift
   * by PULSE_IRREGULARITY. Raising the 0..1 pulse to PULSE_SHARPNESS narrows the peaks. Example:
   * strength 0.4, pulse 0.5, sharpness 2 gives 0.6 + 0.4 * 0.25 = 0.7. Zero strength returns 1
   * without any trigonometry.
   */
  public static double pressure(
      long worldTick, double seed, RVP_WreckCookoffSettings.Snapshot settings) {
    double strength =
        settings.value(RVP_WreckCookoffSettings.Parameter.PULSE_STRENGTH);
    if (strength == 0.0D) return 1.0D;
    double advance =
        worldTick
            * (Math.PI * 2.0D
                / settings.value(RVP_WreckCookoffSettings.Parameter.PULSE_PERIOD));
    double modulation =
        settings.value(RVP_WreckCookoffSettings.Parameter.PULSE_IRREGULARITY)
            * Math.sin(advance * 0.37D + seed * 1.7D);
    double pulse = 0.5D + 0.5D * Math.sin(advance + seed + modulation);
    return 1.0D - strength
        + strength
            * Math.pow(
                unit(pulse),
                settings.value(RVP_WreckCookoffSettings.Parameter.PULSE_SHARPNESS));
  }

  public static Vec3 flameColor(
      double gradientProgress,
      double fadeProgress,
      Vec3 baseColor,
      RVP_WreckCookoffSettings.Snapshot settings) {
    // Taking the larger value lets fading flames drift toward the tip colour even near the root.
    double position = unit(Math.max(gradientProgress, fadeProgress * 0.65D));
    Vec3 root =
        new Vec3(
            1.0D,
            settings.value(RVP_WreckCookoffSettings.Parameter.ROOT_GREEN),
            settings.value(RVP_WreckCookoffSettings.Parameter.ROOT_BLUE));
    Vec3 middle =
        new Vec3(
            1.0D,
            settings.value(RVP_WreckCookoffSettings.Parameter.MID_GREEN),
            settings.value(RVP_WreckCookoffSettings.Parameter.MID_BLUE));
    Vec3 tip =
        new Vec3(
            1.0D,
            settings.value(RVP_WreckCookoffSettings.Parameter.TIP_GREEN),
            settings.value(RVP_WreckCookoffSettings.Parameter.TIP_BLUE));
    // Root to middle covers 0..0.5 and middle to tip covers 0.5..1, with red fixed at 1. Example:
    // position 0.75 lands halfway from middle to tip.
    Vec3 gradient =
        position <= 0.5D
            ? root.m_165921_(middle, position * 2.0D)
            : middle.m_165921_(tip, position * 2.0D - 1.0D);
    // FLAME_GRADIENT sets how far the base colour moves toward the gradient, and FLAME_BRIGHTNESS
    // then scales all channels.
    return baseColor
        .m_165921_(
            gradient,
            settings.value(
                RVP_WreckCookoffSettings.Parameter.FLAME_GRADIENT))
        .m_82490_(settings.value(RVP_WreckCookoffSettings.Parameter.FLAME_BRIGHTNESS));
  }

  public static double flameFade(
      double normalAge, double tipProgress, RVP_WreckCookoffSettings.Snapshot settings) {
    double fade =
        fade(
            normalAge,
            settings.value(RVP_WreckCookoffSettings.Parameter.FLAME_FADE_START));
    // With NATURAL_TAIL on, the tip fade multiplies the age fade, so either one can hide the
    // flame.
    if (settings.enabled(RVP_WreckCookoffSettings.Parameter.NATURAL_TAIL)) {
      fade *=
          fade(
              tipProgress,
              settings.value(RVP_WreckCookoffSettings.Parameter.TIP_FADE_START));
    }
    return fade;
  }

  public static Vec3 flameAcceleration(
      Vec3 position,
      Vec3 emitterDirection,
      double progress,
      long worldTick,
      RVP_WreckCookoffSettings.Snapshot settings) {
    Vec3 direction =
        emitterDirection.m_165921_(
            new Vec3(0.0D, 1.0D, 0.0D),
            unit(progress)
                * settings.value(
                    RVP_WreckCookoffSettings.Parameter.WORLD_UP_MIX));
    // A near-zero blend, as when the emitter points straight down with full up-mix, falls back to
    // straight up instead of normalising a zero vector.
    direction =
        direction.m_82556_() < 1.0e-10D
            ? new Vec3(0.0D, 1.0D, 0.0D)
            : direction.m_82541_();

    // Buoyancy acts along the blended direction, and wind adds a fixed horizontal push at 0.035
    // per unit of setting.
    Vec3 acceleration =
        direction
            .m_82490_(
                settings.value(
                    RVP_WreckCookoffSettings.Parameter
                        .FLAME_BUOYANCY))
            .m_82520_(
                settings.value(
                        RVP_WreckCookoffSettings.Parameter.WIND_X)
                    * 0.035D,
                0.0D,
                settings.value(
                        RVP_WreckCookoffSettings.Parameter.WIND_Z)
                    * 0.035D);

    double strength =
        settings.value(RVP_WreckCookoffSettings.Parameter.CURL_STRENGTH);
    if (strength == 0.0D) return acceleration;

    double scale =
        2.0D * Math.PI
            / settings.value(RVP_WreckCookoffSettings.Parameter.CURL_SCALE);
    double time =
        worldTick
            * 0.05D
            * settings.value(RVP_WreckCookoffSettings.Parameter.CURL_RATE);
    double x = position.f_82479_ * scale;
    double y = position.f_82480_ * scale;
    double z = position.f_82481_ * scale;
    // Each component is a sine minus a cosine, so it lies within -2..2; halving the strength keeps
    // each axis within ±strength. Spatial frequency is 2π / CURL_SCALE, and time advances 0.05 *
    // CURL_RATE per tick.
    Vec3 curl =
        new Vec3(
                Math.sin(z - time) - Math.cos(y + time),
                Math.sin(x + time) - Math.cos(z - time),
                Math.sin(y - time) - Math.cos(x + time))
            .m_82490_(strength * 0.5D);
    return acceleration.m_82549_(curl);
  }

  public static SparkKind sparkKind(
      double roll, RVP_WreckCookoffSettings.Snapshot settings) {
    double small =
        settings.value(
            RVP_WreckCookoffSettings.Parameter.SMALL_WEIGHT);
    double medium =
        settings.value(
            RVP_WreckCookoffSettings.Parameter.MEDIUM_WEIGHT);
    double heavy =
        settings.value(
            RVP_WreckCookoffSettings.Parameter.HEAVY_WEIGHT);
    double total = small + medium + heavy;
    if (total == 0.0D) return SparkKind.MEDIUM;
    // Capping just below 1 keeps value under total, so a roll of 1 still lands in HEAVY. Example:
    // weights 2, 1, 1 and roll 0.6 give 2.4, which is MEDIUM. All-zero weights return MEDIUM.
    double value = Math.min(Math.nextDown(1.0D), unit(roll)) * total;
    return value < small
        ? SparkKind.SMALL
        : (value < small + medium ? SparkKind.MEDIUM : SparkKind.HEAVY);
  }

  public static int sparkLifetime(
      double skew, SparkKind kind, RVP_WreckCookoffSettings.Snapshot settings) {
    double max =
        settings.value(
            RVP_WreckCookoffSettings.Parameter.SPARK_LIFETIME_MAX);
    // Skew 0 keeps max and skew 1 shrinks it to a fifth. Example: max 40, skew 0.5 gives 8 / 0.6,
    // truncated to 13.
    int scaledMax = (int) (max * 0.2D / (unit(skew) * 0.8D + 0.2D));
    double rolled =
        Math.max(
            settings.value(
                RVP_WreckCookoffSettings.Parameter.SPARK_LIFETIME_MIN),
            Math.min(max, scaledMax));
    // The minimum wins over max if it is larger. Example: 13 * 0.35 for SMALL rounds to 5, and no
    // spark lives under 4 ticks.
    return Math.max(4, (int) Math.round(rolled * kind.lifetime));
  }

  public static Vec3 sparkColor(
      double normalAge, RVP_WreckCookoffSettings.Snapshot settings) {
    // Cooling grows with age along SPARK_COOLING_POWER; it blends hot toward cold and takes off up
    // to 85% of brightness. Example: cooling 0.5 leaves 0.575 of the brightness.
    double cooling =
        settings.value(
                RVP_WreckCookoffSettings.Parameter
                    .SPARK_COOLING)
            * Math.pow(
                unit(normalAge),
                settings.value(
                    RVP_WreckCookoffSettings.Parameter
                        .SPARK_COOLING_POWER));
    Vec3 hot =
        new Vec3(
            1.0D,
            settings.value(
                RVP_WreckCookoffSettings.Parameter
                    .SPARK_HOT_GREEN),
            settings.value(
                RVP_WreckCookoffSettings.Parameter
                    .SPARK_HOT_BLUE));
    Vec3 cold =
        new Vec3(
            1.0D,
            settings.value(
                RVP_WreckCookoffSettings.Parameter
                    .SPARK_COLD_GREEN),
            settings.value(
                RVP_WreckCookoffSettings.Parameter
                    .SPARK_COLD_BLUE));
    double brightness =
        settings.value(
                RVP_WreckCookoffSettings.Parameter
                    .SPARK_BRIGHTNESS)
            * (1.0D - cooling * 0.85D);
    return hot.m_165921_(cold, cooling).m_82490_(brightness);
  }

  public static Vec3 projectedSparkTrail(
      Vec3 velocity,
      Quaternionf cameraRotation,
      RVP_WreckCookoffSettings.Snapshot settings) {
    // Copying before the in-place conjugate leaves the caller's camera rotation unchanged. The
    // inverse rotation brings velocity into view space, where depth is dropped.
    Vector3f screenVelocity =
        velocity.m_252839_().rotate(new Quaternionf(cameraRotation).conjugate());
    double speed = Math.hypot(screenVelocity.x, screenVelocity.y);
    // Near-zero on-screen speed returns no trail and avoids dividing by zero below.
    if (speed < 1.0e-8D) return Vec3.f_82478_;
    // Length is speed * 20 * SPARK_TRAIL_TIME, capped at SPARK_TRAIL_MAX, and points along the
    // on-screen motion.
    double length =
        Math.min(
            settings.value(
                RVP_WreckCookoffSettings.Parameter.SPARK_TRAIL_MAX),
            speed
                * 20.0D
                * settings.value(
                    RVP_WreckCookoffSettings.Parameter.SPARK_TRAIL_TIME));
    return new Vec3(
        screenVelocity.x / speed * length, screenVelocity.y / speed * length, 0.0D);
  }

  /**
   * Holds 1 until fadeStart, then falls linearly to 0 at age 1. Example: fadeStart 0.6, age 0.8
   * gives 0.2 / 0.4 = 0.5. The 1e-9 floor covers a fadeStart of 1.
   */
  public static double fade(double age, double fadeStart) {
    if (age >= 1.0D) return 0.0D;
    if (age <= fadeStart) return 1.0D;
    return unit((1.0D - age) / Math.max(1.0e-9D, 1.0D - fadeStart));
  }

  private static double unit(double value) {
    return Double.isFinite(value) ? Math.max(0.0D, Math.min(1.0D, value)) : 0.0D;
  }
}
