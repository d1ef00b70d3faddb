/*
 * Turns fire-support entries declared on targeting-pod weapons into generated fire-support
 * profiles, and submits pod-triggered requests against them. rebuild scans the loaded weapon
 * indexes, keeps RVP_WeaponData that has pod entries, and builds one profile per valid entry, each
 * with one munition, one fire mode and one point pattern. It publishes the results as immutable
 * snapshots in two volatile maps. tryTrigger resolves the player's saved entry through
 * RVP_PodFireSupportSelectionStore, looks up the matching profile and hands a request to
 * RVP_FireSupportMissionManager, then sends the player a message with the outcome. Until rebuild
 * has run, both maps are empty and tryTrigger does nothing.
 */
package org.zenmerio.rvp.firesupport.server;

import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.zenmerio.rvp.firesupport.api.RVP_FireSupportDeliveryFactory;
import org.zenmerio.rvp.firesupport.api.RVP_FireSupportProblemCollector;
import org.zenmerio.rvp.firesupport.config.RVP_FireSupportProfileManager;
import org.zenmerio.rvp.firesupport.data.RVP_FireSupportProfile;
import org.zenmerio.rvp.firesupport.data.RVP_FireSupportRequest;
import org.zenmerio.rvp.firesupport.delivery.RVP_FireSupportDeliveryTypes;
import org.zenmerio.rvp.firesupport.pattern.RVP_FireSupportPatternTypes;
import org.zenmerio.rvp.weapon.data.RVP_PodFireSupportEntryData;
import org.zenmerio.rvp.weapon.data.RVP_WeaponData;
import org.zenmerio.vehicle.custom.CommonAssetsManager;
import org.zenmerio.vehicle.custom.weapon.data.BaseVehicleWeaponData;

public final class RVP_PodFireSupportRegistry {
    /**
     * Matches the namespace and path prefix that profileId produces, so ids such as
     * "rvp:pod/<weapon>/<entry>" can be recognised as pod profiles.
     */
    public static final String PROFILE_ID_PREFIX = "rvp:pod/";
    public static final String FIXED_MUNITION_ID_SUFFIX = "self";
    public static final String FIXED_FIRE_MODE_ID = "standard";
    public static final String FIXED_PATTERN_ID = "point";
    /**
     * A name-based UUID, so it is the same value on every start rather than a random one.
     */
    private static final UUID POD_SENTINEL_TERMINAL = UUID.nameUUIDFromBytes("rvp-pod-fire-support".getBytes());
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Both maps are replaced as whole immutable copies at the end of rebuild, so readers on other
     * threads see either the old snapshot or the new one, never a half-built map.
     */
    private static volatile Map<ResourceLocation, RVP_FireSupportProfile> POD_PROFILES = Map.of();
    private static volatile Map<String, List<RVP_PodFireSupportEntryData>> ENTRIES_BY_WEAPON = Map.of();

    private RVP_PodFireSupportRegistry() {
    }

    /**
     * Builds into local maps and swaps them in only at the end, so lookups keep using the previous
     * data while the scan runs.
     */
    public static void rebuild() {
        Map<ResourceLocation, RVP_FireSupportProfile> profiles = new HashMap<>();
        Map<String, List<RVP_PodFireSupportEntryData>> byWeapon = new HashMap<>();
        CommonAssetsManager.vehicleWeaponManager().getIndexes().forEach((weaponId, index) -> {
            BaseVehicleWeaponData baseData = index.data();
            if (!(baseData instanceof RVP_WeaponData data)) {
                return;
            }
            List<RVP_PodFireSupportEntryData> entries = data.getTargetingPodData() == null ? List.of() : data.getTargetingPodData().getFireSupportEntries();
            if (entries.isEmpty()) {
                return;
            }
            String weaponPath = weaponId.m_135815_();
            for (RVP_PodFireSupportEntryData entry : entries) {
                if (!entry.isValid()) {
                    continue;
                }
                // A missing referenced weapon only logs a warning; the profile is still built and
                // registered.
                if (CommonAssetsManager.vehicleWeaponManager().getIndex(entry.getWeaponId()).isEmpty()) {
                    LOGGER.warn("吊舱火力条目引用的武器未加载: pod={} entry={} weapon={}", weaponPath, entry.getId(), entry.getWeaponId());
                }
                // buildProfile returns null for ids outside [a-z0-9_.-] and for bad delivery
                // definitions, so such entries have no profile even though they stay in the
                // entries list below.
                RVP_FireSupportProfile profile = buildProfile(weaponPath, entry);
                if (profile != null) {
                    profiles.put(profileId(weaponPath, entry.getId()), profile);
                }
            }
            // Stores the full list, invalid entries included; tryTrigger and firstValidEntry
            // filter with isValid themselves.
            byWeapon.put(weaponPath, entries);
        });
        POD_PROFILES = Map.copyOf(profiles);
        ENTRIES_BY_WEAPON = Map.copyOf(byWeapon);
    }

    public static RVP_FireSupportProfile getProfile(ResourceLocation profileId) {
        return POD_PROFILES.get(profileId);
    }

