/*
 * Holds one unchangeable set of gunner AI settings and builds changed copies of it instead of
 * editing it. A static table gives every tuning key a default, and DEFAULT is built from that
 * table. withOverrides copies a profile's values and lays the accepted keys of a JSON object over
 * them, and withBehaviors then attaches the behaviour list built afterwards. Because each step
 * returns a new profile, one profile can serve as the base for several behaviour configs. Every
 * getter reads the shared map through value or tick, always with one of the table's keys.
 */
package org.zenmerio.rvp.entity.gunner.ai.profile;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.resources.ResourceLocation;

import org.zenmerio.rvp.entity.gunner.behavior.api.RVP_IGunnerBehavior;

/**
 * One AI gunner profile (data/<namespace>/gunner_profiles/<path>.json): its faction, whether it may
 * drive, its tuning values and its behaviour catalogue. Every tuning value has a default; a JSON key
 * is the value's name in snake case (search_radius, scan_interval_tick, ...). Distances are blocks,
 * times ticks, angles degrees.
 */
public final class GunnerProfile {
    /** Every tuning key with its default. */
    private static final Map<String, Double> DEFAULTS = new LinkedHashMap<>();

    static {
        // Targeting.
        put("search_radius", 128);
        // Keys ending in _interval_tick must stay at least 1 when a profile overrides them,
        // because withOverrides refuses lower values for them.
        put("scan_interval_tick", 10);
        put("ciws_scan_interval_tick", 2);
        put("ciws_range", 160);
        put("designation_range", 1024);
        put("fire_angle_deg", 6);
        // Countermeasures and ECM.
        put("countermeasure_range", 96);
        put("countermeasure_cooldown_tick", 100);
        put("ecm_threat_range", 96);
        put("smoke_scan_interval_tick", 5);
        put("smoke_hold_tick", 260);
        put("smoke_look_radius", 48);
        put("rvp_countermeasure_scan_interval_tick", 5);
        put("rvp_countermeasure_cooldown_tick", 100);
        put("rvp_missile_threat_range", 256);
        put("rvp_radar_lock_threat_range", 1024);
        // SEAD revenge.
        put("sead_threat_scan_interval_tick", 10);
        put("sead_radar_lock_range", 1024);
        put("sead_fly_away_tick", 100);
        put("sead_reversal_tick", 160);
        put("sead_lock_fire_tick", 40);
        put("sead_timeout_tick", 400);
        put("sead_cooldown_tick", 400);
        // Ground driving.
        put("drive_stop_distance", 24);
        put("creature_stop_distance", 8);
        put("launcher_stop_distance", 64);
        put("ground_hold_tick", 40);
        put("ground_evade_tick_min", 40);
        put("ground_evade_tick_max", 80);
        put("ground_evade_yaw_deg", 35);
        put("drive_stuck_check_tick", 40);
        put("drive_stuck_distance", 1.5);
        put("drive_recovery_tick", 30);
        put("ground_big_turn_interval_tick_min", 100);
        put("ground_big_turn_interval_tick_max", 240);
        put("ground_big_turn_angle_deg_min", 45);
        put("ground_big_turn_angle_deg_max", 120);
        put("ground_big_turn_duration_tick", 40);
        put("ground_standoff_jitter", 0.2);
        put("ground_reload_reverse_ratio", 1.5);
        put("ground_reposition_chance", 0.2);
        put("ground_reposition_cooldown_tick", 100);
        // Flight.
        put("fixedwing_cruise_altitude_min", 100);
        put("fixedwing_cruise_altitude_max", 300);
        put("fixedwing_combat_radius_min", 0);
        put("fixedwing_combat_radius_max", 1000);
        put("rotary_cruise_altitude_min", 40);
        put("rotary_cruise_altitude_max", 80);
        put("air_attack_phase_tick", 200);
        put("air_disengage_phase_tick", 100);
        put("air_initial_disengage_tick_min", 100);
        put("air_initial_disengage_tick_max", 200);
    }

    /**
     * The LinkedHashMap keeps keys in the order they are put here, so the groups stay as written;
     * putting the same key twice would replace the first default.
     */
    private static void put(String key, double value) {
        DEFAULTS.put(key, value);
    }

    /** The built-in profile: every default, ENEMY, driving, no behaviours. */
    public static final GunnerProfile DEFAULT = new GunnerProfile(
            new ResourceLocation("ywzj_rvp", "default"), RVP_EnumGunnerFaction.ENEMY, true, DEFAULTS, List.of());

    /**
     * All fields are final and the constructor copies the map and list, so a profile never changes
     * after it is built.
     */
    private final ResourceLocation id;
    private final RVP_EnumGunnerFaction faction;
    private final boolean driverAi;
    /**
     * Always holds exactly the DEFAULTS keys: DEFAULT starts from the full table and withOverrides
     * only puts keys that DEFAULTS contains. That is why value and tick can unbox without a null
     * check.
     */
    private final Map<String, Double> values;
    private final List<RVP_IGunnerBehavior> behaviors;

