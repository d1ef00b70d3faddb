/*
 * Holds the preset lofted-path settings, mapped from JSON through Gson field names, and turns them
 * into waypoints. Sources get a profile through of, which substitutes the shared NONE instance so
 * callers never see null. The GPS source computes ascentPoint and overheadPoint once per flight
 * from the launch and target positions, and plan packages every field for the trajectory math.
 */
package org.zenmerio.rvp.guidance;

import com.google.gson.annotations.SerializedName;

import net.minecraft.world.phys.Vec3;

import org.zenmerio.rvp.guidance.trajectorymath.util.RVP_BallisticTrajectoryPlan;
import org.zenmerio.rvp.weapon.data.RVP_GuidanceData;

/**
 * guidance_data.preset_ballistic: a preset (lofted) path for GPS weapons. The missile climbs to
 * cruise_altitude above its launch point within max_ascent_lead blocks, cruises, and dives from
 * dive_radius blocks short of the target, starting the dive at cruise_altitude *
 * dive_altitude_factor above the target. Active when cruise_altitude is positive.
 */
public final class RVP_PresetBallisticProfile {
    /**
     * Returned for every weapon without a profile, so all of them share this one instance, whose
     * cruise_altitude of 0 leaves it inactive.
     */
    public static final RVP_PresetBallisticProfile NONE = new RVP_PresetBallisticProfile();

    @SerializedName("cruise_altitude") private double cruiseAltitude;
    /**
     * These defaults hold for keys absent from the JSON only when Gson builds the object through
     * the no-argument constructor; cruise_altitude has no default and stays 0, so the profile is
     * inactive.
     */
    @SerializedName("max_ascent_lead") private double maxAscentLead = 200.0D;
    @SerializedName("dive_radius") private double diveRadius = 150.0D;
    @SerializedName("dive_altitude_factor") private double diveAltitudeFactor = 1.0D;
    @SerializedName("dive_lead_factor") private double diveLeadFactor = 1.0D;
    @SerializedName("tactical_maneuver_amplitude") private double tacticalManeuverAmplitude;

    public static RVP_PresetBallisticProfile of(RVP_GuidanceData data) {
        RVP_PresetBallisticProfile profile = data == null ? null : data.getPresetBallistic();
        return profile == null ? NONE : profile;
    }

    public boolean active() {
        return cruiseAltitude > 0.0D;
    }

    public RVP_BallisticTrajectoryPlan plan(Vec3 launch) {
        return new RVP_BallisticTrajectoryPlan(launch, cruiseAltitude, maxAscentLead, diveRadius,
                diveAltitudeFactor, diveLeadFactor, tacticalManeuverAmplitude);
    }

    /**
     * The top of the climb: up to max_ascent_lead (at most half the way) toward the target, at
     * cruise altitude above the launch point.
     */
    public Vec3 ascentPoint(Vec3 launch, Vec3 target) {
        Vec3 flat = new Vec3(target.f_82479_ - launch.f_82479_, 0.0D, target.f_82481_ - launch.f_82481_);
        double distance = flat.m_82553_();
        // Example: from launch at the origin to a target 1000 blocks away horizontally, with lead
        // 200 and cruise 300, the climb tops out 200 blocks toward the target at launch height
        // plus 300. A 100-block shot caps the lead at 50. A target straight above or below gives
        // no horizontal lead.
        Vec3 lead = distance <= 1.0E-6D ? Vec3.f_82478_ : flat.m_82490_(Math.min(maxAscentLead, distance * 0.5D) / distance);
        return launch.m_82520_(lead.f_82479_, cruiseAltitude, lead.f_82481_);
    }

    /**
     * Where the dive starts: dive_radius * dive_lead_factor short of the target, at cruise altitude
     * * dive_altitude_factor above it (never below the cruise height).
     */
    public Vec3 overheadPoint(Vec3 launch, Vec3 target) {
        // The flat vector points from the target back toward the launch, so scaling it places the
        // dive start on the launch side.
        Vec3 flat = new Vec3(launch.f_82479_ - target.f_82479_, 0.0D, launch.f_82481_ - target.f_82481_);
        double distance = flat.m_82553_();
        // Example: dive_radius 150 with a lead factor of 1 and a target 1000 away puts the point
        // 150 short. A target only 100 away caps it at 100, which is the launch column itself.
        double back = Math.min(diveRadius * diveLeadFactor, distance);
        Vec3 offset = distance <= 1.0E-6D ? Vec3.f_82478_ : flat.m_82490_(back / distance);
        // Example: launch Y 64, target Y 80, cruise 300 and factor 0.5 give max(364, 230) = 364.
        double height = Math.max(launch.f_82480_ + cruiseAltitude, target.f_82480_ + cruiseAltitude * diveAltitudeFactor);
        return new Vec3(target.f_82479_ + offset.f_82479_, height, target.f_82481_ + offset.f_82481_);
    }

    public double tacticalManeuverAmplitude() {
        return tacticalManeuverAmplitude;
    }
}
