/*
 * Advances a body pose (pitch and yaw in degrees, plus per-step rates) one step toward a desired
 * direction, with lag set by mass. step sanitizes the input and caps the command to the
 * attack-angle cone around the velocity axis. It then picks the nearest equivalent pitch/yaw
 * target and eases each rate toward error times authority using a mass-derived gain. The result is
 * pole-folded, its turn from the old body direction is capped at maxTurnDeg, and constrainState
 * pushes it back inside the cone if it overshoots. Authority and the turn cap both scale with the
 * dynamic pressure factor and bodyResponse.
 */
package org.zenmerio.rvp.guidance.trajectorymath.util;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class RVP_AttackAngleInertiaModel {
  public static final double DEFAULT_MASS_KG = 100.0;
  private static final double MAX_RATE = 90.0;

  private RVP_AttackAngleInertiaModel() {
  }

  /**
   * Non-finite or non-positive mass falls back to 100, and values below 1 are multiplied by 1000,
   * so 0.5 becomes 500. The square root of kg/100 then goes through Mth.m_14008_ with 0.6 and 3.0,
   * so 100 kg gives 1.0 and 400 kg gives 2.0.
   */
  public static double effectiveInertia(double mass) {
    double kg = Double.isFinite(mass) && !(mass <= 0.0) ? mass < 1.0 ? mass * 1000.0 : mass : 100.0;
    return Mth.m_14008_(Math.sqrt(kg / 100.0), 0.6, 3.0);
  }

  public static double response(double speed, RVP_AeroSteeringLimits limits) {
    return RVP_AttackAngleModel.bodyResponse(limits)
        * Math.sqrt(RVP_AeroSteeringModel.resolveDynamicPressureFactor(speed, limits));
  }

  /**
   * Per-step turn ceiling in degrees: 90 scaled by body response and by the full dynamic pressure
   * factor, whereas response uses only its square root.
   */
  public static double maxTurnDeg(double speed, RVP_AeroSteeringLimits limits) {
    return 90.0 * RVP_AttackAngleModel.bodyResponse(limits)
        * RVP_AeroSteeringModel.resolveDynamicPressureFactor(speed, limits);
  }

  /**
   * The smaller of the proportional gain and the gain that would reach maxTurn at an error equal
   * to the attack-angle limit.
   */
  public static double effectiveResponse(double speed, RVP_AeroSteeringLimits limits) {
    return Math.min(response(speed, limits), maxTurnDeg(speed, limits) / limits.attackAngleLimitDeg());
  }

  public static double rateResponse(double mass) {
    // Fraction of the gap closed per step, 1 - e^(-1/inertia): inertia 1 gives about 0.632 and
    // inertia 2 about 0.393.
    return -Math.expm1(-1.0 / effectiveInertia(mass));
  }

  public static RVP_AttackAngleState step(Vec3 velocity, RVP_AttackAngleState input, Vec3 desired,
                                          RVP_AeroSteeringLimits limits, double mass) {
    RVP_AttackAngleState state = input.sanitized();
    Vec3 axis = velocity.m_82541_();
    Vec3 command = constrain(axis, desired, limits.attackAngleLimitDeg());
    RVP_AttackAngleState target = state.nearestRotation(command);
    double authority = response(velocity.m_82553_(), limits);
    double maxTurn = maxTurnDeg(velocity.m_82553_(), limits);
    double gain = rateResponse(mass);
    double pitchError = target.pitchDeg() - state.pitchDeg();
    double yawError = Mth.m_14175_(target.yawDeg() - state.yawDeg());
    double pitchRate = advanceRate(state.pitchRateDeg(), pitchError, authority, gain, maxTurn);
    double yawRate = advanceRate(state.yawRateDeg(), yawError, authority, gain, maxTurn);
    double pitch = state.pitchDeg() + pitchRate;
    double yaw = Mth.m_14175_(state.yawDeg() + yawRate);
    // If advanceRate returned exactly the error, the target is reached this step, so the stored
    // rate is zeroed and no momentum carries past it. The pose above has already used the full
    // rate.
    if (pitchError != 0.0 && pitchRate == pitchError) {
      pitchRate = 0.0;
    }
    if (yawError != 0.0 && yawRate == yawError) {
      yawRate = 0.0;
    }
    RVP_AttackAngleState next = new RVP_AttackAngleState(pitch, yaw, pitchRate, yawRate).foldPole();
    // limitTurn compares actual directions, so combined pitch and yaw motion is capped as one
    // angle rather than per axis.
    next = limitTurn(state, next, maxTurn);
    // The 1e-10 slack stops a state sitting on the cone edge from being re-projected because of
    // rounding.
    if (RVP_BallisticTrajectoryMath.angleBetween(axis, next.direction())
        > Math.toRadians(limits.attackAngleLimitDeg()) + 1.0E-10) {
      return constrainState(axis, next, limits.attackAngleLimitDeg());
    }
    return next;
  }

  /**
   * Moves the pose onto the cone. If the rates then point further out, it removes their outward
   * part by projecting against the pitch/yaw gradient of axis·direction. Finally it scales both
   * rates by the same factor so neither exceeds 90; for example, rates of 180 and 45 become 90 and
   * 22.5.
   */
  public static RVP_AttackAngleState constrainState(Vec3 axis, RVP_AttackAngleState state, double capDeg) {
    RVP_AttackAngleState pose = RVP_AttackAngleState.fromDirection(constrain(axis, state.direction(), capDeg),
        state.yawDeg());
    double pitch = Math.toRadians(pose.pitchDeg());
    double yaw = Math.toRadians(pose.yawDeg());
    double pitchGradient = axis.m_82526_(new Vec3(Math.sin(pitch) * Math.sin(yaw), -Math.cos(pitch),
        -Math.sin(pitch) * Math.cos(yaw)));
    double yawGradient = axis.m_82526_(new Vec3(-Math.cos(pitch) * Math.cos(yaw), 0.0,
        -Math.cos(pitch) * Math.sin(yaw)));
    double rateNormal = pitchGradient * state.pitchRateDeg() + yawGradient * state.yawRateDeg();
    double normalSquared = pitchGradient * pitchGradient + yawGradient * yawGradient;
    double pitchRate = state.pitchRateDeg();
    double yawRate = state.yawRateDeg();
    if (rateNormal < 0.0 && normalSquared > 1.0E-16) {
      pitchRate -= pitchGradient * rateNormal / normalSquared;
      yawRate -= yawGradient * rateNormal / normalSquared;
    }
    double scale = Math.max(1.0, Math.max(Math.abs(pitchRate), Math.abs(yawRate)) / 90.0);
    return new RVP_AttackAngleState(pose.pitchDeg(), pose.yawDeg(), pitchRate / scale, yawRate / scale);
  }

  /**
   * The rate eases from previous toward error×authority by gain, within ±maxTurn, and is replaced
   * by the error itself if it would overshoot in the same sign. Example: previous 0, error 10,
   * authority 0.5, gain 0.632 and maxTurn 20 give a target of 5 and a rate of about 3.16.
   */
  private static double advanceRate(double previous, double error, double authority, double gain, double maxTurn) {
    double target = Mth.m_14008_(error * authority, -maxTurn, maxTurn);
    double rate = Mth.m_14008_(previous + (target - previous) * gain, -maxTurn, maxTurn);
    return error != 0.0 && rate * error > 0.0 && Math.abs(rate) > Math.abs(error) ? error : rate;
  }

  private static RVP_AttackAngleState limitTurn(RVP_AttackAngleState state, RVP_AttackAngleState next,
                                                double maxTurn) {
    Vec3 body = state.direction();
    double turn = RVP_BallisticTrajectoryMath.angleBetween(body, next.direction());
    double cap = Math.toRadians(maxTurn);
    if (turn <= cap + 1.0E-12) {
      return next;
    }
    // Slerping by cap/turn keeps the original turn direction but shortens it to exactly maxTurn
    // degrees; the new rates are the resulting angle deltas.
    RVP_AttackAngleState clipped = state.nearestRotation(
        RVP_BallisticTrajectoryMath.slerpDirection(body, next.direction(), cap / turn));
    return new RVP_AttackAngleState(clipped.pitchDeg(), clipped.yawDeg(), clipped.pitchDeg() - state.pitchDeg(),
        Mth.m_14175_(clipped.yawDeg() - state.yawDeg())).foldPole();
  }

  /**
   * Directions within capDeg of axis pass through unchanged. Beyond the cap the result is slerped
   * from axis toward desired by cap/angle and lands on the cone edge; for example, a direction 30°
   * away with a 10° cap uses fraction 1/3.
   */
  public static Vec3 constrain(Vec3 axis, Vec3 desired, double capDeg) {
    double angle = RVP_BallisticTrajectoryMath.angleBetween(axis, desired);
    double cap = Math.toRadians(capDeg);
    return angle > cap ? RVP_BallisticTrajectoryMath.slerpDirection(axis, desired, cap / angle) : desired.m_82541_();
  }
}
