/*
 * Feeds weapon JSON of the RVP kinds through VehicleWeaponManager.fromNetwork and reads back the
 * data the vehicle mod indexed, checking that each nested section is parsed into RVP_WeaponData
 * and normalized: colors, half angles, distance ranges, trimmed lower-case names, capped values
 * and defaults. It also calls RVP_WeaponData.parse directly to check that a value of the wrong
 * type throws a JsonParseException naming its dotted key, and that the mod then keeps no index for
 * the weapon.
 */
package org.zenmerio.rvp.weapon.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Set;

import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;
import org.zenmerio.rvp.guidance.RVP_EnumGuidanceType;
import org.zenmerio.vehicle.custom.CommonAssetsManager;
import org.zenmerio.vehicle.custom.VehicleWeaponManager;
import org.zenmerio.vehicle.custom.weapon.data.BaseVehicleWeaponData;
import standin.StandInHost;

/** Weapon JSON of the RVP kinds, loaded by the vehicle mod as RVP weapon data. */
class RVP_WeaponDataTest {
    private static final ResourceLocation IR = new ResourceLocation("rvp", "ir_missile");
    private static final ResourceLocation HITL = new ResourceLocation("rvp", "hitl");
    private static final ResourceLocation POD = new ResourceLocation("rvp", "pod");

    /**
     * Returns null rather than throwing when the manager kept no index for the id, which is how a
     * refused weapon shows up.
     */
    private static BaseVehicleWeaponData load(ResourceLocation id, String json) {
        // Called only so the host is started before the manager is used.
        StandInHost.get();
        VehicleWeaponManager.fromNetwork(Map.of(id, json));
        return CommonAssetsManager.vehicleWeaponManager().getIndex(id).map(index -> index.data()).orElse(null);
    }

    @Test
    void weaponJsonOfAnRvpKindLoadsEveryKeyCallersRead() {
        RVP_WeaponData data = assertInstanceOf(RVP_WeaponData.class, load(IR, """
                {"type": "ywzj_rvp:missile", "life": 300, "ccip_marker": {"ring_color": "#00FF00", "line_top_color": "0x3000FF00"},
                 "guidance_data": {"guidance_type": "ir", "seeker_lock_dwell_tick": 7, "max_lock_angle": 40,
                   "lock_target_distance_range": [[0, 1500], [3000, null]],
                   "terminal_guidance": {"guidance_type": "AIR", "guidance_start_dist": 800}},
                 "detonate_data": {"explosion_data": {"explode": true, "damage": 40, "radius": 6, "explosion_damage_factor": 2.5},
                   "potion_effects": [{"effect": "minecraft:poison", "targets": "ALL "}, {"effect": " "}]},
                 "collision_data": {"direct_damage_factor": {"player": 0.5, "vehicles": {"ywzj_vehicle:tank": 3}}},
                 "submunition_data": {"releases": [{"triggers": ["in_flight"], "release_events": 4, "parent_action": "discard_on_first_spawn",
                   "payloads": [{"weapon": "bomblet", "count": 3}], "cloud_radius": {"horizontal": -2}}]},
                 "visual_effect_data": {"experimental": {"dynamic_particle_budget": true}}}"""));
        assertEquals(RVP_EnumWeaponKind.MISSILE, data.getWeaponKind());
        assertEquals(300, data.getLife());
        // #00FF00 has no alpha and is read as opaque FF, while the 0x-prefixed value keeps its own
        // alpha of 30.
        assertEquals(0xFF00FF00, data.getCcipMarkerData().getRingColor());
        assertEquals(0x3000FF00, data.getCcipMarkerData().getLineTopColor());
        RVP_GuidanceData guidance = data.getGuidanceData();
        // The lower-case ir in guidance_type still yields RVP_GuidanceDataIR, whose dwell tick
        // comes from seeker_lock_dwell_tick.
        assertEquals(7, RVP_GuidanceDataIR.resolveLockDwellTick(assertInstanceOf(RVP_GuidanceDataIR.class, guidance)));
        // max_lock_angle of 40 is stored as a half angle of 20.
        assertEquals(20.0f, guidance.getMaxLockHalfAngle());
        // The range [[0,1500],[3000,null]] covers up to 1500 and from 3000 with no upper end, so
        // 2000 falls in the gap and 9000 in the open tail.
        assertFalse(guidance.getLockTargetDistanceRange().contains(2000.0f));
        assertTrue(guidance.getLockTargetDistanceRange().contains(9000.0f));
        assertEquals(RVP_EnumGuidanceType.AIR, guidance.getTerminalGuidance().getGuidanceType());
        assertEquals(800.0f, guidance.getTerminalGuidance().getGuidanceStartDist());
        // With IR guidance the missile both needs a seeker lock at launch and counts as homing.
        assertTrue(data.launchPhaseRequiresSeekerLock() && data.isHomingProjectile());
        RVP_Explosion blast = data.getExplosionData();
        assertTrue(blast.explode);
        assertEquals(6.0f, blast.radius);
        // explosion_damage_factor of 2.5 becomes the default factor against vehicles.
        assertEquals(2.5f, blast.getExplosionDamageFactor().getVehicleDefault());
        // The blank effect is dropped, and the kept entry's targets value "ALL " is trimmed and
        // lower-cased.
        assertEquals(1, data.getDetonateData().getPotionEffects().size());
        assertEquals("all", data.getDetonateData().getPotionEffects().get(0).getTargets());
        assertEquals(3.0f, data.getCollisionData().getDirectDamageFactor().getVehicles().get("ywzj_vehicle:tank"));
        RVP_SubmunitionReleaseData release = data.getSubmunitionData().getReleases().get(0);
        assertEquals(Set.of(RVP_EnumSubmunitionTrigger.IN_FLIGHT), release.getTriggers());
        assertEquals(RVP_EnumSubmunitionParentAction.DISCARD_ON_FIRST_SPAWN, release.getParentAction());
        // The payload weapon bomblet has no namespace, so it takes the namespace of the parent id
        // and becomes rvp:bomblet.
        assertEquals(new ResourceLocation("rvp", "bomblet"), release.getPayloads().get(0).resolveWeaponId(IR));
        // The negative horizontal cloud radius of -2 is raised to 0.
        assertEquals(0.0f, release.getCloudRadius().getHorizontal());
        assertTrue(data.getVisualEffectData().getExperimental().isDynamicParticleBudget());
    }

