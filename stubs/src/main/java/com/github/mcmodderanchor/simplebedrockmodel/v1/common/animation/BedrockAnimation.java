// Stand-in for SimpleBedrockModel's BedrockAnimation: a named animation and its length; no keyframes.
package com.github.mcmodderanchor.simplebedrockmodel.v1.common.animation;

import com.github.mcmodderanchor.simplebedrockmodel.v1.common.BoneIndexProvider;
import com.github.mcmodderanchor.simplebedrockmodel.v1.common.resource.pojo.BedrockAnimationFile;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BedrockAnimation {
    private final String name;
    private final float specifiedEndTimeS;

    public BedrockAnimation(String name, float specifiedEndTimeS) {
        this.name = name;
        this.specifiedEndTimeS = specifiedEndTimeS;
    }

    /** One animation per entry of the file, in file order, with its "animation_length" (0 when absent). */
    public static List<BedrockAnimation> createAnimation(BedrockAnimationFile file, BoneIndexProvider provider) {
        List<BedrockAnimation> result = new ArrayList<>();
        if (file == null || file.animations == null) {
            return result;
        }
        for (Map.Entry<String, JsonObject> entry : file.animations.entrySet()) {
            JsonElement length = entry.getValue() == null ? null : entry.getValue().get("animation_length");
            float end = length != null && length.isJsonPrimitive() ? length.getAsFloat() : 0.0F;
            result.add(new BedrockAnimation(entry.getKey(), end));
        }
        return result;
    }

    public String getName() {
        return name;
    }

    public float getSpecifiedEndTimeS() {
        return specifiedEndTimeS;
    }
}
