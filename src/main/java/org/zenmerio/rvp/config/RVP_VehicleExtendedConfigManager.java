/*
 * Reads RVP-specific keys from every vehicle JSON on each data reload and answers per-vehicle
 * questions from the result. onAddReloadListener registers reloadFrom with the reload event;
 * reloadFrom scans the vehicles directory, and apply parses each entry, logging and skipping any
 * vehicle that throws. apply then publishes the raw JSON and the parsed configs as new immutable
 * maps through volatile fields. Getters fall back to VehicleExtendedConfig.EMPTY for null or
 * unknown ids, and the modding helpers find slots by part id and weapon index in that config.
 */
package org.zenmerio.rvp.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.zenmerio.vehicle.custom.serialize.GsonUtil;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.util.ResourceScanner;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;
import org.zenmerio.vehicle.vehicle.weapon.VehicleMultiWeapons;

/**
 * RVP keys of the vehicle JSON (data pack vehicles/): structure model, physics-only bones, armour
 * type, modding lock and modding-only multi-weapon slots.
 * <pre>
 * "structure_model": "ns:tank", "rvp_physics_only_bones": ["wheels"], "rvp_armor_type": "ns:heavy",
 * "rvp_modding_locked": false, "rvp_camera_relative_fire_sound_distance": 6, "rvp_auto_collective": {},
 * "rvp_modding_slots": [{"part_id": "turret", "weapon_index": 0, "groups": ["main_ap", "main_he"]}]
 * </pre>
 */
