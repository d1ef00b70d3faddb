/*
 * Runs one projectile flight offline, with no shooter, and records a speed-against-distance curve
 * with motor and end marks. The constructor builds the bullet through the factory at the given
 * altitude, aims it along +Z at a Marker RANGE ahead, adds any carrier velocity and records the
 * first point. Each call to advance runs whole ticks (guidance with observe as the intent source,
 * then motion, then a sample) until the flight ends or the time budget runs out. The caller keeps
 * calling advance while it returns null; once finish has built the Curve, every later call returns
 * that same Curve.
 */
package org.zenmerio.rvp.entity.projectile;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Marker;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.zenmerio.rvp.guidance.RVP_EnumGuidanceType;
import org.zenmerio.rvp.guidance.RVP_GuidanceActiveConfig;
import org.zenmerio.rvp.guidance.RVP_GuidanceIntent;
import org.zenmerio.rvp.guidance.RVP_GuidanceRuntimeContext;
import org.zenmerio.rvp.guidance.RVP_GuidanceRuntimeController;
import org.zenmerio.rvp.guidance.RVP_RuntimeGuidanceSourceRegistry;
import org.zenmerio.rvp.weapon.core.RVP_ProjectileEntityFactory;
import org.zenmerio.rvp.weapon.data.RVP_EnumWeaponKind;
import org.zenmerio.rvp.weapon.data.RVP_WeaponData;

public final class RVP_WorkshopTrajectory {
  /**
   * Forward distance from launch to the target marker, and the highest distance a point can
   * record.
   */
  public static final int RANGE = 1500;

  /**
   * The distance is capped at distanceLimit, speed is the length of the velocity, and pulse is 0
   * for no burn, 1 for the first motor and 2 for the second pulse.
   */
  public record Point(double distance, double speed, int pulse) {}
  /**
   * The sample is the index in points that the mark belongs to.
   */
  public record Mark(int sample, String key) {}
  public record Curve(List<Point> points, List<Mark> marks, double peak) {}

  private final RVP_BaseBullet body;
  private final Marker target;
  private final int delayFuse;
  private final double distanceLimit;
  private final List<Point> points = new ArrayList<>();
  private final List<Mark> marks = new ArrayList<>();
  private double peak;
  private double distance;
  private Curve result;

  public RVP_WorkshopTrajectory(Level level, RVP_WeaponData data, int altitude, double carrierSpeed) {
    RVP_EnumWeaponKind kind = data.getWeaponKind();
    delayFuse = data.getDelayFuse();
    double detonation = data.getProjectileData().resolveSelfDestructDistance(kind);
    // A positive self-destruct distance is capped at RANGE: 800 gives 800, 2000 gives 1500, and 0
    // or less gives 1500.
    distanceLimit = detonation > 0.0 ? Math.min(detonation, RANGE) : RANGE;
    body = RVP_ProjectileEntityFactory.create(kind, null, level, data);
    Vec3 launch = new Vec3(0.0, altitude, 0.0);
    RVP_BaseBullet.AimRot aim = new RVP_BaseBullet.AimRot(0.0f, 0.0f);
    body.initFromWeapon(data, kind, null, null, launch, aim, new Vec3(0.0, 0.0, data.resolveMuzzleSpeed(kind)));
    // The marker is not added to the level here; guidance reads only its position and box.
    target = new Marker(EntityType.f_147036_, level);
    Vec3 targetPos = launch.m_82520_(0.0, 0.0, RANGE);
    target.m_146884_(targetPos);
    // The target box reaches 2 out from the target point on every axis.
    target.m_20011_(new AABB(targetPos, targetPos).m_82400_(2.0));
    body.setGuidanceTargetPos(targetPos);
    // GPS guidance gets only the position; every other type also tracks the marker entity.
    if (data.getGuidanceData().getGuidanceType() != RVP_EnumGuidanceType.GPS) {
      body.setTargetEntity(target);
    }

    // Carrier speed is added along the launch direction only when the weapon inherits vehicle
    // velocity.
    Vec3 carrier = data.isInheritVehicleVelocity() ? new Vec3(0.0, 0.0, carrierSpeed) : Vec3.f_82478_;
    body.captureLaunchVehicleVelocity(carrier);
    body.m_20256_(body.m_20184_().m_82549_(carrier));
    body.finalizeSpawnOrientation(aim);
    // The point at distance 0 is the baseline for the first ignition mark.
    sample();
  }

