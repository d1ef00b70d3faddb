// Stand-in for SimpleBedrockModel's BedrockAnimationFile: a Bedrock animation JSON file as Gson reads it.
package com.github.mcmodderanchor.simplebedrockmodel.v1.common.resource.pojo;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class BedrockAnimationFile {
    @SerializedName("format_version")
    public String formatVersion;
    /** Animation name to its JSON body, kept as read. */
    public Map<String, JsonObject> animations;
}
