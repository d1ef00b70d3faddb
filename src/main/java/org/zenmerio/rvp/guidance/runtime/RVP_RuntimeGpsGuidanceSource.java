/*
 * Supplies GPS intents for the stored target position, optionally routed along the preset climb,
 * cruise and dive path. The waypoints are captured once on the projectile after the launch window
 * and read back every tick, so the path does not change in flight. Waypoint choice is plain
 * geometry: passed projects the current position onto each launch-to-waypoint leg in the
 * horizontal plane.
 */
package org.zenmerio.rvp.guidance.runtime;

import net.minecraft.world.phys.Vec3;

import org.zenmerio.rvp.entity.projectile.RVP_BaseBullet;
import org.zenmerio.rvp.guidance.RVP_EnumGuidanceType;
import org.zenmerio.rvp.guidance.RVP_GuidanceIntent;
import org.zenmerio.rvp.guidance.RVP_GuidanceRuntimeContext;
import org.zenmerio.rvp.guidance.RVP_PresetBallisticProfile;
import org.zenmerio.rvp.guidance.RVP_RuntimeGuidanceSource;

/**
 * GPS: flies to the stored target coordinates. With a preset profile the path goes through its
 * waypoints, set once the launch window (cold launch, ignition delay) is over: the top of the
 * climb, then the start of the dive, then the target. A waypoint counts as passed once the missile
 * is horizontally as far along as it.
 */
public final class RVP_RuntimeGpsGuidanceSource implements RVP_RuntimeGuidanceSource {
    @Override
    public RVP_EnumGuidanceType type() {
        return RVP_EnumGuidanceType.GPS;
    }

    @Override
    public RVP_GuidanceIntent evaluate(RVP_GuidanceRuntimeContext context) {
        RVP_BaseBullet projectile = context.projectile();
        Vec3 target = projectile.getTargetPos();
        if (target == null) {
            return RVP_GuidanceIntent.failed(type());
        }
        RVP_PresetBallisticProfile profile = RVP_PresetBallisticProfile.of(context.data().getGuidanceData());
        // Terminal phase or an inactive profile skips the waypoints and homes straight at the
        // target.
        if (!profile.active() || projectile.getGuidancePhaseState().isTerminal()) {
            return RVP_GuidanceIntent.point(target, false, 1.0D, type());
        }
        // Until the later of cold launch time and ignition delay the source fails, leaving the
        // missile unsteered. The launch point is taken from where the missile is when the window
        // ends, not from where it was fired.
        int window = Math.max(projectile.getColdLaunchTimeTick(), context.data().getResolvedIgnitionDelayTick());
        if (!projectile.hasPresetProfileInitialized()) {
            if (projectile.getFlightTickCount() < window) {
                return RVP_GuidanceIntent.failed(type());
            }
            Vec3 launch = projectile.m_20182_();
            projectile.initializePresetProfile(launch, profile.ascentPoint(launch, target), profile.overheadPoint(launch, target));
        }
        Vec3 launch = projectile.getPresetLaunchPosition();
        Vec3 here = projectile.m_20182_();
        // Checked from the last waypoint back, so once the overhead point is passed the missile
        // stays on the target even if it drifts back.
        Vec3 waypoint = passed(launch, here, projectile.getPresetOverheadPosition()) ? target
                : passed(launch, here, projectile.getPresetAscentPosition()) ? projectile.getPresetOverheadPosition()
                : projectile.getPresetAscentPosition();
        return RVP_GuidanceIntent.point(waypoint, false, 1.0D, type());
    }

    static boolean passed(Vec3 launch, Vec3 here, Vec3 waypoint) {
        double wx = waypoint.f_82479_ - launch.f_82479_;
        double wz = waypoint.f_82481_ - launch.f_82481_;
        double lengthSq = wx * wx + wz * wz;
        // A waypoint horizontally on the launch point counts as already passed, since there is no
        // leg to measure progress along.
        if (lengthSq <= 1.0E-6D) {
            return true;
        }
        // Compares the dot product with the leg's squared length, which is the point where the
        // missile's projection reaches the waypoint. Example: leg (200, 0) and missile at (150, 0)
        // give 30000 against 40000, so the waypoint is not passed.
        return ((here.f_82479_ - launch.f_82479_) * wx + (here.f_82481_ - launch.f_82481_) * wz) >= lengthSq;
    }
}
