/*
 * Carries one RVP weapon's settings as Gson reads them and derives the values the rest of the mod
 * asks for. parse reads through RVP_WeaponDataJson, so a bad value fails with its key, then stamps
 * the weapon kind, which Gson never fills. registerWeaponKinds wires parse into the vehicle mod
 * for every kind. Most *_data getters create a default object on the first call and store it, so
 * later calls share and keep that instance. The resolve methods combine top-level keys with
 * sub-objects, taking overrides first and clamping or falling back to defaults.
 */
package org.zenmerio.rvp.weapon.data;

import java.util.EnumSet;
import java.util.Set;

import com.google.gson.JsonObject;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.rvp.guidance.RVP_EnumGuidanceType;
import org.zenmerio.rvp.guidance.RVP_GuidanceActiveConfig;
import org.zenmerio.rvp.guidance.RVP_GuidanceModelResolver;
import org.zenmerio.rvp.guidance.RVP_GuidancePhase;
import org.zenmerio.rvp.weapon.core.RVP_ProjectileWeapon;
import org.zenmerio.vehicle.custom.VehicleWeaponManager;
import org.zenmerio.vehicle.custom.serialize.GsonUtil;
import org.zenmerio.vehicle.custom.weapon.data.BaseVehicleWeaponData;
import org.zenmerio.vehicle.vehicle.PhysicsEngine;

/**
 * One RVP weapon as the vehicle mod loads it from weapon JSON whose type is one of the
 * RVP_EnumWeaponKind ids. Top-level keys hold the round's flight (life and fuse delay in ticks,
 * velocity in blocks per tick); the *_data objects hold guidance, firing, fuses, the projectile,
 * effects, detonation, collision, targeting pod, submunitions and visual effects. Every sub-object
 * left out reads as its defaults.
 */
public class RVP_WeaponData extends BaseVehicleWeaponData {
    /** Seeker-based guidance: the projectile homes on what its own seeker sees. */
    private static final Set<RVP_EnumGuidanceType> HOMING = EnumSet.of(RVP_EnumGuidanceType.IR, RVP_EnumGuidanceType.AIR,
            RVP_EnumGuidanceType.ARH, RVP_EnumGuidanceType.SARH, RVP_EnumGuidanceType.ARM, RVP_EnumGuidanceType.SALH,
            RVP_EnumGuidanceType.LH, RVP_EnumGuidanceType.TV, RVP_EnumGuidanceType.ATV);
    /** Guidance whose seeker must hold a lock before launch. */
    private static final Set<RVP_EnumGuidanceType> LOCK_BEFORE_LAUNCH = EnumSet.of(RVP_EnumGuidanceType.IR,
            RVP_EnumGuidanceType.AIR, RVP_EnumGuidanceType.ARH, RVP_EnumGuidanceType.SARH, RVP_EnumGuidanceType.ARM,
            RVP_EnumGuidanceType.TV);

    /** Set from the JSON type when loaded; never read from the JSON itself. */
    private transient RVP_EnumWeaponKind weaponKind = RVP_EnumWeaponKind.MACHINEGUN;

    /**
     * Read as given; getMaxCapacity raises 0 or a negative value to 1.
     */
    @SerializedName("max_capacity") private int maxCapacity = 1;
    @SerializedName("life") private int life = 200;
    /**
     * 0 when absent; only machine guns use it as muzzle speed, through resolveMuzzleSpeed.
     */
    @SerializedName("velocity") private float velocity;
    @SerializedName("gravity") private float gravity;
    @SerializedName("friction") private float friction = 0.99f;
    @SerializedName("delay_fuse") private int delayFuse;
    @SerializedName("bounce_fuse_tick") private int bounceFuseTick;
    @SerializedName("wall_penetration") private int wallPenetration;
    @SerializedName("proximity_fuse_dist") private float proximityFuseDist;
    @SerializedName("proximity_fuse_direct_damage") private float proximityFuseDirectDamage;
    /**
     * Boxed so an absent key can be told apart from 0; resolveProximityFuseExplosionDamage turns
     * null into 0.
     */
    @SerializedName("proximity_fuse_explosion_damage") private Float proximityFuseExplosionDamage;
    @SerializedName("ignition_delay_tick") private int ignitionDelayTick;
    @SerializedName("inherit_vehicle_velocity") private boolean inheritVehicleVelocity = true;
    @SerializedName("laser_from_optical_sight") private boolean laserFromOpticalSight;
    @SerializedName("enable_ir_hmd") private boolean enableIrHmd;
    /**
     * Boxed; null, 0 or a negative value makes resolveLaunchSeekerFullFov use the guidance data's
     * max lock angle instead.
     */
    @SerializedName("launch_seeker_fov") private Float launchSeekerFov;
    @SerializedName("workshop_icon") private String workshopIcon;
    /**
     * The top-level explosion, used only when detonate_data has no explosion_data of its own.
     */
    @SerializedName("explosion") private RVP_Explosion explosion;

