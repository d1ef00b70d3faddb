/*
 * Collects "eo_jammer_glow" rules from vehicle display JSON and indexes them by resource id. The
 * prepare step scans the display/vehicle directory into JSON elements. The apply step parses each
 * one into a list of glass and module bone pairs and replaces the whole map at once. Callers look
 * up rules with rulesFor.
 */
package org.zenmerio.rvp.client.resource;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.GsonHelper;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.vehicle.custom.serialize.GsonUtil;
import org.zenmerio.vehicle.util.ResourceScanner;

@OnlyIn(Dist.CLIENT)
public final class RVP_EoJammerGlowManager
        extends SimplePreparableReloadListener<Map<ResourceLocation, JsonElement>> {

    public static final RVP_EoJammerGlowManager INSTANCE = new RVP_EoJammerGlowManager();
    public static final String FIELD = "eo_jammer_glow";

    /**
     * Volatile and replaced whole with an immutable map, so readers on other threads see either
     * the old set or the new set.
     */
    private volatile Map<ResourceLocation, List<Rule>> rulesByDisplayId = Map.of();

    private RVP_EoJammerGlowManager() {
    }

    @Override
    protected Map<ResourceLocation, JsonElement> m_5944_(ResourceManager resourceManager, ProfilerFiller profiler) {
        return ResourceScanner.scanDirectory(
                resourceManager,
                FileToIdConverter.m_246568_("display/vehicle"),
                GsonUtil.GSON);
    }

    @Override
    protected void m_5787_(Map<ResourceLocation, JsonElement> resources, ResourceManager resourceManager,
                           ProfilerFiller profiler) {
        // A null or empty scan returns early and keeps the previous rules rather than clearing
        // them.
        if (resources == null || resources.isEmpty()) {
            return;
        }
        Map<ResourceLocation, List<Rule>> loaded = new HashMap<>();
        for (Map.Entry<ResourceLocation, JsonElement> entry : resources.entrySet()) {
            JsonObject root;
            try {
                // Entries whose root is not a JSON object are skipped, and the other files still
                // load.
                root = GsonHelper.m_13918_(entry.getValue(), "rvp eo jammer glow");
            } catch (Exception ignored) {
                continue;
            }
            List<Rule> rules = parseRules(root);
            if (!rules.isEmpty()) {
                // Displays without valid rules get no entry; rulesFor turns that into an empty
                // list.
                loaded.put(entry.getKey(), rules);
            }
        }
        this.rulesByDisplayId = Map.copyOf(loaded);
    }

    public static List<Rule> parseRules(@Nullable JsonObject root) {
        // A missing field, or a field that is not an array, gives an empty list rather than an
        // error.
        if (root == null || !root.has(FIELD) || !root.get(FIELD).isJsonArray()) {
            return List.of();
        }
        List<Rule> rules = new ArrayList<>();
        for (JsonElement element : root.getAsJsonArray(FIELD)) {
            if (element == null || !element.isJsonObject()) {
                continue;
            }
            JsonObject object = element.getAsJsonObject();
            // glass_bone is required: if it is missing or blank after trimming, the element is
            // dropped. For example, {"glass_bone":" lens ","module_bone":""} becomes Rule("lens",
            // null).
            String glassBone = GsonHelper.m_13851_(object, "glass_bone", "").trim();
            if (glassBone.isEmpty()) {
                continue;
            }
            String moduleBone = GsonHelper.m_13851_(object, "module_bone", "").trim();
            // A blank module_bone is stored as null, never as an empty string.
            rules.add(new Rule(glassBone, moduleBone.isEmpty() ? null : moduleBone));
        }
        // The returned list is always immutable, and empty input shares List.of().
        return rules.isEmpty() ? List.of() : List.copyOf(rules);
    }

    public List<Rule> rulesFor(@Nullable ResourceLocation displayId) {
        // Null ids and unknown ids both give an empty list, never null.
        return displayId == null ? List.of() : rulesByDisplayId.getOrDefault(displayId, List.of());
    }

    public record Rule(String glassBone, @Nullable String moduleBone) {
    }
}
