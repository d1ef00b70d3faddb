/*
 * Picks out the bone states of a baked model instance that should not be drawn for a vehicle,
 * using the client's per-vehicle module state. Bone names are read from the baked model once and
 * cached per model in a weak map, so the cache does not keep unused models alive. The same index
 * then names a bone and fetches its state from the instance. A bone is hidden as soon as any one
 * of the hiding module types is reported inactive for it.
 */
package org.zenmerio.rvp.client.render;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.baked.BakedBedrockModel;
import com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.baked.BakedBoneDefinition;
import com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.runtime.BakedModelInstance;
import com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.runtime.BoneState;

import org.zenmerio.rvp.client.state.RVP_ClientBoneModuleState;
import org.zenmerio.rvp.vehicle.BoneModuleType;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;

/**
 * Hides the bones of modules a vehicle has lost: a shot-off barrel, a destroyed radar dish or
 * sensor, fired reactive armour. Damaged stages, and modules whose loss leaves the part in place
 * (engine, traverse, tracks, fire control, maintenance), keep their bones.
 */
public final class RVP_StateBoneHider {
    /** Module losses that take the part off the model. */
    static final Set<BoneModuleType> HIDING = EnumSet.of(BoneModuleType.BARREL, BoneModuleType.RADAR,
            BoneModuleType.IRST, BoneModuleType.EODAS, BoneModuleType.DIRCM, BoneModuleType.COUNTERMEASURE,
            BoneModuleType.APS, BoneModuleType.JAMMER, BoneModuleType.ECM_ACTIVE, BoneModuleType.ECM_PASSIVE,
            BoneModuleType.ERA);
    /** Bone names per baked model, read once. */
    private static final Map<BakedBedrockModel, String[]> NAMES = new WeakHashMap<>();

    private RVP_StateBoneHider() {
    }

    /** The bone states of the instance to hide for the vehicle's current module losses. */
    public static List<BoneState> hiddenBones(AbstractVehicle vehicle, BakedModelInstance instance) {
        List<BoneState> hidden = new ArrayList<>();
        // A missing vehicle, instance or base model yields an empty, mutable list rather than
        // null.
        if (vehicle == null || instance == null || instance.baseModel() == null) {
            return hidden;
        }
        String[] names = names(instance.baseModel());
        for (int index = 0; index < names.length; index++) {
            // Each hiding module type is checked against the bone name; the vehicle is identified
            // by its entity id.
            for (BoneModuleType type : HIDING) {
                if (!RVP_ClientBoneModuleState.isModuleActive(vehicle.m_19879_(), names[index], type)) {
                    BoneState bone = instance.getBone(index);
                    // A null state for the index is skipped rather than added.
                    if (bone != null) {
                        hidden.add(bone);
                    }
                    // Stopping at the first lost module puts a bone in the result only once, even
                    // if several of its modules are gone.
                    break;
                }
            }
        }
        return hidden;
    }

    /**
     * Synchronized because WeakHashMap is not thread-safe; clearCache takes the same lock.
     */
    private static synchronized String[] names(BakedBedrockModel model) {
        return NAMES.computeIfAbsent(model, baked -> {
            BakedBoneDefinition[] bones = baked.bones();
            String[] names = new String[bones.length];
            for (BakedBoneDefinition bone : bones) {
                // Names are placed by each bone's own index, not by array order, so the array
                // lines up with the indices hiddenBones passes to getBone.
                names[bone.index()] = bone.definition().name();
            }
            return names;
        });
    }

    /**
     * Drops every cached name array; the next hiddenBones call reads names from the baked models
     * again.
     */
    public static synchronized void clearCache() {
        NAMES.clear();
    }
}
