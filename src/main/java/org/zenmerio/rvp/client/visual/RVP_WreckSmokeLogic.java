/*
 * Turns the tuning values in RVP_WreckSmokeDebugSettings.Values into per-particle results for
 * wreck smoke: tint, opacity, size growth, animation frame, spawn count and next velocity. Every
 * method is static and keeps no state. Each one reads the snapshot or plain numbers it is given
 * and returns a new result, so callers may use them in any order. Most methods choose between a
 * near set and a long set of parameters by a boolean flag. The velocity step also borrows the curl
 * field from RVP_DelayedMuzzleSmokeLogic to add swirl.
 */
package org.zenmerio.rvp.client.visual;

import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.zenmerio.rvp.client.visual.vehicle.RVP_DelayedMuzzleSmokeLogic;

/** Pure client-smoke tuning calculations. */
public final class RVP_WreckSmokeLogic {
  private RVP_WreckSmokeLogic() {}

  /**
   * Moves original by the gap between the target and original means, and scales its distance from
   * the original mean by variation. A variation of 1 keeps the contrast and 0 flattens it to the
   * target. Example: original 0.6, originalMean 0.5, targetMean 0.3, variation 2 gives 0.6 - 0.2 +
   * 0.1 = 0.5, limited to 0..1.
   */
  public static float grey(float original, float originalMean, double targetMean, double variation) {
    return Mth.m_14036_(
        original
            + ((float) targetMean - originalMean)
            + (original - originalMean) * ((float) variation - 1.0F),
        0.0F,
        1.0F);
  }

  /**
   * Pushes finalAlpha away from cyclePower by (variation - 1), then multiplies by opacity.
   * Example: 0.8 and 0.6 with variation 1.5 gives 0.9, and opacity 0.5 turns that into 0.45.
   */
  public static float alpha(float finalAlpha, float cyclePower, double variation, double opacity) {
    return Mth.m_14036_(
        (finalAlpha + (finalAlpha - cyclePower) * ((float) variation - 1.0F)) * (float) opacity,
        0.0F,
        1.0F);
  }

  /**
   * Linear growth from the near initial factor. Progress is not limited here. Example: initial
   * 0.4, growth 1.2, progress 0.5 gives 1.0.
   */
  public static float nearSizeMultiplier(
      RVP_WreckSmokeDebugSettings.Values values, float progress) {
    return (float)
            values.value(RVP_WreckSmokeDebugSettings.Parameter.NEAR_INITIAL_SIZE_FACTOR)
        + progress
            * (float) values.value(RVP_WreckSmokeDebugSettings.Parameter.NEAR_GROWTH_AMOUNT);
  }

  public static float alphaMultiplier(
      RVP_WreckSmokeDebugSettings.Values values,
      boolean near,
      int age,
      int lifetime,
      float sizeMultiplier) {
    // Max(1, lifetime) keeps a zero or negative lifetime from dividing by zero. Once progress
    // reaches 1, the particle is fully transparent.
    float progress = Mth.m_14036_(age / (float) Math.max(1, lifetime), 0.0F, 1.0F);
    if (progress >= 1.0F) {
      return 0.0F;
    }

    int fadeInTicks =
        values.integer(
            near
                ? RVP_WreckSmokeDebugSettings.Parameter.NEAR_FADE_IN_TICKS
                : RVP_WreckSmokeDebugSettings.Parameter.LONG_FADE_IN_TICKS);
    float fadeStart =
        (float)
            values.value(
                near
                    ? RVP_WreckSmokeDebugSettings.Parameter.NEAR_FADE_START
                    : RVP_WreckSmokeDebugSettings.Parameter.FADE_START);
    // Zero fade-in ticks means full opacity at once and avoids dividing by zero. Example: age 5 of
    // 10 fade-in ticks gives 0.5.
    float alpha = fadeInTicks == 0 ? 1.0F : Mth.m_14036_(age / (float) fadeInTicks, 0.0F, 1.0F);
    // A fadeStart of 1 or more turns off the end fade, which also avoids a zero divisor. Example:
    // progress 0.9 with fadeStart 0.8 scales alpha by 0.1 / 0.2 = 0.5.
    if (fadeStart < 1.0F && progress > fadeStart) {
      alpha *= (1.0F - progress) / (1.0F - fadeStart);
    }

    double expansionFade =
        values.value(
            near
                ? RVP_WreckSmokeDebugSettings.Parameter.NEAR_EXPANSION_FADE
                : RVP_WreckSmokeDebugSettings.Parameter.LONG_EXPANSION_FADE);
    float initial =
        near
            ? (float)
                values.value(RVP_WreckSmokeDebugSettings.Parameter.NEAR_INITIAL_SIZE_FACTOR)
            : 1.0F;
    // Particles grown past their starting size thin out; long smoke treats its start size as 1.
    // The 0.001 floor guards against a zero size. Example: initial 0.4, size 0.8 gives 0.5, and
    // expansionFade 2 makes that 0.25; an exponent of 0 leaves alpha unchanged.
    float growthFade = Math.min(1.0F, initial / Math.max(0.001F, sizeMultiplier));
    return alpha * (float) Math.pow(growthFade, expansionFade);
  }

