/*
 * Parses a vehicle's rvp_launcher_deploy array into immutable records, one per launcher, each
 * mapping weapon ids to the bone their rounds leave from.
 */
package org.zenmerio.rvp.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.GsonHelper;

/**
 * A launcher that raises before firing: the weapon part that pitches it, and per weapon id the
 * structure bone of the barrel that weapon's rounds leave from.
 * <pre>
 * "rvp_launcher_deploy": [{"pitch_part": "launcher", "barrel_bones": {"ns:rocket_a": "tube_a"}}]
 * </pre>
 */
public record RVP_LauncherDeployConfig(String pitchPartUnitId, Map<ResourceLocation, String> barrelBonesByWeapon) {

    /** Empty when the vehicle has none; a malformed entry throws, which skips the vehicle. */
    public static List<RVP_LauncherDeployConfig> parseList(JsonObject vehicle) {
        // A missing key gives an empty list, never null, unlike the custom mount parser.
        if (!vehicle.has("rvp_launcher_deploy")) return List.of();
        List<RVP_LauncherDeployConfig> configs = new ArrayList<>();
        for (JsonElement element : vehicle.getAsJsonArray("rvp_launcher_deploy")) {
            JsonObject launcher = GsonHelper.m_13918_(element, "rvp_launcher_deploy entry");
            Map<ResourceLocation, String> bones = new HashMap<>();
            if (launcher.has("barrel_bones")) {
                // barrel_bones must be a JSON object, otherwise m_13918_ throws.
                for (Map.Entry<String, JsonElement> bone : GsonHelper.m_13918_(launcher.get("barrel_bones"), "barrel_bones").entrySet()) {
                    // A key that is not a valid resource location makes the constructor throw, and
                    // the exception skips the vehicle.
                    bones.put(new ResourceLocation(bone.getKey()), bone.getValue().getAsString());
                }
            }
            // A missing pitch_part becomes an empty string, and Map.copyOf freezes the bone map.
            configs.add(new RVP_LauncherDeployConfig(GsonHelper.m_13851_(launcher, "pitch_part", ""), Map.copyOf(bones)));
        }
        return List.copyOf(configs);
    }
}
