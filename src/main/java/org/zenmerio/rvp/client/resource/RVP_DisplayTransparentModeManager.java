/*
 * Reload listener that reads vehicle display JSON files and remembers, per display id, which bone
 * names are marked cockpit_depth_fix. The scan runs in the prepare stage and the parsing in apply.
 * apply builds a fresh map and publishes an immutable copy through a volatile field, so a reader
 * sees either the old table or the new one, never a half-built one. Render code asks through a
 * model, whose display id selects the bone set.
 */
package org.zenmerio.rvp.client.resource;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.rvp.client.resource.vehicle.RVP_DisplayBackendUtil;
import org.zenmerio.vehicle.client.resource.vehicle.BaseDisplay;
import org.zenmerio.vehicle.client.resource.vehicle.VehicleBedrockModel;
import org.zenmerio.vehicle.custom.serialize.GsonUtil;
import org.zenmerio.vehicle.util.ResourceScanner;

/**
 * How a vehicle display draws its transparent bones, read from display/vehicle JSON:
 * <pre>"rvp_transparent_modes": {"canopy": "cockpit_depth_fix"}</pre>
 * A cockpit_depth_fix bone is glass the local passenger is drawn behind: the passenger goes into
 * the buffers first and the glass writes depth.
 */
public final class RVP_DisplayTransparentModeManager extends SimplePreparableReloadListener<Map<ResourceLocation, JsonElement>> {
    /**
     * A single shared listener; the table it holds is what every query reads.
     */
    public static final RVP_DisplayTransparentModeManager INSTANCE = new RVP_DisplayTransparentModeManager();
    public static final String FIELD = "rvp_transparent_modes";
    public static final String COCKPIT_DEPTH_FIX = "cockpit_depth_fix";

    /** Replaced whole on reload. */
    private volatile Map<ResourceLocation, Set<String>> depthFixBones = Map.of();

    private RVP_DisplayTransparentModeManager() {
    }

    @Override
    protected Map<ResourceLocation, JsonElement> m_5944_(ResourceManager resourceManager, ProfilerFiller profiler) {
        // Collects every JSON file under display/vehicle, keyed by the resource id the scanner
        // gives each file.
        return ResourceScanner.scanDirectory(resourceManager, FileToIdConverter.m_246568_("display/vehicle"), GsonUtil.GSON);
    }

    @Override
    protected void m_5787_(Map<ResourceLocation, JsonElement> resources, ResourceManager resourceManager, ProfilerFiller profiler) {
        Map<ResourceLocation, Set<String>> loaded = new HashMap<>();
        for (Map.Entry<ResourceLocation, JsonElement> entry : resources.entrySet()) {
            // A file whose root is not a JSON object is treated as having no modes.
            Set<String> bones = parseDepthFixBones(entry.getValue().isJsonObject() ? entry.getValue().getAsJsonObject() : null);
            // Displays with no depth-fix bones are left out, and lookups return an empty set for
            // them.
            if (!bones.isEmpty()) {
                loaded.put(entry.getKey(), bones);
            }
        }
        // The new map replaces the old table whole, dropping displays that the reload removed.
        depthFixBones = Map.copyOf(loaded);
    }

    /** The bones whose mode is cockpit_depth_fix; other modes and malformed entries are left out. */
    static Set<String> parseDepthFixBones(@Nullable JsonObject root) {
        // A missing field, or one that is not an object, means no bones.
        if (root == null || !root.has(FIELD) || !root.get(FIELD).isJsonObject()) {
            return Set.of();
        }
        Set<String> bones = new HashSet<>();
        for (Map.Entry<String, JsonElement> mode : root.getAsJsonObject(FIELD).entrySet()) {
            // Non-primitive values such as arrays are skipped. Mode values are compared after
            // trimming and lower-casing with the root locale, so " Cockpit_Depth_Fix " matches,
            // while bone names are kept exactly as written.
            if (mode.getValue().isJsonPrimitive()
                    && COCKPIT_DEPTH_FIX.equals(mode.getValue().getAsString().trim().toLowerCase(Locale.ROOT))) {
                bones.add(mode.getKey());
            }
        }
        // Returned immutable, as stored in the table.
        return Set.copyOf(bones);
    }

    public boolean hasCockpitDepthFix(VehicleBedrockModel model) {
        return !bonesOf(model).isEmpty();
    }

    /**
     * A null bone is never a depth-fix bone.
     */
    public boolean isCockpitDepthFix(VehicleBedrockModel model, String bone) {
        return bone != null && bonesOf(model).contains(bone);
    }

    private Set<String> bonesOf(VehicleBedrockModel model) {
        BaseDisplay display = RVP_DisplayBackendUtil.displayOf(model);
        // Looked up by display id, so a display matches only when its id equals the id of a
        // scanned file; a model with no display or id gives an empty set.
        return display == null || display.getDisplayId() == null ? Set.of() : depthFixBones.getOrDefault(display.getDisplayId(), Set.of());
    }
}
