/*
 * Holds projectile_data as Gson reads it and resolves the motor, drag, turning and steering
 * values. Propulsion is gated in steps. usesPropulsion needs a well-formed rocket engine, and
 * usesSecondPulse needs propulsion plus its own thrust and burn time. When a step fails, the
 * resolved burn times drop to 0. resolveTurningFactor uses the resolved burn time to switch
 * factors, and resolveAeroSteeringLimits packs the turning factor, the max G and the altitude drag
 * factor into one RVP_AeroSteeringLimits.
 */
package org.zenmerio.rvp.weapon.data;

import com.google.gson.annotations.SerializedName;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.rvp.guidance.trajectorymath.util.RVP_AeroSteeringLimits;

/**
 * projectile_data: the projectile's launch speed, its rocket motor (mass in kg, below 1 read as
 * tonnes; thrust in N; burn times in ticks; an optional second pulse), drag, steering limits and
 * self-destruct. A rocket_engine without positive mass, thrust and burn time is misconfigured and
 * gives no propulsion.
 */
public class RVP_ProjectileData {
    /** Sea level of a normal world; the air thins above it. */
    private static final double SEA_LEVEL = 63.0D;
    private static final float DEFAULT_TURNING_FACTOR = 0.1f;

    @SerializedName("launch_speed") private float launchSpeed;
    @SerializedName("rocket_engine") private boolean rocketEngine;
    @SerializedName("mass") private float mass;
    /**
     * Boxed so a missing dry mass is null; getDryMass then uses the full mass.
     */
    @SerializedName("dry_mass") private Float dryMass;
    @SerializedName("thrust") private float thrust;
    @SerializedName("motor_burn_time") private float motorBurnTime;
    @SerializedName("second_pulse_thrust") private float secondPulseThrust;
    @SerializedName("second_pulse_burn_time") private float secondPulseBurnTime;
    @SerializedName("drag_coefficient") private float dragCoefficient;
    /**
     * A value of 0 or less turns the altitude drag off in resolveAltitudeDragFactor.
     */
    @SerializedName("altitude_drag_scale_height") private float altitudeDragScaleHeight;
    @SerializedName("constant_speed") private boolean constantSpeed;
    /**
     * Boxed so hasTurningFactor can tell an unset factor from one set explicitly.
     */
    @SerializedName("turning_factor") private Float turningFactor;
    @SerializedName("turning_factor_after_burnout") private Float turningFactorAfterBurnout;
    @SerializedName("rvp_max_g") private Double rvpMaxG;
    @SerializedName("aero_steering") private boolean aeroSteering;
    @SerializedName("aero_reference_speed") private double aeroReferenceSpeed;
    @SerializedName("attack_angle") private boolean attackAngle;
    @SerializedName("attack_angle_limit") private double attackAngleLimit = 15.0D;
    @SerializedName("turn_rate_limit") private double turnRateLimit;
    @SerializedName("self_destruct_distance") private float selfDestructDistance;
    @SerializedName("self_destruct_explode") private boolean selfDestructExplode = true;
    @SerializedName("block_collision_safe_tick") private int blockCollisionSafeTick;
    @SerializedName("engine_nozzle_offset") private float[] engineNozzleOffset;
    @SerializedName("flame_scale") private float flameScale = 1.0f;

    public float getLaunchSpeed() { return launchSpeed; }
    public boolean hasRocketEngine() { return rocketEngine; }

    public boolean isRocketEngineMisconfigured() {
        // Checked only when rocket_engine is true, so a weapon without an engine is never
        // misconfigured. Example: mass 50, thrust 0 and burn time 40 is misconfigured, so the
        // weapon gets no propulsion.
        return rocketEngine && !(mass > 0.0f && thrust > 0.0f && motorBurnTime > 0.0f);
    }

    public boolean usesPropulsion() {
        return rocketEngine && !isRocketEngineMisconfigured();
    }

    public boolean usesSecondPulse() {
        return usesPropulsion() && secondPulseThrust > 0.0f && secondPulseBurnTime > 0.0f;
    }

    /** 0 without propulsion. */
    public float getResolvedMotorBurnTime() { return usesPropulsion() ? motorBurnTime : 0.0f; }
    /**
     * Returns 0 unless the second pulse is usable, which itself needs propulsion.
     */
    public float getResolvedSecondPulseBurnTime() { return usesSecondPulse() ? secondPulseBurnTime : 0.0f; }
    public float getMass() { return mass; }
    /**
     * A dry mass that is left out, null or not positive gives the full mass, and one above the
     * mass is capped to it, e.g. mass 80 with dry_mass 100 gives 80.
     */
    public float getDryMass() { return dryMass == null || dryMass <= 0.0f ? mass : Math.min(dryMass, mass); }
    public float getThrust() { return thrust; }
    public float getSecondPulseThrust() { return secondPulseThrust; }
    /**
     * A negative coefficient reads as 0.
     */
    public double getResolvedDragCoefficient() { return Math.max(0.0f, dragCoefficient); }
    public boolean isConstantSpeed() { return constantSpeed; }

