/*
 * Parses JSON straight into the mixin classes with the vehicle mod's Gson, then reads the added
 * keys back through their accessors. One case gives every weapon-part key a value, including range
 * clamping, the older night vision key and a single imager type widened to a list. Another shows
 * the defaults for absent keys and an explicit null mode. The last covers the flag on the weapon
 * entry and the keys on the part unit.
 */
package org.zenmerio.rvp.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import org.zenmerio.rvp.config.RVP_ThermalImagerType;
import org.zenmerio.vehicle.custom.serialize.GsonUtil;

/** The mixins' added JSON keys, read by the vehicle mod's Gson as the merged part data would be. */
class WeaponUnitPojoMixinTest {
    private static <T> T parse(String json, Class<T> type) {
        // The vehicle mod's own Gson instance, so the same field handling as live part data
        // applies.
        return GsonUtil.GSON.fromJson(json, type);
    }

    @Test
    void weaponPartKeysAreReadWithTheirValues() {
        // Every part key carries a non-default value here, so each assertion below proves the key
        // was read.
        WeaponUnitPojoMixin data = parse("""
                {"rvp_fire_control_mode":"ccip","rvp_laser_rangefinder":true,"rvp_rf_off_axis_deg":4.5,
                 "rvp_follow_parent_only_part_unit_ids":["turret"],"rvp_optical_sight_pivot":[0,1.5,2],
                 "rvp_sight_fire_disguise":{"max_distance":6,"camera_depression_compensation_deg":1.5},
                 "rvp_rear_depression_block":{"half_angle_deg":200},"rvp_with_night_vision":true,
                 "thermal_imager_type":"black_hot","rvp_focus_lock_snap_radius":3}""", WeaponUnitPojoMixin.class);
        assertEquals("ccip", data.ywzj_rvp$getFireControlMode());
        assertTrue(data.ywzj_rvp$usesLaserRangefinder());
        assertEquals(4.5F, data.ywzj_rvp$getRfOffAxisDeg());
        assertEquals(List.of("turret"), data.ywzj_rvp$getFollowParentOnlyPartUnitIds());
        assertEquals(new Vec3(0, 1.5, 2), data.ywzj_rvp$getOpticalSightPivot());
        assertEquals(6.0, data.ywzj_rvp$getSightFireDisguise().maxDistance());
        assertEquals(1.5F, data.ywzj_rvp$getSightFireDisguise().cameraDepressionCompensationDeg());
        // A half angle of 200 is clamped to 180, and blendDeg, absent from the JSON, takes 8.
        assertEquals(180.0F, data.ywzj_rvp$getRearDepressionBlock().halfAngleDeg());
        assertEquals(8.0F, data.ywzj_rvp$getRearDepressionBlock().blendDeg());
        // The old key name is still read.
        assertTrue(data.ywzj_rvp$withNightVision());
        // A single thermal_imager_type string becomes a one-element list.
        assertEquals(List.of(RVP_ThermalImagerType.BLACK_HOT), data.ywzj_rvp$getThermalImagerTypes());
        assertEquals(3.0F, data.ywzj_rvp$getFocusLockSnapRadius());
    }

    @Test
    void absentKeysAndAnExplicitNullModeFallBackToDefaults() {
        WeaponUnitPojoMixin data = parse("{\"rvp_fire_control_mode\":null}", WeaponUnitPojoMixin.class);
        // An explicit null mode still reads as an empty string, not null.
        assertEquals("", data.ywzj_rvp$getFireControlMode());
        // Both off-axis angles default to 10 when absent.
        assertEquals(10.0F, data.ywzj_rvp$getRfOffAxisDeg());
        assertEquals(10.0F, data.ywzj_rvp$getFireControlOffAxisDeg());
        assertEquals(List.of(), data.ywzj_rvp$getStructureBoltBones());
        assertEquals(RVP_ThermalImagerType.DEFAULT_TYPES, data.ywzj_rvp$getThermalImagerTypes());
        assertEquals(0.0F, data.ywzj_rvp$getFocusLockSnapRadius());
        // Object-valued keys stay null when absent.
        assertNull(data.ywzj_rvp$getSightFireDisguise());
        assertNull(data.ywzj_rvp$getScopeReticle());
        assertFalse(data.ywzj_rvp$withNightVision());
    }

    @Test
    void weaponEntryAndPartKeys() {
        // The weapon entry flag is true only when given, and false for an empty object.
        assertTrue(parse("{\"rvp_full_salvo_immune\":true}", WeaponInfoMixin.class).ywzj_rvp$fullSalvoImmune());
        assertFalse(parse("{}", WeaponInfoMixin.class).ywzj_rvp$fullSalvoImmune());
        // Part unit keys are parsed on their own class, apart from the weapon part keys.
        PartUnitDataMixin part = parse("{\"rvp_no_cockpit_view\":true,\"rvp_scan_animation_mode\":\"phase\"}", PartUnitDataMixin.class);
        assertTrue(part.ywzj_rvp$isNoCockpitView());
        assertEquals("phase", part.ywzj_rvp$getScanAnimationMode());
    }
}
