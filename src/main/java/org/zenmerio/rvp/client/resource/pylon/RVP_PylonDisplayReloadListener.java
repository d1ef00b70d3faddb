/*
 * Reloads pylon displays as part of the resource reload cycle. The preparing step scans JSON files
 * under display/pylon, parses each into a display keyed by its resource id and drops invalid ones
 * with a warning. The applying step then swaps the parsed map into the display cache and clears
 * the custom mount render logic's model cache, so later renders use the new definitions. One
 * shared instance is exposed for registration.
 */
package org.zenmerio.rvp.client.resource.pylon;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.GsonHelper;
import net.minecraft.util.profiling.ProfilerFiller;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.zenmerio.rvp.client.render.RVP_CustomMountRenderLogic;
import org.zenmerio.vehicle.custom.serialize.GsonUtil;
import org.zenmerio.vehicle.util.ResourceScanner;

public final class RVP_PylonDisplayReloadListener
        extends SimplePreparableReloadListener<Map<ResourceLocation, RVP_PylonDisplay>> {
    public static final RVP_PylonDisplayReloadListener INSTANCE = new RVP_PylonDisplayReloadListener();
    private static final Logger LOGGER = LogUtils.getLogger();

    private RVP_PylonDisplayReloadListener() {
    }

    @Override
    @NotNull
    protected Map<ResourceLocation, RVP_PylonDisplay> m_5944_(@NotNull ResourceManager resourceManager,
                                                              @NotNull ProfilerFiller profiler) {
        Map<ResourceLocation, JsonElement> resources = ResourceScanner.scanDirectory(
                resourceManager,
                FileToIdConverter.m_246568_("display/pylon"),
                GsonUtil.GSON);
        // Each entry is handled in its own try block, so one malformed file, such as a JSON array
        // where an object is needed, is logged and skipped without stopping the rest.
        Map<ResourceLocation, RVP_PylonDisplay> parsed = new HashMap<>(resources.size());
        for (Map.Entry<ResourceLocation, JsonElement> entry : resources.entrySet()) {
            try {
                JsonObject obj = GsonHelper.m_13918_(entry.getValue(), "rvp pylon display");
                RVP_PylonDisplay display = RVP_PylonDisplay.parse(entry.getKey(), obj);
                // parse returns null when the model field is blank or does not parse as a
                // location.
                if (display == null) {
                    LOGGER.warn("[RVP] 挂架 display 缺少合法 model，已跳过: {}", entry.getKey());
                    continue;
                }
                parsed.put(entry.getKey(), display);
            } catch (Exception exception) {
                LOGGER.warn("[RVP] 挂架 display 解析失败: {}", entry.getKey(), exception);
            }
        }
        return parsed;
    }

    @Override
    protected void m_5787_(@NotNull Map<ResourceLocation, RVP_PylonDisplay> parsed,
                           @NotNull ResourceManager resourceManager,
                           @NotNull ProfilerFiller profiler) {
        // The cache takes a copy of the whole map, so displays from files removed since the last
        // reload disappear as well.
        RVP_PylonDisplayCache.replace(parsed);
        RVP_CustomMountRenderLogic.clearModelCache();
    }
}
