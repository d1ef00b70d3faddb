/*
 * Both public builders go through create, which memoises models in a concurrent map. The key is
 * the model file's identity, a copy of the effects list, the backend and the weapon flag. Equal
 * keys share one instance, so a caller must not change the returned model as if it owned it.
 * Because keys compare files by identity, a reloaded file never matches an old entry, but old
 * entries stay in the map until clearBakeCache runs.
 */
package org.zenmerio.rvp.client.resource.vehicle;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.github.mcmodderanchor.simplebedrockmodel.v1.common.resource.pojo.BedrockModelPOJO;

import org.zenmerio.vehicle.client.resource.vehicle.SpecialBoneEffect;
import org.zenmerio.vehicle.client.resource.vehicle.VehicleBedrockModel;

/**
 * Builds display models. The RVP backend gives an RVP_VehicleBedrockModel (weapons always through
 * the shared mesh, since many copies hang on pylons); the vehicle mod's backend its own model.
 * A model built once for a model file, its special bones and backend is handed out again until the
 * next resource reload, so displays sharing a model bake it once.
 */
public final class RVP_VehicleModelFactory {
    private static final Map<Key, VehicleBedrockModel> BAKED = new ConcurrentHashMap<>();

    private RVP_VehicleModelFactory() {
    }

    public static VehicleBedrockModel createVehicleModel(BedrockModelPOJO pojo, List<SpecialBoneEffect> effects,
                                                         RVP_BedrockBackend backend) {
        return create(pojo, effects, backend, false);
    }

    public static VehicleBedrockModel createWeaponModel(BedrockModelPOJO pojo, List<SpecialBoneEffect> effects,
                                                        RVP_BedrockBackend backend) {
        return create(pojo, effects, backend, true);
    }

    /** Drops every built model; the next display built bakes its model again. */
    public static void clearBakeCache() {
        BAKED.clear();
    }

    private static VehicleBedrockModel create(BedrockModelPOJO pojo, List<SpecialBoneEffect> effects,
                                              RVP_BedrockBackend backend, boolean weapon) {
        // The copy fixes the effects list, so later changes by the caller cannot alter a stored
        // key's equality or hash. A null list counts as no effects.
        List<SpecialBoneEffect> copy = effects == null ? List.of() : List.copyOf(effects);
        // computeIfAbsent builds at most once per key. The VEHICLE branch ignores the weapon flag,
        // but the flag is still part of the key, so the same file built as vehicle and as weapon
        // gives two separate instances.
        return BAKED.computeIfAbsent(new Key(pojo, copy, backend, weapon), key -> backend == RVP_BedrockBackend.RVP
                ? new RVP_VehicleBedrockModel(pojo, copy, null, weapon)
                : new VehicleBedrockModel(pojo, copy, null));
    }

    /** The model file is compared by identity: a reloaded file is a new model. */
    private record Key(BedrockModelPOJO pojo, List<SpecialBoneEffect> effects, RVP_BedrockBackend backend, boolean weapon) {
        @Override
        public boolean equals(Object other) {
            return other instanceof Key key && key.pojo == pojo && key.effects.equals(effects)
                    && key.backend == backend && key.weapon == weapon;
        }

        @Override
        public int hashCode() {
            // The identity hash matches the identity test in equals, and the weapon flag adds 1.
            // Even when hashes collide, equals still keeps differing keys apart.
            return System.identityHashCode(pojo) * 31 + effects.hashCode() * 7 + backend.hashCode() + (weapon ? 1 : 0);
        }
    }
}
