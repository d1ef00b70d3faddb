/*
 * Turns the deployable UAV section of a JSON config into an unmodifiable list of catalog options
 * plus a default option id. parse checks the enable flag and the options array, then hands each
 * array element to parseOption. parseOption reads one option, falls back to root-level
 * deployable_uav_* keys for shared settings, and returns null for anything it cannot accept. The
 * list of accepted ids is shared with parseOption so later duplicates are dropped, while
 * parseOffset and parseSeats supply the nested offset and seat list.
 */
package org.zenmerio.rvp.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class RVP_DeployableUavOptionsParser {
    /**
     * Result of parse; options keeps config order, and defaultOptionId is empty only when no
     * option was accepted, since accepted ids are never empty and so an empty request can never
     * match.
     */
    public record Parsed(
            List<RVP_DeployableUavCatalog.Option> options,
            String defaultOptionId) {
    }

    private RVP_DeployableUavOptionsParser() {
    }

    public static Parsed parse(JsonObject root) {
        // A disabled flag, a missing key or a non-array value all give an empty result rather than
        // an error; the enable flag counts as false when absent.
        if (!GsonHelper.m_13855_(
                root,
                "deployable_uav_enabled",
                false)
                || !root.has("deployable_uav_options")
                || !root.get("deployable_uav_options")
                        .isJsonArray()) {
            return new Parsed(List.of(), "");
        }
        List<RVP_DeployableUavCatalog.Option> options = new ArrayList<>();
        // ids mirrors the accepted options' ids in order; parseOption reads it to reject an id
        // that is already taken, so the first occurrence of an id wins.
        List<String> ids = new ArrayList<>();
        for (JsonElement element : root.getAsJsonArray(
                "deployable_uav_options")) {
            RVP_DeployableUavCatalog.Option option = parseOption(
                    root,
                    element,
                    ids);
            // A null option means the element was malformed or rejected; it is skipped and the
            // rest of the array is still read.
            if (option != null) {
                options.add(option);
                ids.add(option.id());
            }
        }

        String requested = GsonHelper.m_13851_(
                root,
                "deployable_uav_default_option",
                "");

        // The requested default is kept only if it names an accepted option, else the first
        // accepted option is used; for example ids [a, b] with request "c" gives "a", and no
        // accepted options gives "".
        String defaultId = ids.contains(requested)
                ? requested
                : options.isEmpty()
                        ? ""
                        : options.get(0).id();

        // Copied so callers get an unmodifiable list.
        return new Parsed(List.copyOf(options), defaultId);
    }

    /**
     * Reads one option object and returns null when it is not an object, fails any check, or
     * throws; the catch turns a wrong-typed field into one skipped option instead of aborting the
     * whole parse.
     */
    @Nullable
    private static RVP_DeployableUavCatalog.Option parseOption(
            JsonObject root,
            @Nullable JsonElement value,
            List<String> ids) {
        try {
            if (value == null
                    || !value.isJsonObject()) {
                return null;
            }
            JsonObject option = value.getAsJsonObject();
            // The id is trimmed before the checks, so " scout " is stored and compared as "scout".
            String id = GsonHelper.m_13851_(
                    option,
                    "id",
                    "").trim();

            ResourceLocation vehicleId = ResourceLocation
                    .m_135820_(GsonHelper.m_13851_(
                            option,
                            "vehicle_id",
                            ""));

            // Rejects an empty id, one over 128 characters, one already accepted, and a vehicle id
            // that came back null or has a blank m_135815_() value.
            if (id.isEmpty()
                    || id.length() > 128
                    || ids.contains(id)
                    || vehicleId == null
                    || vehicleId.m_135815_().isBlank()) {
                return null;
            }

            // A missing spawn_offset uses the default from parseOffset; a present but unusable one
            // rejects the whole option.
            Vec3 offset = parseOffset(
                    option.get("spawn_offset"));
            if (offset == null) {
                return null;
            }

            JsonElement speedElement = option.get("initial_speed");

            // An absent or JSON null initial_speed means 0; any other value is read with no
            // default, so a non-number throws and the option is dropped by the catch.
            double speed = speedElement == null
                    || speedElement.isJsonNull()
                            ? 0.0D
                            : GsonHelper.m_144784_(
                                    option,
                                    "initial_speed");
            // The upper bound keeps the later float cast finite, because a double above
            // Float.MAX_VALUE would become infinity as a float.
            if (!Double.isFinite(speed)
                    || speed < 0.0D
                    || speed > Float.MAX_VALUE) {
                return null;
            }

            // The option's signal_range overrides the root deployable_uav_signal_range, which
            // itself defaults to 2048; only non-finite values are rejected here.
            double range = GsonHelper.m_144742_(
                    option,
                    "signal_range",
                    GsonHelper.m_144742_(
                            root,
                            "deployable_uav_signal_range",
                            2048.0D));
            if (!Double.isFinite(range)) {
                return null;
            }

            // role and spawn_yaw_mode treat a blank string the same as an absent one.
            String role = nonBlank(
                    GsonHelper.m_13851_(option, "role", "uav"),
                    "uav");

            String yaw = nonBlank(
                    GsonHelper.m_13851_(
                            option,
                            "spawn_yaw_mode",
                            "parent"),
                    "parent").toLowerCase();

            // Unknown yaw modes fall back to parent instead of rejecting the option; matching
            // ignores case because of the lowercasing above.
            if (!yaw.equals("parent")
                    && !yaw.equals("operator_look")) {
                yaw = "parent";
            }

            // Each of these flags uses the same two-level lookup: the option key if present, else
            // the root deployable_uav_* key, else true.
            boolean allowSwitch = GsonHelper
                    .m_13855_(
                            option,
                            "allow_control_switch",
                            GsonHelper.m_13855_(
                                    root,
                                    "deployable_uav_allow_control_switch",
                                    true));

            boolean autoLink = GsonHelper
                    .m_13855_(
                            option,
                            "auto_link_datalink",
                            GsonHelper.m_13855_(
                                    root,
                                    "deployable_uav_auto_link_datalink",
                                    true));

            // Negative cooldowns are clamped, so -20 becomes 0.
            int cooldown = Math.max(
                    0,
                    GsonHelper.m_13824_(
                            option,
                            "redeploy_cooldown_tick",
                            GsonHelper.m_13824_(
                                    root,
                                    "deployable_uav_redeploy_cooldown_tick",
                                    0)));

            boolean loiter = GsonHelper
                    .m_13855_(
                            option,
                            "auto_loiter_on_switch_back",
                            GsonHelper.m_13855_(
                                    root,
                                    "deployable_uav_auto_loiter_on_switch_back",
                                    true));

            // Whether the option has the key decides, not what it holds: an option that sets
            // allowed_seat_indexes to null or a non-array gets an empty seat list rather than the
            // root list.
            List<Integer> seats = option
                    .has("allowed_seat_indexes")
                            ? parseSeats(
                                    option.get("allowed_seat_indexes"))
                            : parseSeats(root.get(
                                    "deployable_uav_allowed_seat_indexes"));

            // Built from the values validated above; the literal true arguments are the same for
            // every option.
            RVP_DeployableUavConfig tunnel = new RVP_DeployableUavConfig(
                    true,
                    vehicleId,
                    role,
                    offset,
                    yaw,
                    true,
                    allowSwitch,
                    autoLink,
                    cooldown,
                    loiter,
                    (float) speed,
                    range,
                    seats);

            // The display name falls back to the id when name is absent or blank.
            return new RVP_DeployableUavCatalog.Option(
                    id,
                    nonBlank(
                            GsonHelper.m_13851_(
                                    option,
                                    "name",
                                    id),
                            id),
                    vehicleId,
                    role,
                    offset,
                    yaw,
                    (float) speed,
                    tunnel);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Accepts an object with optional x, y and z, each defaulting to 0, or an array of exactly
     * three numbers such as [0, 1.5, -2]; returns null for any other shape, a non-finite
     * component, or an element that cannot be read as a double.
     */
    @Nullable
    private static Vec3 parseOffset(
            @Nullable JsonElement value) {
        // Only a missing key maps to the default offset; an explicit JSON null still reaches the
        // shape checks below and yields null, which rejects the option.
        if (value == null) {
            return Vec3.f_82478_;
        }
        try {
            double x;
            double y;
            double z;
            if (value.isJsonObject()) {
                JsonObject object = value.getAsJsonObject();
                x = GsonHelper.m_144742_(
                        object,
                        "x",
                        0.0D);
                y = GsonHelper.m_144742_(
                        object,
                        "y",
                        0.0D);
                z = GsonHelper.m_144742_(
                        object,
                        "z",
                        0.0D);
            } else if (value.isJsonArray()
                    && value.getAsJsonArray()
                            .size() == 3) {
                x = value.getAsJsonArray()
                        .get(0)
                        .getAsDouble();
                y = value.getAsJsonArray()
                        .get(1)
                        .getAsDouble();
                z = value.getAsJsonArray()
                        .get(2)
                        .getAsDouble();
            } else {
                return null;
            }

            return Double.isFinite(x)
                    && Double.isFinite(y)
                    && Double.isFinite(z)
                            ? new Vec3(x, y, z)
                            : null;

        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Keeps non-negative numeric entries in first-seen order, dropping duplicates and non-numbers;
     * for example [2, -1, "a", 2, 0] gives [2, 0]. A missing or non-array value gives an empty
     * list.
     */
    private static List<Integer> parseSeats(
            @Nullable JsonElement value) {
        List<Integer> seats = new ArrayList<>();
        if (value == null
                || !value.isJsonArray()) {
            return List.copyOf(seats);
        }

        for (JsonElement element : value
                .getAsJsonArray()) {
            if (element == null
                    || !element.isJsonPrimitive()
                    || !element
                            .getAsJsonPrimitive()
                            .isNumber()) {
                continue;
            }
            int seat = element.getAsInt();
            if (seat >= 0
                    && !seats.contains(seat)) {
                seats.add(seat);
            }
        }

        return List.copyOf(seats);
    }

    /**
     * Returns fallback for null or whitespace-only input.
     */
    private static String nonBlank(
            String value,
            String fallback) {
        return value == null || value.isBlank()
                ? fallback
                : value;
    }
}
