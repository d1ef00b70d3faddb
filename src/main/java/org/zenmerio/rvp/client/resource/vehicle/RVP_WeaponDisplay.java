/*
 * Builds a weapon display's model and its animation map from the display pojo, after the base
 * display's constructor has run. The model is loaded by path through ClientAssetsManager and built
 * with RVP_VehicleModelFactory.createWeaponModel using the pojo's special bone effects, or an
 * empty list. Animations are then loaded and keyed by name.
 */
package org.zenmerio.rvp.client.resource.vehicle;

import com.github.mcmodderanchor.simplebedrockmodel.v1.common.BoneIndexProvider;
import com.github.mcmodderanchor.simplebedrockmodel.v1.common.animation.BedrockAnimation;
import com.github.mcmodderanchor.simplebedrockmodel.v1.common.resource.pojo.BedrockAnimationFile;
import com.github.mcmodderanchor.simplebedrockmodel.v1.common.resource.pojo.BedrockModelPOJO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.zenmerio.vehicle.client.resource.ClientAssetsManager;

public class RVP_WeaponDisplay extends RVP_BaseDisplay {
    public RVP_WeaponDisplay(RVP_BaseDisplayPojo pojo) {
        super(pojo);
        // Runs after super(pojo) and overwrites modelPath, model, specialBoneEffects and
        // animations as set here.
        this.rebuildWeaponBackend(pojo);
    }

    private void rebuildWeaponBackend(RVP_BaseDisplayPojo pojo) {
        Optional<BedrockModelPOJO> modelPojo =
                ClientAssetsManager.INSTANCE.getModel(pojo.model);
        // modelPath is always set, but model keeps its previous value when the asset is not found.
        this.modelPath = pojo.model;
        // Null or empty effect lists fall through to the branch that passes an empty list to the
        // factory.
        if (pojo.specialBoneEffects != null && !pojo.specialBoneEffects.isEmpty()) {
            this.specialBoneEffects = pojo.specialBoneEffects;
            modelPojo.ifPresent(bedrockModelPOJO -> this.model =
                    RVP_VehicleModelFactory.createWeaponModel(bedrockModelPOJO,
                            pojo.specialBoneEffects, this.getBedrockBackend()));
        } else {
            modelPojo.ifPresent(bedrockModelPOJO -> this.model =
                    RVP_VehicleModelFactory.createWeaponModel(bedrockModelPOJO, List.of(),
                            this.getBedrockBackend()));
        }
        if (pojo.animations != null) {
            Optional<BedrockAnimationFile> animationPojo =
                    ClientAssetsManager.INSTANCE.getAnimation(pojo.animations);
            BoneIndexProvider animationIndexProvider = this.getAnimationIndexProvider();
            // Empty when the animation file is missing or no bone index provider is available.
            List<BedrockAnimation> loadedAnimations =
                    animationPojo.map(animationPOJO -> animationIndexProvider == null
                            ? List.<BedrockAnimation>of()
                            : BedrockAnimation.createAnimation(animationPOJO,
                                    animationIndexProvider)).orElse(List.of());
            HashMap<String, BedrockAnimation> map = new HashMap<>();
            // If two animations share a name, the later one replaces the earlier.
            for (BedrockAnimation anim : loadedAnimations) {
                map.put(anim.getName(), anim);
            }
            this.animations = map;
        } else {
            // Without an animations path the map is empty and immutable.
            this.animations = Map.of();
        }
    }
}
