/*
 * Parses bolt queues and launcher barrel bones from every vehicle JSON into an immutable table of
 * vehicle id, then station (part) id, then StationBoltQueues. applyTemplateBolts publishes the
 * table in one volatile write. Readers call getStationQueues and compare cacheVersion with the
 * value they last saw to know when to reapply. A BarrelGroup looks up its structure model on each
 * call and walks the model's bone tree to find the matching live cube group under a weapon
 * station.
 */
package org.zenmerio.rvp.mount;

import com.github.mcmodderanchor.simplebedrockmodel.v1.common.model.BedrockBone;
import com.github.mcmodderanchor.simplebedrockmodel.v1.common.model.BedrockModel;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.GsonHelper;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.zenmerio.rvp.config.RVP_LauncherDeployConfig;
import org.zenmerio.vehicle.custom.CommonAssetsManager;
import org.zenmerio.vehicle.custom.serialize.GsonUtil;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;
import org.zenmerio.vehicle.vehicle.pojo.Bolt;
import org.zenmerio.vehicle.vehicle.structure.OBB;
import org.zenmerio.vehicle.vehicle.structure.VehicleCubeGroup;
import org.zenmerio.vehicle.vehicle.structure.VehicleCubeOBB;

/**
 * ShootBolt queues per vehicle and weapon station, from the vehicle JSON: the muzzle bolts each
 * weapon fires from ("rvp_bolt_queues": {"part": {"ns:weapon": [bolt, ...]}}) and, for launchers
 * (rvp_launcher_deploy), the barrel bone each weapon's rounds leave from.
 */
public final class RVP_ShootBoltQueueResolver {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Counts loads; it starts at 0 and only ever increases.
     */
    private static final AtomicLong VERSION = new AtomicLong();
    /**
     * The table is replaced whole and never modified in place, so a reader sees either the old
     * table or the complete new one.
     */
    private static volatile Map<ResourceLocation, Map<String, StationBoltQueues>> QUEUES = Map.of();

    /** A launcher barrel: its structure bone and the bolts of the weapon fired through it. */
    public record BarrelGroup(String bone, List<Bolt> bolts, @Nullable ResourceLocation structureModel) {
        @Nullable
        private BedrockModel model() {
            // The model is looked up on every call rather than kept, so it reflects whatever the
            // model manager currently holds; an id with no loaded model gives null.
            return structureModel == null ? null
                    : CommonAssetsManager.structureModelManager().getStructureModel(structureModel).orElse(null);
        }

        /**
         * The station's live cube group of this barrel bone, found by following the bone path from
         * the station's structure bone down its structure group; null without a model or match.
         */
        @Nullable
        public VehicleCubeGroup liveGroup(WeaponUnit station) {
            BedrockModel model = model();
            if (model == null || station == null || station.getData() == null) return null;
            // root is the station's structure bone in the same model, and the barrel bone must lie
            // beneath it.
            BedrockBone root = model.getBoneMap().get(station.getData().getStructureBone());
            BedrockBone target = model.getBoneMap().get(bone);
            if (root == null || target == null) return null;
            List<BedrockBone> path = new ArrayList<>();
            BedrockBone b = target;
            // Climbs from the barrel bone towards the root. Ending at null means the root isn't an
            // ancestor, so there is no group. If the barrel bone is the root itself, the path is
            // empty and the station's whole structure group is returned.
            for (; b != null && b != root; b = b.parent) path.add(b);
            if (b == null) return null;
            // Reversed, the path runs from the root's child down to the barrel bone. Example: root
            // R with child A and barrel bone B gives [B, A], then [A, B].
            Collections.reverse(path);
            VehicleCubeGroup group = station.getStructureGroup();
            for (BedrockBone step : path) {
                // The cube group tree is walked by child index, so it must list children in the
                // same order as the model bones. An index out of range in the live group ends with
                // null.
                int index = step.parent.getChildren().indexOf(step);
                if (group == null || index < 0 || index >= group.children.size()) return null;
                group = group.children.get(index);
            }
            return group;
        }

        /** The barrel's cube shapes from the structure model; empty without one. */
        public List<VehicleCubeOBB> templates() {
            BedrockModel model = model();
            BedrockBone target = model == null ? null : model.getBoneMap().get(bone);
            // With no model, or no such bone in it, the list is empty.
            return target == null ? List.of() : OBB.getOBBsFromBone(target, null, Set.of());
        }
    }

    /** One station's queues by weapon id, and its launcher barrels by weapon id (empty: no launcher). */
    public record StationBoltQueues(Map<ResourceLocation, List<Bolt>> boltsByWeapon,
                                    Map<ResourceLocation, BarrelGroup> barrelGroupsByWeapon) {
        @Nullable
        public List<Bolt> boltsFor(@Nullable ResourceLocation weaponId) {
            // Both lookups give null for a null weapon id or for one with no entry.
            return weaponId == null ? null : boltsByWeapon.get(weaponId);
        }

        @Nullable
        public BarrelGroup barrelGroupFor(@Nullable ResourceLocation weaponId) {
            return weaponId == null ? null : barrelGroupsByWeapon.get(weaponId);
        }

        @Nullable
        public BarrelGroup barrelGroupNamed(String bone) {
            // Linear scan. If several weapons share a bone, which group is found depends on the
            // iteration order of the Map.copyOf map, which is unspecified.
            for (BarrelGroup group : barrelGroupsByWeapon.values()) {
                if (group.bone().equals(bone)) return group;
            }
            return null;
        }
    }