@Mod.EventBusSubscriber(modid = "ywzj_rvp", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RVP_VehicleExtendedConfigManager {
    /**
     * All static helpers and the reload listener use this one shared instance.
     */
    public static final RVP_VehicleExtendedConfigManager INSTANCE = new RVP_VehicleExtendedConfigManager();
    private static final Logger LOGGER = LogUtils.getLogger();

    /** A slot whose multi-weapon is chosen with the modding tool only; groups name nested multis. */
    public record ModdingSlot(String partId, int weaponIndex, List<String> groups) {
    }

    /** groupIndex -1 and an empty groupId stand for the slot's own multi-weapon. */
    public record ModdingGroupEntry(String partId, int weaponIndex, int groupIndex, String groupId) {
    }

    /**
     * Holds one vehicle's parsed RVP keys; EMPTY has no model, no bones, no armour, an unlocked
     * modding state, a 0 sound distance, auto collective off and no slots.
     */
    public record VehicleExtendedConfig(@Nullable ResourceLocation structureModel, Set<String> physicsOnlyBones,
                                        @Nullable ResourceLocation armorType, boolean moddingLocked,
                                        float cameraRelativeFireSoundDistance, boolean autoCollective,
                                        List<ModdingSlot> moddingSlots) {
        public static final VehicleExtendedConfig EMPTY =
                new VehicleExtendedConfig(null, Set.of(), null, false, 0F, false, List.of());
    }

    /**
     * Both maps are volatile and replaced whole, so a reader sees either the old load or the new
     * one, never a mix.
     */
    private volatile Map<ResourceLocation, JsonElement> rawVehicleJson = Map.of();
    private volatile Map<ResourceLocation, VehicleExtendedConfig> configs = Map.of();

    private RVP_VehicleExtendedConfigManager() {
    }

    @SubscribeEvent
    public static void onAddReloadListener(AddReloadListenerEvent event) {
        // The cast makes the method reference a ResourceManagerReloadListener, whose reload passes
        // the manager to reloadFrom.
        event.addListener((ResourceManagerReloadListener) INSTANCE::reloadFrom);
    }

    public void reloadFrom(@Nullable ResourceManager resourceManager) {
        // With no manager nothing is scanned, and the previous configs stay in place.
        if (resourceManager == null) return;
        apply(ResourceScanner.scanDirectory(resourceManager, "vehicles", GsonUtil.GSON));
    }

    /** Replaces every config with the given vehicle JSON; a vehicle whose RVP keys are malformed gets none. */
    public void apply(Map<ResourceLocation, JsonElement> vehicles) {
        // Results are built in a local map and published only once every vehicle has been tried.
        Map<ResourceLocation, VehicleExtendedConfig> parsed = new HashMap<>();
        vehicles.forEach((vehicleId, json) -> {
            try {
                // A failure stays confined to one vehicle: it is logged and left out, so it reads
                // as EMPTY, and the other vehicles still load.
                parsed.put(vehicleId, parse(GsonHelper.m_13918_(json, "vehicle data")));
            } catch (RuntimeException e) {
                LOGGER.warn("[RVP] Skipped extended config of vehicle {}: {}", vehicleId, e.getMessage());
            }
        });
        // A new map instance each load: readers compare it by identity to notice reloads.
        rawVehicleJson = Map.copyOf(vehicles);
        configs = Map.copyOf(parsed);
    }

    private static VehicleExtendedConfig parse(JsonObject obj) {
        String model = GsonHelper.m_13851_(obj, "structure_model", "");
        Set<String> physicsOnly = new HashSet<>();
        if (obj.has("rvp_physics_only_bones")) {
            // getAsString throws on non-string bones, which skips the vehicle.
            for (JsonElement bone : obj.getAsJsonArray("rvp_physics_only_bones")) physicsOnly.add(bone.getAsString());
        }
        String armor = GsonHelper.m_13851_(obj, "rvp_armor_type", "");
        List<ModdingSlot> slots = new ArrayList<>();
        if (obj.has("rvp_modding_slots")) {
            for (JsonElement element : obj.getAsJsonArray("rvp_modding_slots")) {
                JsonObject slot = GsonHelper.m_13918_(element, "rvp_modding_slots entry");
                List<String> groups = new ArrayList<>();
                if (slot.has("groups")) {
                    for (JsonElement group : slot.getAsJsonArray("groups")) groups.add(group.getAsString());
                }
                // A missing weapon_index defaults to 0, and a missing part_id to an empty string.
                slots.add(new ModdingSlot(GsonHelper.m_13851_(slot, "part_id", ""),
                        GsonHelper.m_13824_(slot, "weapon_index", 0), List.copyOf(groups)));
            }
        }
        // Empty model and armour strings become null rather than an invalid id.
        return new VehicleExtendedConfig(
                model.isEmpty() ? null : ResourceLocation.m_135820_(model),
                Set.copyOf(physicsOnly),
                armor.isEmpty() ? null : ResourceLocation.m_135820_(armor),
                GsonHelper.m_13855_(obj, "rvp_modding_locked", false),
                GsonHelper.m_13820_(obj, "rvp_camera_relative_fire_sound_distance", 0F),
                obj.has("rvp_auto_collective") && obj.get("rvp_auto_collective").isJsonObject(),
                List.copyOf(slots));
    }

    /** EMPTY for a vehicle without JSON. */
    public VehicleExtendedConfig get(@Nullable AbstractVehicle vehicle) {
        return vehicle == null ? VehicleExtendedConfig.EMPTY : get(vehicle.getVehicleId());
    }

    public VehicleExtendedConfig get(@Nullable ResourceLocation vehicleId) {
        return vehicleId == null ? VehicleExtendedConfig.EMPTY : configs.getOrDefault(vehicleId, VehicleExtendedConfig.EMPTY);
    }

    /** The vehicle JSON of the last load, by vehicle id; the same instance until the next load. */
    public Map<ResourceLocation, JsonElement> getRawVehicleJson() {
        return rawVehicleJson;
    }

    public boolean canModVehicle(@Nullable AbstractVehicle vehicle) {
        // A null vehicle can never be modded.
        return vehicle != null && !get(vehicle).moddingLocked();
    }

    @Nullable
    private ModdingSlot slot(@Nullable AbstractVehicle vehicle, String partId, int weaponIndex) {
        // The first slot matching both part id and weapon index wins, and later duplicates are
        // ignored.
        for (ModdingSlot slot : get(vehicle).moddingSlots()) {
            if (slot.partId().equals(partId) && slot.weaponIndex() == weaponIndex) return slot;
        }
        return null;
    }

    public boolean isModdingOnlyMulti(WeaponUnit unit, int weaponIndex) {
        // The slot is looked up by the unit's own vehicle and part id.
        return unit != null && slot(unit.getVehicle(), unit.getId(), weaponIndex) != null;
    }

    /** Modding-only slots cannot be cycled in play; only the modding tool changes them. */
    public boolean shouldBlockRuntimeMultiCycle(WeaponUnit unit, int weaponIndex) {
        return isModdingOnlyMulti(unit, weaponIndex);
    }

    /** A slot whose multi-weapon holds named groups, each a nested multi-weapon. */
    public boolean isGroupedSlotCarrier(@Nullable AbstractVehicle vehicle, String partId, int weaponIndex) {
        ModdingSlot slot = slot(vehicle, partId, weaponIndex);
        return slot != null && !slot.groups().isEmpty();
    }

    /** The slot's multi-weapon when the slot is modding-only; null otherwise or out of range. */
    @Nullable
    public VehicleMultiWeapons resolveModdingTargetMulti(WeaponUnit unit, int weaponIndex) {
        // The slot check runs first; the bounds check then keeps the list lookup from throwing.
        if (!isModdingOnlyMulti(unit, weaponIndex) || weaponIndex < 0 || weaponIndex >= unit.weapons.size()) return null;
        // A weapon at that index that is not a multi-weapon gives null.
        return unit.weapons.get(weaponIndex) instanceof VehicleMultiWeapons multi ? multi : null;
    }

    /** A new list the caller may sort: one entry per group, or one with group -1 for a slot without groups. */
    public List<ModdingGroupEntry> getModdingGroupEntries(@Nullable AbstractVehicle vehicle) {
        List<ModdingGroupEntry> entries = new ArrayList<>();
        for (ModdingSlot slot : get(vehicle).moddingSlots()) {
            // A slot without groups yields one entry with group index -1 and an empty id.
            if (slot.groups().isEmpty()) {
                entries.add(new ModdingGroupEntry(slot.partId(), slot.weaponIndex(), -1, ""));
            }
            // With groups [main_ap, main_he], a slot yields entries with group index 0 for main_ap
            // and 1 for main_he.
            for (int i = 0; i < slot.groups().size(); i++) {
                entries.add(new ModdingGroupEntry(slot.partId(), slot.weaponIndex(), i, slot.groups().get(i)));
            }
        }
        return entries;
    }

    /** An AI crew member (a living passenger that is no player) rides the vehicle. */
    public boolean hasPilotOrGunnerPassenger(@Nullable AbstractVehicle vehicle) {
        if (vehicle == null) return false;
        // Any living passenger that is not a player counts, and the first one found ends the
        // search.
        for (Entity passenger : vehicle.m_20197_()) {
            if (passenger instanceof LivingEntity && !(passenger instanceof Player)) return true;
        }
        return false;
    }

    @Nullable
    public static ResourceLocation getArmorTypeId(AbstractVehicle vehicle) {
        // Gives null when the vehicle has no rvp_armor_type or no parsed config.
        return INSTANCE.get(vehicle).armorType();
    }

    /** 0 when unset; callers fall back to their own distance. */
    public static float getCameraRelativeFireSoundDistance(AbstractVehicle vehicle) {
        return INSTANCE.get(vehicle).cameraRelativeFireSoundDistance();
    }

    public static boolean hasAutoCollectiveConfig(@Nullable ResourceLocation vehicleId) {
        // This is true only when the vehicle's rvp_auto_collective value parsed as a JSON object.
        return INSTANCE.get(vehicleId).autoCollective();
    }
}
