/*
 * Wraps a parsed display JSON object. The constructor reads the pojo once: the backend string
 * becomes an enum, the bone list becomes an unmodifiable list, and the fire settings plus the
 * "fire" and "fire_far" sounds are bound into one object. The getters then hand out those fixed
 * values. The animation bone-index provider is looked up on every call from the inherited model,
 * so it follows whatever model the parent display holds at that moment.
 */
package org.zenmerio.rvp.client.resource.vehicle;

import java.util.List;

import com.github.mcmodderanchor.simplebedrockmodel.v1.common.BoneIndexProvider;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.rvp.config.RVP_DisplayFireSound;
import org.zenmerio.vehicle.client.resource.vehicle.BaseDisplay;

/**
 * A display loaded from an RVP display JSON: besides the vehicle mod's display it keeps its
 * texture, model backend, no-cull bones and fire sound.
 */
public class RVP_BaseDisplay extends BaseDisplay {
    protected final ResourceLocation texture;
    private final RVP_BedrockBackend backend;
    private final List<String> noCullBones;
    @Nullable
    private final RVP_DisplayFireSound fireSound;

    public RVP_BaseDisplay(RVP_BaseDisplayPojo pojo) {
        super(pojo);
        this.texture = pojo.texture;
        this.backend = RVP_BedrockBackend.fromString(pojo.backend);
        // A missing list becomes empty, so callers never check for null. List.copyOf also rejects
        // null elements and keeps later changes to the pojo from reaching this display.
        this.noCullBones = pojo.noCullBones == null ? List.of() : List.copyOf(pojo.noCullBones);
        // Without a "sounds" map both sound lookups are null; what bind returns for that case
        // decides whether getFireSoundSettings is null.
        this.fireSound = RVP_DisplayFireSound.bind(pojo.fireSound,
                pojo.sounds == null ? null : pojo.sounds.get("fire"),
                pojo.sounds == null ? null : pojo.sounds.get("fire_far"));
    }

    public ResourceLocation getTexture() {
        return texture;
    }

    public RVP_BedrockBackend getBedrockBackend() {
        return backend;
    }

    public List<String> getNoCullBones() {
        return noCullBones;
    }

    /** Null when the display has no valid fire sound. */
    @Nullable
    public RVP_DisplayFireSound getFireSoundSettings() {
        return fireSound;
    }

    /** Bone indices for the display's animations: the baked model's when it has one, else the model's. */
    @Nullable
    public BoneIndexProvider getAnimationIndexProvider() {
        if (model == null) {
            return null;
        }
        return model.hasBakedModel() ? model.getBakedModel() : model instanceof BoneIndexProvider provider ? provider : null;
    }
}