    /**
     * Private, so profiles only come from DEFAULT, withOverrides and withBehaviors; Map.copyOf and
     * List.copyOf throw on null entries, so a null behaviour in the list fails here.
     */
    private GunnerProfile(ResourceLocation id, RVP_EnumGunnerFaction faction, boolean driverAi, Map<String, Double> values,
            List<RVP_IGunnerBehavior> behaviors) {
        this.id = id;
        this.faction = faction;
        this.driverAi = driverAi;
        // The map is copied at construction time, so DEFAULT must stay declared below the static
        // block. Static initialisers run in text order, and a DEFAULT declared earlier would copy
        // a still-empty table.
        this.values = Map.copyOf(values);
        this.behaviors = List.copyOf(behaviors);
    }

    /**
     * This profile with the object's faction, driver_ai and tuning keys laid over it, no behaviours.
     * Unknown keys and bad values are reported to the warning sink and left out; so is a
     * non-positive *_interval_tick, since the behaviours divide by it.
     */
    public GunnerProfile withOverrides(ResourceLocation id, JsonObject json, Consumer<String> warnings) {
        // Starts from this profile's faction, flag and values, so keys missing from json keep the
        // base's settings. When the base already carries overrides, the new ones stack on top of
        // them.
        RVP_EnumGunnerFaction faction = this.faction;
        boolean driverAi = this.driverAi;
        // A mutable copy, so the base profile's own map is left untouched.
        Map<String, Double> values = new LinkedHashMap<>(this.values);
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            String key = entry.getKey();
            JsonElement value = entry.getValue();
            switch (key) {
                // The behaviour list is parsed by the caller; this case only stops the key from
                // being reported as unknown.
                case "behaviors" -> {
                }
                case "faction" -> {
                    try {
                        // Trims and upper-cases the text before valueOf, so " friendly" becomes
                        // FRIENDLY. A non-string element or a name outside the enum throws, and
                        // the catch keeps the previous faction and reports the value.
                        faction = RVP_EnumGunnerFaction.valueOf(value.getAsString().trim().toUpperCase(Locale.ROOT));
                    } catch (RuntimeException e) {
                        warnings.accept("faction " + value);
                    }
                }
                case "driver_ai" -> {
                    // Only a JSON boolean counts: the string "true" or the number 1 is reported,
                    // and the previous flag is kept.
                    if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean()) {
                        driverAi = value.getAsBoolean();
                    } else {
                        warnings.accept("driver_ai " + value);
                    }
                }
                default -> {
                    // Any other key must name a tuning value; a key not in DEFAULTS, such as a
                    // misspelt one, is reported and skipped.
                    if (!DEFAULTS.containsKey(key)) {
                        warnings.accept("unknown key " + key);
                    } else if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()
                            || !Double.isFinite(value.getAsDouble())) {
                        // Objects, arrays, strings, booleans and non-finite numbers are all
                        // refused here, so only finite numbers reach the map.
                        warnings.accept(key + " " + value);
                    } else if (key.endsWith("_interval_tick") && value.getAsDouble() < 1.0) {
                        // The check runs before rounding: 0.4 and 0.6 are refused, while 1.4 is
                        // accepted and tick later rounds it to 1. So an accepted interval never
                        // reads as 0.
                        warnings.accept(key + " must be at least 1");
                    } else {
                        // Stored exactly as given; rounding to whole ticks happens only when a
                        // tick getter reads the value.
                        values.put(key, value.getAsDouble());
                    }
                }
            }
        }
        // The result never carries the base's behaviours; withBehaviors must be called afterwards
        // to attach a list.
        return new GunnerProfile(id, faction, driverAi, values, List.of());
    }

    /** This profile holding the behaviours its catalogue made. */
    public GunnerProfile withBehaviors(List<RVP_IGunnerBehavior> behaviors) {
        // Keeps the id, faction, flag and values unchanged; the constructor copies the list, so
        // later changes to the caller's list do not reach the profile.
        return new GunnerProfile(this.id, this.faction, this.driverAi, this.values, behaviors);
    }

    public ResourceLocation getId() {
        return this.id;
    }

    public RVP_EnumGunnerFaction getFaction() {
        return this.faction;
    }

    public boolean isDriverAi() {
        return this.driverAi;
    }

    /**
     * Unmodifiable, because the constructor stored a List.copyOf copy.
     */
    public List<RVP_IGunnerBehavior> getBehaviors() {
        return this.behaviors;
    }

    /**
     * Unboxes straight from the map; a key outside DEFAULTS would throw NullPointerException here,
     * so any new getter must use a key from the table.
     */
    private double value(String key) {
        return this.values.get(key);
    }

    /**
     * Rounds half up to the nearest whole tick and narrows the result to int: 2.5 gives 3, 2.4
     * gives 2 and -0.5 gives 0. Tick keys that are not intervals have no range check, so they may
     * come out as zero or negative.
     */
    private int tick(String key) {
        return (int) Math.round(this.values.get(key));
    }

    public double getSearchRadius() { return value("search_radius"); }
    public int getScanIntervalTick() { return tick("scan_interval_tick"); }
    public int getCiwsScanIntervalTick() { return tick("ciws_scan_interval_tick"); }
    public double getCiwsRange() { return value("ciws_range"); }
    public double getDesignationRange() { return value("designation_range"); }
    public double getFireAngleDeg() { return value("fire_angle_deg"); }
    public double getCountermeasureRange() { return value("countermeasure_range"); }
    public int getCountermeasureCooldownTick() { return tick("countermeasure_cooldown_tick"); }
    public double getEcmThreatRange() { return value("ecm_threat_range"); }
    public int getSmokeScanIntervalTick() { return tick("smoke_scan_interval_tick"); }
    public int getSmokeHoldTick() { return tick("smoke_hold_tick"); }
    public double getSmokeLookRadius() { return value("smoke_look_radius"); }
    public int getRvpCountermeasureScanIntervalTick() { return tick("rvp_countermeasure_scan_interval_tick"); }
    /**
     * Returns the same rounded value as the int getters, widened to long.
     */
    public long getRvpCountermeasureCooldownTick() { return tick("rvp_countermeasure_cooldown_tick"); }
    public double getRvpMissileThreatRange() { return value("rvp_missile_threat_range"); }
    public double getRvpRadarLockThreatRange() { return value("rvp_radar_lock_threat_range"); }
    public int getSeadThreatScanIntervalTick() { return tick("sead_threat_scan_interval_tick"); }
    public double getSeadRadarLockRange() { return value("sead_radar_lock_range"); }
    public int getSeadFlyAwayTick() { return tick("sead_fly_away_tick"); }
    public int getSeadReversalTick() { return tick("sead_reversal_tick"); }
    public int getSeadLockFireTick() { return tick("sead_lock_fire_tick"); }
    public int getSeadTimeoutTick() { return tick("sead_timeout_tick"); }
    public int getSeadCooldownTick() { return tick("sead_cooldown_tick"); }
    public double getDriveStopDistance() { return value("drive_stop_distance"); }
    public double getCreatureStopDistance() { return value("creature_stop_distance"); }
    public double getLauncherStopDistance() { return value("launcher_stop_distance"); }
    public int getGroundHoldTick() { return tick("ground_hold_tick"); }
    public int getGroundEvadeTickMin() { return tick("ground_evade_tick_min"); }
    public int getGroundEvadeTickMax() { return tick("ground_evade_tick_max"); }
    /**
     * The angle getters narrow the stored double to float; the other getters return it as stored.
     */
    public float getGroundEvadeYawDeg() { return (float) value("ground_evade_yaw_deg"); }
    public int getDriveStuckCheckTick() { return tick("drive_stuck_check_tick"); }
    public double getDriveStuckDistance() { return value("drive_stuck_distance"); }
    public int getDriveRecoveryTick() { return tick("drive_recovery_tick"); }
    public int getGroundBigTurnIntervalTickMin() { return tick("ground_big_turn_interval_tick_min"); }
    public int getGroundBigTurnIntervalTickMax() { return tick("ground_big_turn_interval_tick_max"); }
    public float getGroundBigTurnAngleDegMin() { return (float) value("ground_big_turn_angle_deg_min"); }
    public float getGroundBigTurnAngleDegMax() { return (float) value("ground_big_turn_angle_deg_max"); }
    public int getGroundBigTurnDurationTick() { return tick("ground_big_turn_duration_tick"); }
    public double getGroundStandoffJitter() { return value("ground_standoff_jitter"); }
    public double getGroundReloadReverseRatio() { return value("ground_reload_reverse_ratio"); }
    public double getGroundRepositionChance() { return value("ground_reposition_chance"); }
    public int getGroundRepositionCooldownTick() { return tick("ground_reposition_cooldown_tick"); }
    public double getFixedwingCruiseAltitudeMin() { return value("fixedwing_cruise_altitude_min"); }
    public double getFixedwingCruiseAltitudeMax() { return value("fixedwing_cruise_altitude_max"); }
    public double getFixedwingCombatRadiusMin() { return value("fixedwing_combat_radius_min"); }
    public double getFixedwingCombatRadiusMax() { return value("fixedwing_combat_radius_max"); }
    public double getRotaryCruiseAltitudeMin() { return value("rotary_cruise_altitude_min"); }
    public double getRotaryCruiseAltitudeMax() { return value("rotary_cruise_altitude_max"); }
    public int getAirAttackPhaseTick() { return tick("air_attack_phase_tick"); }
    public int getAirDisengagePhaseTick() { return tick("air_disengage_phase_tick"); }
    public int getAirInitialDisengageTickMin() { return tick("air_initial_disengage_tick_min"); }
    public int getAirInitialDisengageTickMax() { return tick("air_initial_disengage_tick_max"); }
}
