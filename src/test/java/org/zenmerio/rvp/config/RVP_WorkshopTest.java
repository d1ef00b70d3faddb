/*
 * Loads raw vehicle and weapon JSON through RVP_WorkshopData.replace and checks the statistics
 * derived from it. The vehicle statistics are mobility, signed maxima and armour grade, and the
 * weapon statistics are fire mode, rate, reload time and muzzle speed. It also checks the
 * RVP_WorkshopDamage tables for target factors, distance decay and submunition payloads. sync()
 * must run before current() is read, and projectile() pairs each raw object with its parsed
 * RVP_WeaponData. RVP_WorkshopDamage.read takes a function that looks up child weapons by id.
 */
package org.zenmerio.rvp.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import com.google.gson.JsonObject;

import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;
import org.zenmerio.rvp.weapon.data.RVP_EnumWeaponKind;
import org.zenmerio.rvp.weapon.data.RVP_WeaponData;
import standin.StandInHost;

/** Workshop statistics read from the vehicle and weapon JSON the vehicle mod syncs. */
class RVP_WorkshopTest {
    private static final ResourceLocation TANK = new ResourceLocation("rvp", "tank");
    private static final ResourceLocation SHELL = new ResourceLocation("rvp", "shell");
    private static final ResourceLocation CLUSTER = new ResourceLocation("rvp", "cluster");
    private static final ResourceLocation BOMBLET = new ResourceLocation("rvp", "bomblet");
    /**
     * Forward, reverse and turn come from attributes, and the turret value comes from the part's
     * rot_info y_rot_speed.
     */
    private static final String TANK_JSON = """
            {"type": "ywzj_vehicle:tracked_vehicle", "max_health": 900, "armor_min_damage": 14, "rvp_armor_type": "mbt",
             "attributes": {"max_speed_forward": 12, "max_speed_backward": -4, "max_turn": 3},
             "parts": [{"type": "ywzj_vehicle:weapon", "weapons": [], "rot_info": {"y_rot_speed": 6}, "seat_offset": [0, 1, 0]}]}""";
    /**
     * A shoot_interval of 100 gives 600 rpm, that is 60000 / 100, and a reload time of 40 gives 2
     * seconds at 20 ticks a second. Damage decays from factor 1 at 100 blocks to 0.5 at 300
     * blocks.
     */
    private static final String SHELL_JSON = """
            {"type": "ywzj_rvp:machinegun", "shoot_interval": 100, "max_capacity": 30, "reload": {"time": 40}, "velocity": 8,
             "fire_data": {"fire_mode": "semi"}, "collision_data": {"direct_damage": 20, "direct_damage_factor": {"player": 0.5},
               "damage_decay_rules": [{"type": "distance", "start": 100, "end": 300, "end_factor": 0.5}]}}""";
    private static final String CLUSTER_JSON = """
            {"type": "ywzj_rvp:bomb", "detonate_data": {"explosion_data": {"explode": true, "damage": 10, "radius": 4}},
             "submunition_data": {"releases": [{"triggers": ["on_impact"], "release_events": 1,
               "payloads": [{"weapon": "bomblet", "count": 6}]}]}}""";
    private static final ResourceLocation STREAM = new ResourceLocation("rvp", "stream");
    /**
     * This stream releases in flight, up to three per tick, for ten events.
     */
    private static final String STREAM_JSON = """
            {"type": "ywzj_rvp:bomb", "submunition_data": {"releases": [{"triggers": ["in_flight"], "release_events": 10,
               "per_tick": 3, "interval_tick": 1, "payloads": [{"weapon": "bomblet", "count": 1}]}]}}""";
    private static final String BOMBLET_JSON = """
            {"type": "ywzj_rvp:bomb", "detonate_data": {"explosion_data": {"explode": true, "damage": 5, "radius": 2}}}""";

    /**
     * Returns null for an id that is not in the synced weapons, so a child lookup for an unknown
     * id yields null.
     */
    private static RVP_WorkshopDamage.Projectile projectile(ResourceLocation id, RVP_EnumWeaponKind kind) {
        JsonObject raw = RVP_WorkshopData.current().weapon(id);
        return raw == null ? null : new RVP_WorkshopDamage.Projectile(raw, RVP_WeaponData.parse(raw, kind));
    }

