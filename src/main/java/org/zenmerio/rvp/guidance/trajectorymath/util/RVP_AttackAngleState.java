/*
 * Holds a body pose as pitch and yaw in degrees plus per-step rates, and converts between poses
 * and unit directions. direction() gives a vector whose second component is -sin(pitch), so
 * positive pitch points down. fromDirection inverts this and uses a fallback yaw when the
 * direction is near vertical. nearestRotation, foldPole and reanchorPoleYaw handle the two
 * pitch/yaw pairs that describe each direction, and the meaningless yaw at the poles.
 */
package org.zenmerio.rvp.guidance.trajectorymath.util;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public record RVP_AttackAngleState(double pitchDeg, double yawDeg, double pitchRateDeg, double yawRateDeg) {
  /**
   * Each direction is also pitch 180−p with yaw+180, and the pair with the smaller squared angular
   * distance from this state is returned with rates zeroed. Example: from pitch 80, yaw 0, a
   * canonical target of pitch 85, yaw 180 costs 25+32400, while its alternate of pitch 95, yaw 0
   * costs 225 and wins.
   */
  public RVP_AttackAngleState nearestRotation(Vec3 desired) {
    RVP_AttackAngleState canonical = fromDirection(desired, yawDeg);
    double pitchError = canonical.pitchDeg - pitchDeg;
    double yawError = Mth.m_14175_(canonical.yawDeg - yawDeg);
    double alternatePitch = canonical.pitchDeg >= 0.0 ? 180.0 - canonical.pitchDeg : -180.0 - canonical.pitchDeg;
    double alternateYaw = Mth.m_14175_(canonical.yawDeg + 180.0);
    double alternatePitchError = alternatePitch - pitchDeg;
    double alternateYawError = Mth.m_14175_(alternateYaw - yawDeg);
    return alternatePitchError * alternatePitchError + alternateYawError * alternateYawError
        < pitchError * pitchError + yawError * yawError
        ? new RVP_AttackAngleState(alternatePitch, alternateYaw, 0.0, 0.0) : canonical;
  }

  /**
   * Brings pitch past ±90 back into range by mirroring it and adding 180 to yaw. The pitch rate
   * flips sign so the motion continues the same way; for example, pitch 100 becomes pitch 80.
   */
  public RVP_AttackAngleState foldPole() {
    if (pitchDeg > 90.0) {
      return new RVP_AttackAngleState(180.0 - pitchDeg, Mth.m_14175_(yawDeg + 180.0), -pitchRateDeg, yawRateDeg);
    }
    if (pitchDeg < -90.0) {
      return new RVP_AttackAngleState(-180.0 - pitchDeg, Mth.m_14175_(yawDeg + 180.0), -pitchRateDeg, yawRateDeg);
    }
    return this;
  }

  public static RVP_AttackAngleState fromDirection(Vec3 direction, double fallbackYaw) {
    double horizontal = Math.hypot(direction.f_82479_, direction.f_82481_);
    return new RVP_AttackAngleState(Math.toDegrees(Math.atan2(-direction.f_82480_, horizontal)),
        horizontal < 1.0E-8 ? fallbackYaw : resolveHorizontalYaw(direction, fallbackYaw), 0.0, 0.0);
  }

  /**
   * Yaw is atan2(-first, third) in degrees. Null, non-finite or near-vertical input returns
   * fallbackYaw.
   */
  public static double resolveHorizontalYaw(Vec3 direction, double fallbackYaw) {
    if (direction == null || !Double.isFinite(direction.f_82479_) || !Double.isFinite(direction.f_82480_)
        || !Double.isFinite(direction.f_82481_)) {
      return fallbackYaw;
    }
    double horizontal = Math.hypot(direction.f_82479_, direction.f_82481_);
    return horizontal < 1.0E-8 ? fallbackYaw
        : Math.toDegrees(Math.atan2(-direction.f_82479_, direction.f_82481_));
  }

  /**
   * At pitch ±90, cos(pitch) is 0, so yaw has no effect on direction(). Only near that pole is yaw
   * replaced by the desired direction's horizontal heading and the yaw rate reset, so the next
   * step heads straight toward the target.
   */
  public RVP_AttackAngleState reanchorPoleYaw(Vec3 desiredDirection) {
    RVP_AttackAngleState current = sanitized();
    Vec3 body = current.direction();
    double bodyHorizontal = Math.hypot(body.f_82479_, body.f_82481_);
    if (bodyHorizontal >= 1.0E-4
        || desiredDirection == null || !Double.isFinite(desiredDirection.f_82479_) || !Double.isFinite(desiredDirection.f_82480_) || !Double.isFinite(desiredDirection.f_82481_)) {
      return current;
    }
    double desiredHorizontal = Math.hypot(desiredDirection.f_82479_, desiredDirection.f_82481_);
    if (desiredHorizontal < 1.0E-8) {
      return current;
    }
    double yaw = resolveHorizontalYaw(desiredDirection, current.yawDeg());
    return new RVP_AttackAngleState(current.pitchDeg(), yaw, current.pitchRateDeg(), 0.0).sanitized();
  }

  public Vec3 direction() {
    double pitch = Math.toRadians(pitchDeg);
    double yaw = Math.toRadians(yawDeg);
    return new Vec3(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
  }

  /**
   * Non-finite values become 0. Pitch and both rates go through Mth.m_14008_ with ±90, and yaw
   * goes through Mth.m_14175_.
   */
  public RVP_AttackAngleState sanitized() {
    return new RVP_AttackAngleState(Double.isFinite(pitchDeg) ? Mth.m_14008_(pitchDeg, -90.0, 90.0) : 0.0,
        Double.isFinite(yawDeg) ? Mth.m_14175_(yawDeg) : 0.0,
        Double.isFinite(pitchRateDeg) ? Mth.m_14008_(pitchRateDeg, -90.0, 90.0) : 0.0,
        Double.isFinite(yawRateDeg) ? Mth.m_14008_(yawRateDeg, -90.0, 90.0) : 0.0);
  }
}
