/*
 * Keeps a snapshot of raw vehicle and weapon JSON keyed by resource id, and parses vehicles when
 * the snapshot is built and weapons on each lookup. replace builds a whole new snapshot and swaps
 * it into a volatile static field, so a reader of current() gets either the old instance or the
 * new one, never a mix. Each vehicle is reduced to its type, health, armor, description text and a
 * mobility map. Mobility values are also folded into per-type maxima so one vehicle's figures can
 * be compared with the peak of its type. Weapon parsing merges JSON fields with an optional
 * runtime weapon object to produce guidance labels, fire rate and reload time.
 */
package org.zenmerio.rvp.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.resources.ResourceLocation;

import org.zenmerio.rvp.weapon.data.RVP_GuidanceData;
import org.zenmerio.rvp.weapon.data.RVP_TerminalGuidanceData;
import org.zenmerio.rvp.weapon.data.RVP_WeaponData;
import org.zenmerio.vehicle.custom.vehicle.RotaryWingVehicleDataPojo;
import org.zenmerio.vehicle.custom.weapon.data.BaseVehicleWeaponData;
import org.zenmerio.vehicle.custom.weapon.data.VehicleMissileWeaponData;

public final class RVP_WorkshopData {
    /**
     * The initial empty snapshot keeps current() non-null before the first replace, and volatile
     * makes the new reference visible to other threads without locking.
     */
    private static volatile RVP_WorkshopData current = new RVP_WorkshopData(Map.of(), Map.of());
    private final Map<ResourceLocation, Vehicle> vehicles = new HashMap<>();
    private final Map<ResourceLocation, String> weapons;
    /**
     * Keyed by vehicle type and then by mobility key; each value is the largest absolute value
     * seen among vehicles of that type.
     */
    private final Map<String, Map<String, Double>> maxima = new HashMap<>();
    /**
     * A sorted set that mixes vehicle type strings with rvp_armor_type values; blank strings are
     * never added.
     */
    private final Set<String> vehicleTypes = new TreeSet<>();

    private RVP_WorkshopData(Map<ResourceLocation, String> vehicleRaw, Map<ResourceLocation, String> weaponRaw) {
        // Weapon JSON stays as raw text and is parsed on every weapon(id) call; Map.copyOf rejects
        // null keys or values.
        this.weapons = Map.copyOf(weaponRaw);
        vehicleRaw.forEach((id, raw) -> {
            JsonObject root = json(raw);
            // Text that fails to parse, or is not a JSON object, is dropped, so vehicle(id)
            // returns null for that id.
            if (root == null) return;
            Vehicle vehicle = vehicle(root);
            vehicles.put(id, vehicle);
            if (!vehicle.type().isBlank()) vehicleTypes.add(vehicle.type());
            String armor = text(root, "rvp_armor_type");
            if (!armor.isBlank()) vehicleTypes.add(armor);
            // A blank type still gets a bucket under the empty string. Example: two vehicles of
            // one type with turn 3.0 and -5.0 leave that type's turn maximum at 5.0.
            Map<String, Double> max = maxima.computeIfAbsent(vehicle.type(), key -> new HashMap<>());
            vehicle.mobility().forEach((key, value) -> max.merge(key, Math.abs(value), Math::max));
        });
    }

    public static void replace(Map<ResourceLocation, String> vehicles, Map<ResourceLocation, String> weapons) {
        current = new RVP_WorkshopData(vehicles, weapons);
    }

    public static RVP_WorkshopData current() {
        return current;
    }

    public Vehicle vehicle(ResourceLocation id) {
        return vehicles.get(id);
    }

    /**
     * Returns a freshly parsed object on each call, or null when the id is unknown or its text is
     * not a JSON object.
     */
    public JsonObject weapon(ResourceLocation id) {
        return json(weapons.get(id));
    }

    public Set<String> vehicleTypes() {
        return Collections.unmodifiableSet(vehicleTypes);
    }

    /**
     * Gives 0.0 when the type or key has no recorded maximum, so a ratio taken against this value
     * would divide by zero.
     */
    public double maximum(Vehicle vehicle, String key) {
        return maxima.getOrDefault(vehicle.type(), Map.of()).getOrDefault(key, 0.0);
    }

    private static JsonObject json(String raw) {
        if (raw == null) return null;
        try {
            JsonElement parsed = JsonParser.parseString(raw);
            return parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
        } catch (JsonParseException failure) {
            return null;
        }
    }