  /**
   * Counts frames down 2, 1, 0 over formationTicks, then holds 0. Example with 30 ticks: ages 0-9
   * give 2, 10-19 give 1, 20-29 give 0. A formationTicks of 0 returns early for any non-negative
   * age, so it never divides.
   */
  public static int longFrame(int age, int formationTicks) {
    if (age >= formationTicks) {
      return 0;
    }
    int progress = age * 3 / formationTicks;
    return 2 - Math.min(2, progress);
  }

  /**
   * Truncates into 16 frames and holds at the ends. Example: age 0.5 with animationTime 1 gives
   * frame 8.
   */
  public static int nearFrame(float age, double animationTime) {
    return Mth.m_14045_((int) (age * 16.0F * animationTime), 0, 15);
  }

  /**
   * Rounds at random so the expected count equals base * density. Example: 3 * 1.5 = 4.5 gives 4,
   * plus 1 with probability 0.5. A whole result consumes no random draw.
   */
  public static int nearCount(int base, double density, RandomSource random) {
    double scaled = base * density;
    int whole = (int) Math.floor(scaled);
    double fraction = scaled - whole;
    return whole + (fraction > 0.0D && random.m_188500_() < fraction ? 1 : 0);
  }

  public static Vec3 velocityStep(
      RVP_WreckSmokeDebugSettings.Values values,
      boolean near,
      Vec3 velocity,
      Vec3 position,
      double gameTime,
      int age,
      double seed,
      double verticalProgress) {
    // Long-smoke wind grows with height progress, and negative progress is ignored; near wind is
    // never scaled.
    double verticalScale =
        near
            ? 1.0D
            : 1.0D + Math.max(0.0D, verticalProgress) * values.value(RVP_WreckSmokeDebugSettings.Parameter.WIND_GAIN);

    double east =
        values.value(
                near
                    ? RVP_WreckSmokeDebugSettings.Parameter.NEAR_EAST_WIND
                    : RVP_WreckSmokeDebugSettings.Parameter.EAST_WIND)
            * verticalScale;
    double south =
        values.value(
                near
                    ? RVP_WreckSmokeDebugSettings.Parameter.NEAR_SOUTH_WIND
                    : RVP_WreckSmokeDebugSettings.Parameter.LONG_SOUTH_WIND)
            * verticalScale;
    double drag =
        values.value(
            near
                ? RVP_WreckSmokeDebugSettings.Parameter.NEAR_HORIZONTAL_DRAG
                : RVP_WreckSmokeDebugSettings.Parameter.LONG_HORIZONTAL_DRAG);
    double updraft =
        values.value(
            near
                ? RVP_WreckSmokeDebugSettings.Parameter.NEAR_UPDRAFT
                : RVP_WreckSmokeDebugSettings.Parameter.UPDRAFT);
    double response =
        values.value(
            near
                ? RVP_WreckSmokeDebugSettings.Parameter.NEAR_UPDRAFT_RESPONSE
                : RVP_WreckSmokeDebugSettings.Parameter.LONG_UPDRAFT_RESPONSE);
    double amplitude =
        values.value(
            near
                ? RVP_WreckSmokeDebugSettings.Parameter.NEAR_SWAY
                : RVP_WreckSmokeDebugSettings.Parameter.SWAY);
    double frequency =
        2.0D * Math.PI
            / values.value(
                near
                    ? RVP_WreckSmokeDebugSettings.Parameter.NEAR_SWAY_PERIOD
                    : RVP_WreckSmokeDebugSettings.Parameter.LONG_SWAY_PERIOD);
    // The seed offsets the phase so neighbouring particles sway out of step.
    double phase = age * frequency + seed;

    // Both forms blend the vertical speed toward updraft by response. Example: velocity 0.1,
    // updraft 0.05, response 0.2 gives 0.09 either way.
    double y =
        near
            ? velocity.f_82480_ * (1.0D - response) + updraft * response
            : updraft + (velocity.f_82480_ - updraft) * (1.0D - response);

    // Each horizontal axis closes a drag fraction of its gap to the wind, then gets sine/cosine
    // sway. Example: vx 0.12, east 0.02, drag 0.1 gives 0.11 before sway.
    Vec3 next =
        new Vec3(
            east + (velocity.f_82479_ - east) * (1.0D - drag) + Math.sin(phase) * amplitude,
            y,
            south + (velocity.f_82481_ - south) * (1.0D - drag) + Math.cos(phase) * amplitude);

    double curlStrength =
        values.value(
            near
                ? RVP_WreckSmokeDebugSettings.Parameter.NEAR_CURL_STRENGTH
                : RVP_WreckSmokeDebugSettings.Parameter.LONG_CURL_STRENGTH);
    // Zero strength skips the curl lookup entirely.
    if (curlStrength == 0.0D) {
      return next;
    }

    double curlRate =
        values.value(
            near
                ? RVP_WreckSmokeDebugSettings.Parameter.NEAR_CURL_RATE
                : RVP_WreckSmokeDebugSettings.Parameter.LONG_CURL_RATE);
    double curlScale =
        values.value(
            near
                ? RVP_WreckSmokeDebugSettings.Parameter.NEAR_CURL_SCALE
                : RVP_WreckSmokeDebugSettings.Parameter.LONG_CURL_SCALE);
    // Samples curl at the particle position with time gameTime * 0.035 * rate, scales it by
    // strength and adds it.
    return next.m_82549_(RVP_DelayedMuzzleSmokeLogic.curl(position, gameTime * 0.035D * curlRate, curlScale).m_82490_(curlStrength));
  }
}
