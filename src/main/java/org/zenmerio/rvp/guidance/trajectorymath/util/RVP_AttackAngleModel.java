/*
 * Turns an attack-angle state into a velocity update. Both solve overloads fall back to finite
 * inputs and return zero angle and zero rates when speed is tiny, limits are null or attack angle
 * is disabled. Otherwise they advance the state through RVP_AttackAngleInertiaModel.step and then
 * call evaluateBody. evaluateBody converts the body's offset from the velocity into a load
 * fraction, a normal g and a turn angle. It then rotates the velocity toward the body by that turn
 * while keeping the speed.
 */
package org.zenmerio.rvp.guidance.trajectorymath.util;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.zenmerio.vehicle.vehicle.PhysicsEngine;

public final class RVP_AttackAngleModel {
  public static final boolean INERTIA_ENABLED = true;
  private static final double EPSILON = 1.0E-8;
  private static final double G_CONTROL_RESPONSE = 0.5;

  private RVP_AttackAngleModel() {
  }

  /**
   * Direction-based entry point with a fixed yaw fallback of 0 and mass of 100. It uses (0,0,1)
   * when neither the body nor the velocity is usable.
   */
  public static RVP_AttackAngleSolution solve(Vec3 velocity, Vec3 bodyDirection, Vec3 desiredDirection,
                                              RVP_AeroSteeringLimits limits) {
    Vec3 body = valid(bodyDirection) && bodyDirection.m_82556_() > 1.0E-16 ? bodyDirection
        : valid(velocity) && velocity.m_82556_() > 1.0E-16 ? velocity
        : new Vec3(0.0, 0.0, 1.0);
    return solve(velocity, RVP_AttackAngleState.fromDirection(body, 0.0), desiredDirection, limits, 100.0);
  }

  public static RVP_AttackAngleSolution solve(Vec3 velocity, RVP_AttackAngleState state,
                                              Vec3 desiredDirection, RVP_AeroSteeringLimits limits, double mass) {
    Vec3 current = valid(velocity) ? velocity : Vec3.f_82478_;
    state = state.sanitized();
    Vec3 body = state.direction();
    if (current.m_82553_() <= EPSILON || limits == null || !limits.attackAngleEnabled()) {
      return new RVP_AttackAngleSolution(current, body, 0.0, 0.0, 0.0,
          new RVP_AttackAngleState(state.pitchDeg(), state.yawDeg(), 0.0, 0.0));
    }
    Vec3 axis = current.m_82541_();
    Vec3 desired = valid(desiredDirection) && desiredDirection.m_82556_() > 1.0E-16
        ? desiredDirection.m_82541_() : axis;
    RVP_AttackAngleState step = RVP_AttackAngleInertiaModel.step(current, state, desired, limits, mass);
    return evaluateBody(current, step, limits);
  }

  public static RVP_AttackAngleSolution evaluateBody(Vec3 current, RVP_AttackAngleState state,
                                                     RVP_AeroSteeringLimits limits) {
    Vec3 axis = current.m_82541_();
    Vec3 body = state.direction();
    double cap = Math.toRadians(limits.attackAngleLimitDeg());
    double angle = RVP_BallisticTrajectoryMath.angleBetween(axis, body);
    if (angle > cap) {
      state = RVP_AttackAngleInertiaModel.constrainState(axis, state, limits.attackAngleLimitDeg());
      body = state.direction();
      angle = cap;
    }
    // Load scales with sin(angle)/sin(cap) and reaches 1 at the cap; for example, a 20° cap with a
    // 10° angle gives 0.174/0.342 ≈ 0.51.
    double load = Math.sin(angle) / Math.sin(cap);
    double normalG = RVP_AeroSteeringModel.availableGs(current.m_82553_(), limits) * load;
    // 2·asin(Δv/(2·speed)) is the angle whose chord on a circle of radius speed equals the normal
    // velocity change normalG·G. The asin argument goes through Mth.m_14008_ with 0 and 1.
    double turn = 2.0 * Math.asin(Mth.m_14008_(normalG * PhysicsEngine.G / (2.0 * current.m_82553_()), 0.0, 1.0));
    if (Double.isFinite(limits.turnRateLimitDegPerTick()) && limits.turnRateLimitDegPerTick() > 0.0) {
      turn = Math.min(turn, Math.toRadians(limits.turnRateLimitDegPerTick()));
    }
    // The turn never exceeds the current attack angle, so the velocity cannot swing past the body;
    // a non-finite turn becomes 0.
    turn = Double.isFinite(turn) ? Math.min(turn, angle) : 0.0;
    Vec3 next = angle > EPSILON && turn > 0.0
        ? RVP_BallisticTrajectoryMath.slerpDirection(axis, body, turn / angle).m_82490_(current.m_82553_())
        : current;
    return new RVP_AttackAngleSolution(next, body, angle, Mth.m_14008_(load, 0.0, 1.0), turn, state);
  }

  public static double bodyResponse(RVP_AeroSteeringLimits limits) {
    // When rvpMaxGs is set the response is fixed at 0.5; otherwise turningFactor is used, passed
    // through Mth.m_14008_ with 0 and 1.
    return limits.rvpMaxGs() != null ? G_CONTROL_RESPONSE : Mth.m_14008_(limits.turningFactor(), 0.0, 1.0);
  }

  /**
   * The same sine ratio as evaluateBody, but without any state. It returns 0 for invalid or
   * near-zero vectors and for limits outside the open range 0 to 90 degrees.
   */
  public static double loadFactor(Vec3 velocity, Vec3 body, double limitDeg) {
    if (!valid(velocity) || !valid(body) || velocity.m_82556_() <= 1.0E-16 || body.m_82556_() <= 1.0E-16
        || !Double.isFinite(limitDeg) || limitDeg <= 0.0 || limitDeg >= 90.0) {
      return 0.0;
    }
    double angle = RVP_BallisticTrajectoryMath.angleBetween(velocity, body);
    double cap = Math.toRadians(limitDeg);
    return Math.sin(Math.min(angle, cap)) / Math.sin(cap);
  }

  private static boolean valid(Vec3 value) {
    return value != null && RVP_BallisticTrajectoryMath.isFinite(value);
  }
}