    public static JsonObject object(JsonObject root, String key) {
        JsonElement value = root == null ? null : root.get(key);
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : null;
    }

    public static Double number(JsonObject root, String key) {
        JsonElement value = root == null ? null : root.get(key);
        // Only numeric JSON primitives count, so a numeric string such as "12" yields null.
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) return null;
        double parsed = value.getAsDouble();
        // NaN and infinities become null, so every non-null result is finite.
        return Double.isFinite(parsed) ? parsed : null;
    }

    public static String text(JsonObject root, String key) {
        JsonElement value = root == null ? null : root.get(key);
        // A missing key, a value that is not a string, or a null root all give an empty string
        // rather than null; strings are trimmed.
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()
                ? value.getAsString().trim() : "";
    }

    public record Vehicle(String type, Double health, Double armor, boolean hasParts, String description, String descriptionCN,
                          Map<String, Double> mobility) {
    }

    public static Vehicle vehicle(JsonObject root) {
        LinkedHashMap<String, Double> mobility = new LinkedHashMap<>();
        String type = text(root, "type");
        JsonObject attributes = object(root, "attributes");
        // Aircraft are recognised only by the suffix of the type id, whatever its namespace.
        boolean aircraft = type.endsWith(":fixed_wing_vehicle") || type.endsWith(":rotary_wing_vehicle");
        Double turretTurn = null;
        int turretScore = -1;
        JsonElement parts = root.get("parts");
        boolean partSystem = parts != null && parts.isJsonArray();
        // The turret turn rate comes from weapon parts, scored 4 for a positive y_rot_speed, 2 for
        // a seat_offset and 1 for an optical_sight_offset. Example: a part with speed 2.0 and a
        // seat scores 6 and beats an earlier part with speed 3.0 and only a sight, which scores 5.
        // Ties keep the first part, and parts without a speed are never chosen.
        if (partSystem) {
            for (JsonElement element : parts.getAsJsonArray()) {
                if (!element.isJsonObject()) continue;
                JsonObject part = element.getAsJsonObject();
                if (!text(part, "type").endsWith(":weapon") || !part.has("weapons")) continue;
                Double turn = number(object(part, "rot_info"), "y_rot_speed");
                int score = (turn != null && turn > 0 ? 4 : 0) + (part.has("seat_offset") ? 2 : 0)
                        + (part.has("optical_sight_offset") ? 1 : 0);
                if (turn != null && score > turretScore) {
                    turretTurn = turn;
                    turretScore = score;
                }
            }
        }

        if (aircraft) {
            JsonObject physics = object(root, "physics_info");
            RVP_WorkshopFlight flight = type.endsWith(":fixed_wing_vehicle")
                    ? RVP_WorkshopFlight.fixed(root, attributes, number(physics, "mass")) : null;
            // flight is non-null here because the same suffix test created it, but its airspeed is
            // null when fixed() rejects the inputs.
            Double speed = type.endsWith(":fixed_wing_vehicle") ? flight.airspeed() : number(attributes, "max_air_speed");
            put(mobility, "airspeed", speed);
            Double ceiling = number(attributes, "ceiling");
            // A rotary wing with an attributes block but no ceiling takes the default from a fresh
            // RotaryWingAttributes; without an attributes block the ceiling entry is omitted.
            if (ceiling == null && type.endsWith(":rotary_wing_vehicle") && attributes != null) {
                ceiling = (double) new RotaryWingVehicleDataPojo.RotaryWingAttributes().ceiling;
            }
            put(mobility, "ceiling", ceiling);
            Double maxTurn = number(attributes, "max_turn");
            // max_turn wins when present; otherwise fixed wings read y_turn_rate and rotary wings
            // read y_rot_speed_max.
            put(mobility, "turn", maxTurn != null ? maxTurn : number(attributes, type.endsWith(":fixed_wing_vehicle") ? "y_turn_rate" : "y_rot_speed_max"));
            // The rotary climb is capped by the airspeed found above, so a missing max_air_speed
            // also drops the climb entry.
            put(mobility, "climb", type.endsWith(":fixed_wing_vehicle") ? flight.climb()
                    : RVP_WorkshopFlight.rotaryClimb(attributes, physics, speed));
        } else {
            put(mobility, "forward", number(attributes, "max_speed_forward"));
            put(mobility, "reverse", number(attributes, "max_speed_backward"));
            put(mobility, "turn", number(attributes, "max_turn"));
            put(mobility, "turret", turretTurn);
        }

        // hasParts records only whether parts is a JSON array, including an empty one.
        return new Vehicle(type, number(root, "max_health"), number(root, "armor_min_damage"), partSystem,
                text(root, "description"), text(root, "description_CN"), Collections.unmodifiableMap(mobility));
    }

    /**
     * Null figures are skipped, so the maxima and callers see only keys that have a real value.
     */
    private static void put(Map<String, Double> mobility, String key, Double value) {
        if (value != null) mobility.put(key, value);
    }

    public record Weapon(boolean guided, String guidance, String terminalGuidance, String fireMode, Double caliber, Double rpm,
                         Double capacity, Double reloadSeconds) {
    }

    public static Weapon weapon(JsonObject root) {
        return weapon(root, null);
    }

    public static Weapon weapon(JsonObject root, BaseVehicleWeaponData runtime) {
        String type = text(root, "type");
        JsonObject guidance = object(root, "guidance_data");
        String guidanceType = text(guidance, "guidance_type");
        String terminalType = text(object(guidance, "terminal_guidance"), "guidance_type");
        String mode = text(object(root, "fire_data"), "fire_mode");
        if (guidanceType.isEmpty()) guidanceType = text(root, "guidance");
        // A HOMING guidance is replaced by the more specific homing_mode text when one is given.
        if (guidanceType.equalsIgnoreCase("HOMING") && !text(root, "homing_mode").isEmpty()) {
            guidanceType = text(root, "homing_mode");
        }
        // A runtime weapon object overrides the labels taken from JSON: an RVP weapon also
        // replaces the terminal guidance and fire mode, while a missile weapon replaces only the
        // guidance.
        if (runtime instanceof RVP_WeaponData rvpWeapon) {
            RVP_GuidanceData runtimeGuidance = rvpWeapon.getGuidanceData();
            guidanceType = runtimeGuidance.getGuidanceType().name();
            RVP_TerminalGuidanceData terminal = runtimeGuidance.getTerminalGuidance();
            terminalType = terminal == null ? "" : terminal.getGuidanceType().name();
            mode = rvpWeapon.getFireData().getFireMode().name();
        } else if (runtime instanceof VehicleMissileWeaponData missile) {
            guidanceType = missile.getGuidance() == VehicleMissileWeaponData.Guidance.HOMING
                    ? missile.getHomingMode().name()
                    : missile.getGuidance().name();
        }
        // A terminal stage of NONE, or one equal to the main guidance, is hidden; both comparisons
        // ignore case.
        if (terminalType.equalsIgnoreCase("NONE") || terminalType.equalsIgnoreCase(guidanceType)) {
            terminalType = "";
        }
        // && binds tighter than ||, so a weapon counts as guided when it has a non-NONE guidance,
        // any terminal guidance, or the ywzj_vehicle:missile type.
        boolean guided = !guidanceType.isEmpty() && !guidanceType.equalsIgnoreCase("NONE")
                || !terminalType.isEmpty() || type.equals("ywzj_vehicle:missile");
        Double caliber = number(root, "caliber");
        if (caliber == null) caliber = number(object(root, "effects_data"), "caliber");
        Double interval = number(root, "shoot_interval");
        Double reload = number(object(root, "reload"), "time");
        // 60000 is divided by shoot_interval, so an interval of 100 gives 600 rpm, and zero or
        // negative intervals give null. The reload time is divided by 20, so 40 becomes 2.0
        // seconds.
        return new Weapon(guided, guidanceType.equalsIgnoreCase("NONE") ? "" : guidanceType, terminalType, mode, caliber,
                interval == null || interval <= 0 ? null : 60000.0 / interval, number(root, "max_capacity"),
                reload == null ? null : reload / 20.0);
    }

    /**
     * A lower armor_min_damage gives a lower grade, and a missing value or one above 30 gives an
     * empty string. Example: 14 passes the 12 bound and lands on medium, while 25 gives very_high.
     */
    public static String armorGrade(Double armor) {
        if (armor == null || armor > 30) return "";
        if (armor <= 8) return "very_low";
        if (armor <= 12) return "low";
        if (armor <= 15) return "medium";
        if (armor <= 20) return "high";
        return "very_high";
    }
}