    private static void sync() {
        StandInHost.get();
        // The "broken" vehicle is a JSON array rather than an object, and vehicle() returns null
        // for it.
        RVP_WorkshopData.replace(Map.of(TANK, TANK_JSON, new ResourceLocation("rvp", "broken"), "[1]"),
                Map.of(SHELL, SHELL_JSON, CLUSTER, CLUSTER_JSON, BOMBLET, BOMBLET_JSON, STREAM, STREAM_JSON));
    }

    @Test
    void vehicleMobilityArmourAndWeaponSummaryComeFromTheSyncedJson() {
        sync();
        RVP_WorkshopData stats = RVP_WorkshopData.current();
        RVP_WorkshopData.Vehicle tank = stats.vehicle(TANK);
        assertEquals(Map.of("forward", 12.0, "reverse", -4.0, "turn", 3.0, "turret", 6.0), tank.mobility());
        // maximum reports the reverse speed of -4 as its magnitude, 4.
        assertEquals(4.0, stats.maximum(tank, "reverse"));
        assertEquals("medium", RVP_WorkshopData.armorGrade(tank.armor()));
        assertTrue(stats.vehicleTypes().contains("mbt"));
        assertNull(stats.vehicle(new ResourceLocation("rvp", "broken")));

        RVP_WorkshopDamage.Projectile shell = projectile(SHELL, RVP_EnumWeaponKind.MACHINEGUN);
        RVP_WorkshopData.Weapon summary = RVP_WorkshopData.weapon(shell.raw(), shell.resolved());
        assertEquals("SEMI", summary.fireMode());
        // 60000 / 100 = 600.
        assertEquals(600.0, summary.rpm());
        assertEquals(2.0, summary.reloadSeconds());
        assertEquals(8.0, RVP_WorkshopBallistics.muzzle(shell.raw(), shell.resolved()));
    }

    @Test
    void damageTablesApplyFactorsDecayAndSubmunitions() {
        sync();
        RVP_WorkshopDamage.Projectile shell = projectile(SHELL, RVP_EnumWeaponKind.MACHINEGUN);
        // The shell has no submunitions, so a lookup that always returns null is never needed.
        RVP_WorkshopDamage.Shot hit = RVP_WorkshopDamage.read(SHELL, shell, id -> null).get(0).shot();
        // 50 blocks is before the decay start of 100, so the factor is 1 and the damage stays at
        // 20.
        assertEquals(20.0, hit.impact(RVP_WorkshopDamage.DEFAULT_VEHICLE, 50, 0));
        // The player factor of 0.5 halves 20 to 10.
        assertEquals(10.0, hit.impact(RVP_WorkshopDamage.PLAYER, 50, 0));
        // Halfway through the decay rule the factor is 0.75; past its end it stays 0.5.
        assertEquals(15.0, hit.impact(RVP_WorkshopDamage.DEFAULT_VEHICLE, 200, 0), 1.0e-9);
        assertEquals(10.0, hit.impact(RVP_WorkshopDamage.DEFAULT_VEHICLE, 900, 0), 1.0e-9);

        List<RVP_WorkshopDamage.Scenario> cluster = RVP_WorkshopDamage.read(CLUSTER,
                projectile(CLUSTER, RVP_EnumWeaponKind.BOMB), id -> projectile(id, RVP_EnumWeaponKind.BOMB));
        RVP_WorkshopDamage.Shot impact = cluster.get(0).shot();
        assertEquals(RVP_WorkshopDamage.Context.IMPACT, cluster.get(0).context());
        // The parent's blast plus six bomblets of 5 each.
        assertEquals(40.0, impact.power(RVP_WorkshopDamage.DEFAULT_VEHICLE));
        // The radius is the parent's 4, not the bomblet's 2.
        assertEquals(4.0, impact.radius());

        List<RVP_WorkshopDamage.Scenario> stream = RVP_WorkshopDamage.read(STREAM,
                projectile(STREAM, RVP_EnumWeaponKind.BOMB), id -> projectile(id, RVP_EnumWeaponKind.BOMB));
        // Ten events at three a tick come out as 3, 3, 3 and 1 in flight: ten bomblets of 5.
        assertEquals(50.0, stream.get(0).shot().power(RVP_WorkshopDamage.DEFAULT_VEHICLE));
    }
}