    /**
     * The field's adapter reads guidance_data as RVP_GuidanceData or as a subclass chosen by its
     * guidance_type.
     */
    @SerializedName("guidance_data") @JsonAdapter(RVP_WeaponDataJson.GuidanceDataFactory.class)
    private RVP_GuidanceData guidanceData;
    @SerializedName("fire_data") private RVP_FireData fireData;
    @SerializedName("fuse_data") private RVP_FuseData fuseData;
    @SerializedName("projectile_data") private RVP_ProjectileData projectileData;
    @SerializedName("effects_data") private RVP_EffectsData effectsData;
    @SerializedName("detonate_data") private RVP_DetonateData detonateData;
    @SerializedName("collision_data") private RVP_CollisionData collisionData;
    @SerializedName("targeting_pod_data") private RVP_TargetingPodData targetingPodData;
    @SerializedName("submunition_data") private RVP_SubmunitionData submunitionData;
    @SerializedName("visual_effect_data") private RVP_VisualEffectData visualEffectData;
    @SerializedName("misc_data") private RVP_MiscData miscData;
    @SerializedName("ccip_marker") private RVP_CcipMarkerData ccipMarker;

    /**
     * Reads weapon JSON of this kind with the vehicle mod's Gson; a value of the wrong type is
     * refused with a JsonParseException naming the key.
     */
    public static RVP_WeaponData parse(JsonObject json, RVP_EnumWeaponKind kind) {
        // Gson never fills the transient weaponKind, so the kind passed in is set here after
        // reading; a null result is returned without it.
        RVP_WeaponData data = RVP_WeaponDataJson.read(GsonUtil.GSON, json, RVP_WeaponData.class);
        if (data != null) {
            data.weaponKind = kind;
        }
        return data;
    }

    /**
     * Makes every RVP_EnumWeaponKind a weapon kind of the vehicle mod: weapon JSON of its type is
     * read with parse and builds an RVP_ProjectileWeapon (an RVP_WeaponBase for lasers and pods).
     */
    public static void registerWeaponKinds() {
        for (RVP_EnumWeaponKind kind : RVP_EnumWeaponKind.values()) {
            // Each kind registers its own typeId, and the lambda captures that kind, so JSON of
            // that type is parsed with it.
            VehicleWeaponManager.registerWeaponType(kind.typeId(), json -> parse(json, kind), RVP_ProjectileWeapon::create);
        }
    }

    public RVP_EnumWeaponKind getWeaponKind() { return weaponKind; }

    public RVP_GuidanceData getGuidanceData() {
        // Stores the default so that later calls, and any changes made to it, share one instance;
        // the other *_data getters follow the same pattern.
        if (guidanceData == null) guidanceData = new RVP_GuidanceData();
        return guidanceData;
    }

    public RVP_FireData getFireData() {
        if (fireData == null) fireData = new RVP_FireData();
        return fireData;
    }

    public RVP_FuseData getFuseData() {
        if (fuseData == null) fuseData = new RVP_FuseData();
        return fuseData;
    }

    public RVP_ProjectileData getProjectileData() {
        if (projectileData == null) projectileData = new RVP_ProjectileData();
        return projectileData;
    }

