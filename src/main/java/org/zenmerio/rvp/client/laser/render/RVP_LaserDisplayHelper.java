/*
 * Maps a laser weapon id to an optional Bedrock beam model and its texture, looked up through
 * ClientAssetsManager and cached per weapon id in a concurrent map. A cached entry returns at
 * once. Only successful lookups are stored, so every call for a weapon without a model repeats the
 * asset lookup.
 */
package org.zenmerio.rvp.client.laser.render;

import com.github.mcmodderanchor.simplebedrockmodel.v1.common.model.BedrockModel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.vehicle.client.resource.ClientAssetsManager;

/**
 * The Bedrock model a laser beam may be drawn with instead of its plain core. A weapon
 * ns:path has one when the vehicle mod's assets hold the model ns:laser/path; it is drawn with
 * the texture ns:textures/laser/path.png. A model is built once per weapon.
 */
public final class RVP_LaserDisplayHelper {
    private static final Map<ResourceLocation, ResolvedDisplay> CACHE = new ConcurrentHashMap<>();

    private RVP_LaserDisplayHelper() {
    }

    public record ResolvedDisplay(BedrockModel model, ResourceLocation texture) {
    }

    /** The beam model of the weapon, or null when it has none (or no weapon id). */
    @Nullable
    public static ResolvedDisplay resolve(@Nullable ResourceLocation weaponId) {
        if (weaponId == null) {
            return null;
        }
        ResolvedDisplay cached = CACHE.get(weaponId);
        if (cached != null) {
            return cached;
        }
        // A miss is not remembered, so a model that loads later is still found.
        return ClientAssetsManager.INSTANCE
                .getModel(new ResourceLocation(weaponId.m_135827_(), "laser/" + weaponId.m_135815_()))
                .map(pojo -> CACHE.computeIfAbsent(weaponId, id -> new ResolvedDisplay(new BedrockModel(pojo),
                        new ResourceLocation(id.m_135827_(), "textures/laser/" + id.m_135815_() + ".png"))))
                .orElse(null);
    }
}