    @Test
    void hitlViewAndPodFireSupportEntriesAreRead() {
        RVP_GuidanceDataHITL hitl = assertInstanceOf(RVP_GuidanceDataHITL.class, ((RVP_WeaponData) load(HITL, """
                {"type": "ywzj_rvp:missile", "guidance_data": {"guidance_type": "HITL_TV", "hitl_max_look_offset": 25,
                  "hitl_remote_view": {"enabled": true, "radius_chunks": 40}}}""")).getGuidanceData());
        assertEquals(25.0f, hitl.getHitlMaxLookOffset());
        assertTrue(hitl.getHitlRemoteView().isEnabled());
        // radius_chunks of 40 is capped at 32.
        assertEquals(32, hitl.getHitlRemoteView().getRadiusChunks());

        RVP_WeaponData pod = (RVP_WeaponData) load(POD, """
                {"type": "ywzj_rvp:targeting_pod", "targeting_pod_data": {"fire_support": [
                  {"id": "HE_01", "weapon": "rvp:shell", "interval_ticks": null, "delivery": {"type": "artillery"}},
                  {"id": "bad", "weapon": "rvp:shell"}]}}""");
        assertEquals(RVP_EnumWeaponKind.TARGETING_POD, pod.getWeaponKind());
        // Asked for he_01, the lookup still finds the entry written HE_01.
        RVP_PodFireSupportEntryData entry = pod.getTargetingPodData().findFireSupportEntry("he_01");
        assertTrue(entry.isValid());
        // A null interval_ticks falls back to 40.
        assertEquals(40, entry.getIntervalTicks());
        // The second entry, which differs from the first in having no delivery block, is found but
        // is not valid.
        assertFalse(pod.getTargetingPodData().findFireSupportEntry("bad").isValid());
    }

    @Test
    void aValueOfTheWrongTypeIsRefusedNamingItsKey() {
        // Each case puts a wrong JSON type or an unknown enum name under one key, and the message
        // must quote the dotted path to that key.
        assertRefused("{\"fire_data\": {\"charge_tick\": \"fast\"}}", "fire_data.charge_tick");
        assertRefused("{\"guidance_data\": {\"guidance_type\": \"IR\", \"seeker_lock_dwell_tick\": true}}",
                "guidance_data.seeker_lock_dwell_tick");
        assertRefused("{\"guidance_data\": {\"guidance_type\": \"LASER\"}}", "guidance_data.guidance_type");
        // A number where an object is expected is refused under the top-level key itself.
        assertRefused("{\"fuse_data\": 3}", "fuse_data");
        assertRefused("{\"guidance_data\": {\"lock_target_distance_range\": [1, \"far\"]}}",
                "guidance_data.lock_target_distance_range");
        // The vehicle mod skips a refused weapon instead of loading it with defaults.
        assertNull(load(IR, "{\"type\": \"ywzj_rvp:rocket\", \"fire_data\": {\"fire_mode\": 5}}"));
    }

    /**
     * Parses as the ROCKET kind and looks for the key inside single quotes, so a longer key that
     * merely contains it cannot satisfy the check.
     */
    private static void assertRefused(String json, String key) {
        StandInHost.get();
        JsonParseException e = assertThrows(JsonParseException.class,
                () -> RVP_WeaponData.parse(JsonParser.parseString(json).getAsJsonObject(), RVP_EnumWeaponKind.ROCKET));
        assertTrue(e.getMessage().contains("'" + key + "'"), e.getMessage());
    }
}