    /**
     * Returns an empty list rather than null for unknown paths, so callers only need to check
     * isEmpty.
     */
    public static List<RVP_PodFireSupportEntryData> entriesFor(String weaponPath) {
        List<RVP_PodFireSupportEntryData> entries = ENTRIES_BY_WEAPON.get(weaponPath);
        return entries == null ? List.of() : entries;
    }

    public static ResourceLocation profileId(String weaponPath, String entryId) {
        // The entry id is lowercased; because buildProfile only accepts lowercase ids, the key
        // used here matches the key used at registration.
        return new ResourceLocation("rvp", "pod/" + weaponPath + "/" + entryId.toLowerCase(Locale.ROOT));
    }

    /** 炮位首个合法条目（无合法条目时为 null）。 */
    private static RVP_PodFireSupportEntryData firstValidEntry(List<RVP_PodFireSupportEntryData> entries) {
        for (RVP_PodFireSupportEntryData candidate : entries) {
            if (candidate.isValid()) {
                return candidate;
            }
        }
        return null;
    }

    /** 显式按 id 查条目。 */
    private static RVP_PodFireSupportEntryData findEntry(List<RVP_PodFireSupportEntryData> entries, String entryId) {
        for (RVP_PodFireSupportEntryData candidate : entries) {
            // Exact, case-sensitive match on the stored id; a selection whose case differs from
            // the entry id is not found and is reported as stale.
            if (candidate.getId().equals(entryId)) {
                return candidate;
            }
        }
        return null;
    }

    /** 按玩家为该炮位保存的逻辑条目提交一次请求；炮位无条目时静默忽略。 */
    public static void tryTrigger(ServerPlayer player, String weaponPath, Vec3 target) {
        List<RVP_PodFireSupportEntryData> entries = entriesFor(weaponPath);
        if (entries.isEmpty()) {
            return;
        }
        String savedEntryId = RVP_PodFireSupportSelectionStore.getSelection(player, weaponPath);
        RVP_PodFireSupportEntryData entry;
        // getSelection turns blank values into null, so this branch covers both "never chosen" and
        // "cleared".
        if (savedEntryId == null || savedEntryId.isBlank()) {
            entry = firstValidEntry(entries);
            if (entry == null) {
                player.m_5661_(Component.m_237115_("message.ywzj_rvp.pod_fire_support.selection_stale"), true);
                return;
            }
            // 未保存选择时回填第一个合法条目。
            RVP_PodFireSupportSelectionStore.save(player, weaponPath, entry.getId());
        } else {
            entry = findEntry(entries, savedEntryId);
            // A saved id that no longer exists, or whose entry became invalid after a data reload,
            // is rejected rather than silently swapped for another entry.
            if (entry == null || !entry.isValid()) {
                player.m_5661_(Component.m_237115_("message.ywzj_rvp.pod_fire_support.selection_stale"), true);
                return;
            }
        }
        ResourceLocation profileId = profileId(weaponPath, entry.getId());
        RVP_FireSupportProfile profile = getProfile(profileId);
        // buildProfile always gives a profile exactly one fire mode, so its key ("air_strike" for
        // air deliveries, otherwise "standard") is used; if no profile exists, "standard" is sent
        // and the mission manager decides what happens.
        String fireModeId = profile != null && profile.fireModes().size() == 1
                ? profile.fireModes().keySet().iterator().next()
                : FIXED_FIRE_MODE_ID;
        RVP_FireSupportRequest request = new RVP_FireSupportRequest(
                RVP_FireSupportProfileManager.INSTANCE.snapshot().revision(),
                InteractionHand.MAIN_HAND,
                profileId,
                munitionIdFor(entry.getId()),
                fireModeId,
                FIXED_PATTERN_ID,
                target.f_82479_,
                target.f_82481_,
                0.0D,
                entry.getInboundHeadingDegrees(),
                Map.of("radius_m", entry.getScatterRadiusM()),
                UUID.randomUUID(),
                RVP_FireSupportRequest.Source.POD);
        // The revision from the current profile snapshot is sent with the request, together with
        // the entry's own scatter radius as the point pattern's "radius_m" parameter.
        RVP_FireSupportMissionManager.SubmissionResult result = RVP_FireSupportMissionManager.submit(player, request);
        if (result.accepted()) {
            // Converts the call window from ticks to whole seconds at 20 ticks per second: a gap
            // of 100 ticks shows 5, and anything under 20 ticks is raised to 1.
            int callSeconds = Math.max(1, Math.round(result.callDeadlineTick() - result.firstRoundTick()) / 20);
            player.m_5661_(Component.m_237110_("message.ywzj_rvp.pod_fire_support.called", entry.getDisplayCn(), callSeconds), true);
            return;
        }
        // The message key is built from the rejection reason's enum name in lowercase, so each
        // reason needs its own translation key.
        player.m_5661_(Component.m_237115_("message.ywzj_rvp.pod_fire_support.rejected." + result.reason().name().toLowerCase(Locale.ROOT)), true);
    }

