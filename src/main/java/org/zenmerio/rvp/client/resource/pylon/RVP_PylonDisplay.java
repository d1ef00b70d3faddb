/*
 * Parses one pylon display definition from a JSON object into a record of its id, model location
 * and special bone effects. An entry without a usable model gives null, so callers can skip it.
 */
package org.zenmerio.rvp.client.resource.pylon;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.GsonHelper;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.vehicle.client.resource.vehicle.SpecialBoneEffect;
import org.zenmerio.vehicle.custom.serialize.GsonUtil;

public record RVP_PylonDisplay(
        ResourceLocation id,
        ResourceLocation model,
        List<SpecialBoneEffect> effects) {

    @Nullable
    public static RVP_PylonDisplay parse(ResourceLocation id, JsonObject obj) {
        // A missing model key falls back to an empty string and whitespace is trimmed, so a blank
        // value counts as absent.
        String rawModel = GsonHelper.m_13851_(obj, "model", "").trim();
        if (rawModel.isEmpty()) {
            return null;
        }
        ResourceLocation model = ResourceLocation.m_135820_(rawModel);
        if (model == null) {
            return null;
        }
        return new RVP_PylonDisplay(id, model, parseEffects(obj));
    }

    private static List<SpecialBoneEffect> parseEffects(JsonObject obj) {
        // A missing key or a value that is not an array gives an empty list instead of failing.
        if (!obj.has("special_bone_effects") || !obj.get("special_bone_effects").isJsonArray()) {
            return List.of();
        }
        Type type = new TypeToken<List<SpecialBoneEffect>>() {}.getType();
        List<SpecialBoneEffect> effects = GsonUtil.GSON.fromJson(obj.get("special_bone_effects"), type);
        // The Gson result is copied into an immutable list, and a null result also becomes empty.
        return effects == null ? List.of() : List.copyOf(effects);
    }
}