    /**
     * Air density relative to sea level at a height: e^(-(y - 63) / scale height), 1 at and below
     * sea level or without a scale height. A scale height of 400 gives about 0.61 at y 263.
     */
    public double resolveAltitudeDragFactor(int altitude) {
        // !(x > 0) is also true for NaN, so a NaN scale height gives 1 as well. The altitude is
        // compared with 63, so y 63 still gives 1.
        if (!(altitudeDragScaleHeight > 0.0f) || altitude <= SEA_LEVEL) return 1.0D;
        return Math.exp(-(altitude - SEA_LEVEL) / altitudeDragScaleHeight);
    }

    public boolean hasTurningFactor() { return turningFactor != null; }

    /** The share of its heading a guided round may turn per tick; 0.1 when unset. */
    public float getTurningFactor() { return turningFactor == null ? DEFAULT_TURNING_FACTOR : turningFactor; }

    /** The turning factor at a flight tick: after the motor burns out the after-burnout one, when set. */
    public float resolveTurningFactor(int flightTick) {
        float base = getTurningFactor();
        // Example: with burn time 40 and an after-burnout factor of 0.05, the result is the base
        // 0.1 up to tick 40 and 0.05 from tick 41. Without propulsion the resolved burn time is 0,
        // but the propulsion check keeps the base factor.
        return turningFactorAfterBurnout != null && usesPropulsion() && flightTick > getResolvedMotorBurnTime()
                ? turningFactorAfterBurnout : base;
    }

    /** The largest turning factor over a flight of this many ticks. */
    public float maximumTurningFactor(int life) {
        // Only the first and last ticks are compared, which covers the whole flight because the
        // factor changes at most once, at burnout.
        float max = resolveTurningFactor(0);
        return Math.max(max, resolveTurningFactor(Math.max(0, life)));
    }

    /**
     * Null, zero, negative values, NaN and infinities all count as no limit.
     */
    public boolean hasRvpMaxG() { return rvpMaxG != null && rvpMaxG > 0.0D && Double.isFinite(rvpMaxG); }

    /** The max-G limit, or null when the weapon sets none. */
    @Nullable public Double getRvpMaxG() { return hasRvpMaxG() ? rvpMaxG : null; }

    public RVP_AeroSteeringLimits resolveAeroSteeringLimits(double speed, double altitude) {
        // Uses the launch turning factor, taken at flight tick 0.
        return resolveAeroSteeringLimits(speed, altitude, resolveTurningFactor(0), 0);
    }

    /**
     * The steering limits at this speed (blocks per tick) and height. The reference speed is
     * aero_reference_speed when set, else the given speed.
     */
    public RVP_AeroSteeringLimits resolveAeroSteeringLimits(double speed, double altitude, float turningFactor, int flightTick) {
        // Without a reference speed the current speed is used, with a floor of 0.01, so a stopped
        // round still gives a positive reference.
        double reference = aeroReferenceSpeed > 0.0D ? aeroReferenceSpeed : Math.max(speed, 0.01D);
        // The altitude is floored to a block height before the drag factor is taken, e.g. 262.9
        // becomes 262.
        return new RVP_AeroSteeringLimits(aeroSteering, attackAngle, attackAngleLimit, turnRateLimit,
                getRvpMaxG(), turningFactor, reference, resolveAltitudeDragFactor((int) Math.floor(altitude)));
    }

    /** A positive self-destruct distance (blocks); 0 for kinds without a projectile. */
    public double resolveSelfDestructDistance(RVP_EnumWeaponKind kind) {
        // LASER and TARGETING_POD always give 0; other kinds clamp a negative distance to 0.
        if (kind == RVP_EnumWeaponKind.LASER || kind == RVP_EnumWeaponKind.TARGETING_POD) return 0.0D;
        return Math.max(0.0f, selfDestructDistance);
    }

    public boolean isSelfDestructExplode() { return selfDestructExplode; }
    public int getBlockCollisionSafeTick() { return Math.max(0, blockCollisionSafeTick); }

    /** The nozzle's model offset [x, y, z], or null when the JSON gives none (or not three values). */
    @Nullable public float[] getEngineNozzleOffset() {
        // Returns a clone so callers cannot change the stored offset; an array of two or four
        // values is ignored.
        return engineNozzleOffset != null && engineNozzleOffset.length == 3 ? engineNozzleOffset.clone() : null;
    }

    public float getFlameScale() { return flameScale; }
}
