// Stand-in for the vehicle mod's BaseDisplay (ywzj_vehicle): a loaded display: id, model, animations, sounds and tab info.
package org.zenmerio.vehicle.client.resource.vehicle;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.github.mcmodderanchor.simplebedrockmodel.v1.common.animation.BedrockAnimation;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public class BaseDisplay {
    protected ResourceLocation displayId;
    protected ResourceLocation displayGroup;
    protected ResourceLocation modelPath;
    protected VehicleBedrockModel model;
    protected List<SpecialBoneEffect> specialBoneEffects = List.of();
    protected Map<String, BedrockAnimation> animations = new HashMap<>();
    protected Map<String, SoundEvent> soundEvents = new HashMap<>();
    protected String description;
    protected String tabName;
    protected int tabIndex;

    public BaseDisplay(BaseDisplayPojo pojo) {
        if (pojo == null) return;
        this.modelPath = pojo.model;
        this.displayGroup = pojo.displayGroup;
        this.description = pojo.description;
        this.tabName = pojo.tabName;
        this.tabIndex = pojo.tabIndex;
        if (pojo.specialBoneEffects != null) this.specialBoneEffects = pojo.specialBoneEffects;
        if (pojo.sounds != null) pojo.sounds.forEach((key, id) -> soundEvents.put(key, SoundEvent.m_262824_(id)));
    }

    public ResourceLocation getDisplayId() { return displayId; }
    public ResourceLocation getDisplayGroup() { return displayGroup; }
    public ResourceLocation getModelPath() { return modelPath; }
    public VehicleBedrockModel getModel() { return model; }
    public Map<String, BedrockAnimation> getAnimations() { return animations; }
    public Map<String, SoundEvent> getSoundEvents() { return soundEvents; }
    public String getDescription() { return description; }
    public String getTabName() { return tabName; }
    public int getTabIndex() { return tabIndex; }
}
