// Stand-in for the vehicle mod's BaseDisplayPojo (ywzj_vehicle): display JSON shared by vehicles and weapons, filled by Gson.
package org.zenmerio.vehicle.client.resource.vehicle;

import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class BaseDisplayPojo {
    public ResourceLocation model;
    public ResourceLocation texture;
    public ResourceLocation animations;
    public List<SpecialBoneEffect> specialBoneEffects;
    public Map<String, ResourceLocation> sounds;
    public ResourceLocation displayGroup;
    public String description;
    public String tabName;
    public int tabIndex;
    public ResourceLocation tabIcon;
}
