// Stand-in for the vehicle mod's SpecialBoneEffect (ywzj_vehicle): a bone drawn with a special effect, filled by Gson.
package org.zenmerio.vehicle.client.resource.vehicle;

import net.minecraft.resources.ResourceLocation;

public class SpecialBoneEffect {
    public String bone;
    public SpecialBoneEffectType type;
    public ResourceLocation texture;

    /** An effect names a bone and a type. */
    public boolean isValid() { return bone != null && !bone.isEmpty() && type != null; }

    public enum SpecialBoneEffectType { MUZZLE_FLASH, TRANSPARENT, COCKPIT }
}