    public RVP_EffectsData getEffectsData() {
        if (effectsData == null) effectsData = new RVP_EffectsData();
        return effectsData;
    }

    public RVP_DetonateData getDetonateData() {
        if (detonateData == null) detonateData = new RVP_DetonateData();
        return detonateData;
    }

    /** detonate_data.explosion_data, else the vehicle mod's top-level explosion; null without either. */
    @Nullable
    public RVP_Explosion getExplosionData() {
        // detonate_data is created if it is missing, so this never fails on an absent sub-object.
        RVP_Explosion detonation = getDetonateData().getExplosionData();
        return detonation != null ? detonation : explosion;
    }

    public RVP_CollisionData getCollisionData() {
        if (collisionData == null) collisionData = new RVP_CollisionData();
        return collisionData;
    }

    /** Null unless the weapon is a targeting pod with pod data. */
    @Nullable public RVP_TargetingPodData getTargetingPodData() { return targetingPodData; }

    public RVP_SubmunitionData getSubmunitionData() {
        if (submunitionData == null) submunitionData = new RVP_SubmunitionData();
        return submunitionData;
    }

    public RVP_VisualEffectData getVisualEffectData() {
        if (visualEffectData == null) visualEffectData = new RVP_VisualEffectData();
        return visualEffectData;
    }

    public RVP_MiscData getMiscData() {
        if (miscData == null) miscData = new RVP_MiscData();
        return miscData;
    }

    public RVP_CcipMarkerData getCcipMarkerData() {
        // Unlike the other sub-objects, the fallback here is the shared DEFAULT, and it is never
        // stored in the field.
        return ccipMarker == null ? RVP_CcipMarkerData.DEFAULT : ccipMarker;
    }

    /** Rounds a full load holds, at least 1. */
    public int getMaxCapacity() { return Math.max(1, maxCapacity); }

    public int getLife() { return life; }
    public float getProjectileVelocity() { return velocity; }

    /**
     * The configured gravity, taken from the round's vertical speed each tick; 0 means none (an
     * unpropelled bomb adds the world's gravity itself, and the cannon solution takes it).
     */
    public float getGravity() { return gravity; }

    /** Gravity (blocks per tick squared) of the cannon-like ballistic solution. */
    public float getCannonGravity() { return gravity > 0.0f ? gravity : (float) PhysicsEngine.G; }

    /** Share of its speed the round keeps each tick, held to (0, 1]. */
    public float getCannonFriction() { return friction > 0.0f ? Math.min(friction, 1.0f) : 1.0f; }

    public int getDelayFuse() { return delayFuse; }
    /**
     * Bounce comes from collision_data, not from a top-level key.
     */
    public int getBounce() { return getCollisionData().getBounce(); }
    public int getBounceFuseTick() { return bounceFuseTick; }
    public int getWallPenetration() { return wallPenetration; }
    public float getProximityFuseDist() { return proximityFuseDist; }
    public float getProximityFuseDirectDamage() { return proximityFuseDirectDamage; }

    /** The proximity fuse's own blast damage, 0 when unset. */
    public float resolveProximityFuseExplosionDamage() {
        return proximityFuseExplosionDamage == null ? 0.0f : proximityFuseExplosionDamage;
    }

    /** The airburst's blast damage: the fuse override, else the explosion's; NaN without either. */
    public float resolveAirburstExplosionDamage() {
        // An override set in fuse_data wins, e.g. 30 gives 30 whatever the explosion says. NaN
        // marks that no damage is known, and every comparison with NaN is false.
        if (getFuseData().hasAirburstExplosionDamageOverride()) return getFuseData().getAirburstExplosionDamage();
        RVP_Explosion blast = getExplosionData();
        return blast == null ? Float.NaN : blast.damage;
    }

    /** The airburst's blast radius: the fuse override, else the explosion's; NaN without either. */
    public float resolveAirburstExplosionRadius() {
        // Follows the same order as the damage above: the fuse override, then the explosion, then
        // NaN.
        if (getFuseData().hasAirburstExplosionRadiusOverride()) return getFuseData().getAirburstExplosionRadius();
        RVP_Explosion blast = getExplosionData();
        return blast == null ? Float.NaN : blast.radius;
    }