    public static String munitionIdFor(String entryId) {
        return entryId.toLowerCase(Locale.ROOT);
    }

    private static RVP_FireSupportProfile buildProfile(String weaponPath, RVP_PodFireSupportEntryData entry) {
        // The id goes into the profile id, the translation key and the munition id, so anything
        // outside lowercase letters, digits and "_.-" gets no profile at all.
        if (!entry.getId().matches("[a-z0-9_.-]+")) {
            return null;
        }
        ResourceLocation weaponId = entry.getWeaponId();
        JsonObject delivery = entry.getDelivery();
        ResourceLocation deliveryType;
        try {
            // Any failure here, such as a null delivery object, a missing or non-string "type", or
            // an invalid resource location, makes the entry produce no profile instead of
            // throwing.
            deliveryType = new ResourceLocation(delivery.get("type").getAsString().trim());
        } catch (Exception exception) {
            return null;
        }
        RVP_FireSupportDeliveryFactory deliveryFactory = RVP_FireSupportDeliveryTypes.get(deliveryType);
        if (deliveryFactory == null) {
            return null;
        }
        String key = "rvp.pod_fs." + weaponPath + "." + entry.getId();
        RVP_FireSupportProblemCollector problemCollector = new RVP_FireSupportProblemCollector();
        // A missing or non-object "data" field is parsed as an empty object, leaving the delivery
        // factory's own defaults and problem reporting to handle it.
        JsonObject deliveryData = delivery.has("data") && delivery.get("data").isJsonObject()
                ? delivery.getAsJsonObject("data")
                : new JsonObject();
        Object parsedDelivery = deliveryFactory.parse(deliveryData, problemCollector, key);
        boolean airDelivery = RVP_FireSupportDeliveryTypes.AIR_LAUNCHED_PROJECTILE.equals(deliveryType);
        // An unknown aircraft only logs a warning; the profile is still built.
        if (airDelivery && parsedDelivery instanceof RVP_FireSupportDeliveryTypes.AirLaunchedProjectileData air
                && CommonAssetsManager.vehicleDataManager().getVehicleData(air.aircraftId()).isEmpty()) {
            LOGGER.warn("吊舱空袭条目的载具数据未加载: pod={} entry={} aircraft={}", weaponPath, entry.getId(), air.aircraftId());
        }
        String fireModeId = airDelivery ? "air_strike" : FIXED_FIRE_MODE_ID;
        RVP_FireSupportProfile.MunitionWeapon munitionWeapon = new RVP_FireSupportProfile.MunitionWeapon(
                weaponId,
                1,
                deliveryType,
                parsedDelivery);
        RVP_FireSupportProfile.Munition munition = new RVP_FireSupportProfile.Munition(
                munitionIdFor(entry.getId()),
                key,
                entry.getRoundsPerCall(),
                false,
                List.of(munitionWeapon));
        RVP_FireSupportProfile.FireMode fireMode = new RVP_FireSupportProfile.FireMode(
                fireModeId,
                key,
                1.0D,
                1.0D,
                List.of(new RVP_FireSupportProfile.Phase(
                        "volley",
                        key,
                        false,
                        0,
                        new RVP_FireSupportProfile.RoundRule(null, null, null, entry.getRoundsPerCall()),
                        entry.getIntervalTicks(),
                        null)));
        RVP_FireSupportProfile.PatternPreset pattern = new RVP_FireSupportProfile.PatternPreset(
                FIXED_PATTERN_ID,
                key,
                RVP_FireSupportPatternTypes.POINT,
                Map.of("radius_m", new RVP_FireSupportProfile.ParameterSpec(entry.getScatterRadiusM(), 0.0D, 256.0D, 1.0D, "m")),
                RVP_FireSupportPatternTypes.createBuiltInPoint());
        // Mission lifetime is the call stage, plus one interval per round, plus 1200 ticks of
        // slack; for example a call of 60 ticks, 4 rounds and an interval of 10 gives 60 + 40 +
        // 1200 = 1300 ticks.
        int missionDuration = entry.getCallDurationTicks() + entry.getRoundsPerCall() * entry.getIntervalTicks() + 1_200;
        RVP_FireSupportProfile.Limits limits = new RVP_FireSupportProfile.Limits(
                0.0D,
                entry.getMaxTargetDistanceM(),
                Math.max(entry.getMaxRounds(), entry.getRoundsPerCall()),
                2,
                16,
                0,
                missionDuration,
                16,
                8);
        return new RVP_FireSupportProfile(
                3,
                key,
                new RVP_FireSupportProfile.Item(key),
                new RVP_FireSupportProfile.HolderPolicy(Set.of("main")),
                new RVP_FireSupportProfile.CallStage(entry.getCallDurationTicks(), true, false, true, false),
                new RVP_FireSupportProfile.StrikeStage(80),
                limits,
                Map.of(munition.id(), munition),
                Map.of(fireMode.id(), fireMode),
                Map.of(pattern.id(), pattern));
    }

    public static UUID sentinelTerminalId() {
        return POD_SENTINEL_TERMINAL;
    }
}