    private RVP_ShootBoltQueueResolver() {
    }

    @Nullable
    public static StationBoltQueues getStationQueues(@Nullable ResourceLocation vehicleId, @Nullable String partId) {
        // Null for a null id, an unknown vehicle, or a station with neither queues nor barrels.
        Map<String, StationBoltQueues> stations = vehicleId == null ? null : QUEUES.get(vehicleId);
        return stations == null || partId == null ? null : stations.get(partId);
    }

    /** Rises on every load, so stations know to reapply their queues. */
    public static long cacheVersion() {
        return VERSION.get();
    }

    /** Rebuilds every vehicle's queues; a vehicle whose sections are malformed is skipped with a log line. */
    public static void applyTemplateBolts(Map<ResourceLocation, JsonElement> vehicles) {
        Map<ResourceLocation, Map<String, StationBoltQueues>> loaded = new HashMap<>();
        vehicles.forEach((vehicleId, json) -> {
            try {
                Map<String, StationBoltQueues> stations = parseVehicle(GsonHelper.m_13918_(json, "vehicle data"));
                // Vehicles without any station are left out of the table, so they also read as
                // null.
                if (!stations.isEmpty()) loaded.put(vehicleId, stations);
            } catch (RuntimeException e) {
                LOGGER.warn("[RVP] Skipped ShootBolt queues of vehicle {}: {}", vehicleId, e.getMessage());
            }
        });
        QUEUES = Map.copyOf(loaded);
        // Incremented after QUEUES is written, so a reader that sees the new version also sees the
        // new table.
        VERSION.incrementAndGet();
    }

    private static Map<String, StationBoltQueues> parseVehicle(JsonObject vehicle) {
        Map<String, Map<ResourceLocation, List<Bolt>>> bolts = new HashMap<>();
        if (vehicle.has("rvp_bolt_queues")) {
            // rvp_bolt_queues maps station ids to objects, which map weapon ids to arrays whose
            // elements are each deserialized into a Bolt by the shared Gson.
            for (Map.Entry<String, JsonElement> station : GsonHelper.m_13918_(vehicle.get("rvp_bolt_queues"), "rvp_bolt_queues").entrySet()) {
                Map<ResourceLocation, List<Bolt>> byWeapon = new HashMap<>();
                for (Map.Entry<String, JsonElement> weapon : GsonHelper.m_13918_(station.getValue(), station.getKey()).entrySet()) {
                    List<Bolt> queue = new ArrayList<>();
                    for (JsonElement bolt : weapon.getValue().getAsJsonArray()) queue.add(GsonUtil.GSON.fromJson(bolt, Bolt.class));
                    // new ResourceLocation throws on an invalid weapon id, which fails the whole
                    // vehicle.
                    byWeapon.put(new ResourceLocation(weapon.getKey()), List.copyOf(queue));
                }
                bolts.put(station.getKey(), byWeapon);
            }
        }
        String model = GsonHelper.m_13851_(vehicle, "structure_model", "");
        // With an empty or absent structure_model there is no model, so this vehicle's barrels
        // give null from liveGroup and an empty list from templates.
        ResourceLocation structureModel = model.isEmpty() ? null : ResourceLocation.m_135820_(model);
        Map<String, Map<ResourceLocation, BarrelGroup>> barrels = new HashMap<>();
        for (RVP_LauncherDeployConfig launcher : RVP_LauncherDeployConfig.parseList(vehicle)) {
            // Barrels attach to the station named by the launcher's pitch part id and take that
            // station's bolts for the same weapon, or an empty list.
            Map<ResourceLocation, List<Bolt>> stationBolts = bolts.getOrDefault(launcher.pitchPartUnitId(), Map.of());
            // Several launchers on one pitch part fill one shared map, and a weapon listed twice
            // keeps the last launcher's barrel.
            launcher.barrelBonesByWeapon().forEach((weapon, bone) -> barrels
                    .computeIfAbsent(launcher.pitchPartUnitId(), id -> new HashMap<>())
                    .put(weapon, new BarrelGroup(bone, stationBolts.getOrDefault(weapon, List.of()), structureModel)));
        }
        Map<String, StationBoltQueues> stations = new HashMap<>();
        // The null values only mark the station ids from both sources. replaceAll then gives every
        // station a record, with an empty map on whichever side it lacks.
        bolts.keySet().forEach(id -> stations.put(id, null));
        barrels.keySet().forEach(id -> stations.put(id, null));
        stations.replaceAll((id, ignored) -> new StationBoltQueues(Map.copyOf(bolts.getOrDefault(id, Map.of())),
                Map.copyOf(barrels.getOrDefault(id, Map.of()))));
        return stations;
    }
}