    /**
     * A negative ignition delay becomes 0.
     */
    public int getResolvedIgnitionDelayTick() { return Math.max(0, ignitionDelayTick); }
    public boolean isInheritVehicleVelocity() { return inheritVehicleVelocity; }
    public boolean isLaserFromOpticalSight() { return laserFromOpticalSight; }
    public boolean isEnableIrHmd() { return enableIrHmd; }
    /**
     * An unset icon reads as an empty string, and a set one is trimmed.
     */
    public String getWorkshopIcon() { return workshopIcon == null ? "" : workshopIcon.trim(); }
    public boolean usesPropulsion() { return getProjectileData().usesPropulsion(); }

    public boolean usesGuidanceType(RVP_EnumGuidanceType type) {
        return getGuidanceData().usesGuidanceType(type);
    }

    public boolean isRadarHoming() {
        // True when either ARH or SARH is in use, as reported by the guidance data's
        // usesGuidanceType.
        return usesGuidanceType(RVP_EnumGuidanceType.ARH) || usesGuidanceType(RVP_EnumGuidanceType.SARH);
    }

    public boolean isAntiRadiationMissile() { return usesGuidanceType(RVP_EnumGuidanceType.ARM); }
    /**
     * Compares only the main guidance type, so a GPS terminal phase does not count here.
     */
    public boolean isGPSMissile() { return getGuidanceData().getGuidanceType() == RVP_EnumGuidanceType.GPS; }

    /** The main or terminal guidance homes with the projectile's own seeker. */
    public boolean isHomingProjectile() {
        RVP_TerminalGuidanceData terminal = getGuidanceData().getTerminalGuidance();
        // && binds tighter than ||, so the terminal type is consulted only when a terminal block
        // exists.
        return HOMING.contains(getGuidanceData().getGuidanceType())
                || terminal != null && HOMING.contains(terminal.getGuidanceType());
    }

    public boolean launchPhaseRequiresSeekerLock() {
        // Only the main guidance type is tested. SALH, LH and ATV are homing types but are absent
        // from LOCK_BEFORE_LAUNCH, so they need no seeker lock at launch.
        return LOCK_BEFORE_LAUNCH.contains(getGuidanceData().getGuidanceType());
    }

    /** The launch (MAIN phase) guidance settings. */
    public RVP_GuidanceActiveConfig resolveLaunchGuidanceConfig() {
        return RVP_GuidanceModelResolver.resolveActive(this, RVP_GuidancePhase.MAIN);
    }

    public int resolveGuidanceScanIntervalTick() {
        // A scan interval of 0 or below becomes 1.
        return Math.max(1, getGuidanceData().getGuidanceScanIntervalTick());
    }

    /** The launch seeker's full field of view (degrees): launch_seeker_fov, else the max lock angle. */
    public float resolveLaunchSeekerFullFov() {
        // For example, a launch_seeker_fov of 30 gives 30, while an absent, zero or negative value
        // gives the max lock angle.
        return launchSeekerFov != null && launchSeekerFov > 0.0f ? launchSeekerFov : getGuidanceData().getMaxLockAngle();
    }

    /**
     * The speed (blocks per tick) the round leaves the barrel with, never below 0.01: the velocity
     * for machine guns, the projectile's launch speed for the other kinds.
     */
    public double resolveMuzzleSpeed(RVP_EnumWeaponKind kind) {
        // The kind comes from the caller, not from weaponKind, so the same data can be asked for
        // either speed.
        double speed = kind == RVP_EnumWeaponKind.MACHINEGUN ? velocity : getProjectileData().getLaunchSpeed();
        // NaN and infinite speeds, and anything below 0.01, become 0.01; for example, a machine
        // gun with no velocity key gives 0.01.
        return Double.isFinite(speed) ? Math.max(speed, 0.01D) : 0.01D;
    }
}