  /**
   * GPS and NONE use their registered source; HITL_CLOS_TV, LBR and SACLOS without semi-correction
   * steer at the marker's position as a point; other types follow the marker as an entity.
   */
  private RVP_GuidanceIntent observe(RVP_GuidanceRuntimeContext ctx) {
    RVP_GuidanceActiveConfig cfg = ctx.active();
    RVP_EnumGuidanceType type = cfg.guidanceType();
    if (type == RVP_EnumGuidanceType.GPS || type == RVP_EnumGuidanceType.NONE) {
      return RVP_RuntimeGuidanceSourceRegistry.get(type).evaluate(ctx);
    }
    boolean antiRadiation = type == RVP_EnumGuidanceType.HITL_CLOS_TV
      || type == RVP_EnumGuidanceType.LBR
      || (type == RVP_EnumGuidanceType.SACLOS && !cfg.semiCorrectionEnabled());
    return antiRadiation
      ? RVP_GuidanceIntent.point(target.m_20182_(), true, 1.0, type)
      : RVP_GuidanceIntent.entity(target, false, 1.0, type);
  }

  private void sample() {
    int pulse;
    // The second pulse is checked first, so it wins over the first motor's state.
    if (body.isSecondMotorPulseBurningNow()) pulse = 2;
    else {
      var motor = RVP_ProjectileMotion.resolvePIPMotorState(body);
      pulse = motor.burning() ? 1 : 0;
    }
    int previous = points.isEmpty() ? 0 : points.get(points.size() - 1).pulse();
    int sample = points.size();
    // A change of state at one sample can add two marks. For example, going from 1 to 2 adds
    // "burnout" and then "ignition2", both at the index this point will take.
    if (previous > 0 && pulse != previous) marks.add(new Mark(sample, previous == 1 ? "burnout" : "burnout2"));
    if (pulse > 0 && pulse != previous) marks.add(new Mark(sample, pulse == 1 ? "ignition" : "ignition2"));
    double speed = body.m_20184_().m_82553_();
    peak = Math.max(peak, speed);
    points.add(new Point(distance, speed, pulse));
  }

  public Curve advance(long budgetNanos) {
    long begin = System.nanoTime();
    while (result == null) {
      Vec3 before = body.m_20182_();
      body.f_19860_ = body.m_146909_();
      body.f_19859_ = body.m_146908_();
      body.f_19797_++;
      body.updateCount++;
      String done = null;

      // The fuse is checked before any motion, so the tick that fires it adds no point, and the
      // end mark falls on the previous sample.
      if (delayFuse > 0 && body.updateCount >= delayFuse) done = "end";
      else {
        body.prepareKinematicGuidanceTick();
        RVP_GuidanceRuntimeController.tick(body, this::observe);
        RVP_ProjectileMotion.finishAttackAngleGuidance(body);
        body.tickMotion();
        body.life--;
        Vec3 after = body.m_20182_();
        Vec3 step = after.m_82546_(before);
        double stepLen = step.m_82553_();
        double speed = body.m_20184_().m_82553_();
        // A non-finite step or speed ends the run before it is sampled, so the curve holds only
        // finite values.
        if (!Double.isFinite(stepLen) || !Double.isFinite(speed)) done = "invalid";
        else {
          boolean reached = distance + stepLen >= distanceLimit;
          // The distance is clamped at the limit. For example, 1495 plus a step of 10 with a limit
          // of 1500 records 1500 and counts as reached.
          distance = reached ? distanceLimit : distance + stepLen;
          sample();
          // closest approach of this tick's path segment to the target
          Vec3 toTarget = target.m_20182_().m_82546_(before);
          // This projects the target onto the step and clamps it to the range 0 to 1. A
          // zero-length step uses its start point.
          double segment = stepLen > 0.0
            ? Math.min(1.0, Math.max(0.0, toTarget.m_82526_(step) / step.m_82556_()))
            : 0.0;
          // A squared distance of 4 means the closest point on this tick's path came within 2 of
          // the target.
          boolean detonated = reached
            || toTarget.m_82546_(step.m_82490_(segment)).m_82556_() <= 4.0
            || after.f_82480_ <= 0.0
            || body.life < 0
            || !body.m_6084_();
          if (detonated) done = "end";
          else if (body.f_19797_ >= 600) done = "timeout";
        }
      }
      if (done != null) return finish(done);
      // The budget is checked only after a whole tick, so a call can run past it by up to one tick
      // and then return null.
      if (System.nanoTime() - begin >= budgetNanos) return result;
    }
    return result;
  }

  private Curve finish(String key) {
    // The mark goes on the last point; points is never empty because the constructor has already
    // sampled.
    marks.add(new Mark(points.size() - 1, key));
    result = new Curve(List.copyOf(points), List.copyOf(marks), peak);
    return result;
  }
}
