/*
 * Builds RVP weapons through the vehicle mod's CommonAssetsManager from three JSON definitions
 * registered by fromNetwork, all on one turret WeaponUnit of a NoneVehicle whose vehicle id is
 * rvp:tank. The tests check how RVP_WeaponResolveHelper reaches the selected sub-weapon, how the
 * two-round gun reloads, how a heat profile from RVP_VehicleWeaponHeatConfigCache overheats and
 * cools the rail, and how the rail's three-tick charge gates firing.
 */
package org.zenmerio.rvp.weapon.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;

import org.junit.jupiter.api.Test;
import org.zenmerio.rvp.config.RVP_VehicleWeaponHeatConfig;
import org.zenmerio.rvp.config.RVP_VehicleWeaponHeatConfigCache;
import org.zenmerio.rvp.util.RVP_WeaponResolveHelper;
import org.zenmerio.vehicle.custom.CommonAssetsManager;
import org.zenmerio.vehicle.custom.VehicleWeaponManager;
import org.zenmerio.vehicle.custom.part.data.WeaponUnitData;
import org.zenmerio.vehicle.entity.vehicle.NoneVehicle;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;
import org.zenmerio.vehicle.vehicle.weapon.AbstractVehicleWeapon;
import org.zenmerio.vehicle.vehicle.weapon.VehicleMultiWeapons;
import standin.StandInHost;

/** RVP weapons built by the vehicle mod for a weapon unit: selection, ammo and reload, heat, charge. */
class RVP_WeaponBaseTest {
    private static final ResourceLocation TANK = new ResourceLocation("rvp", "tank");
    private static final ResourceLocation GUN = new ResourceLocation("rvp", "gun");
    private static final ResourceLocation POD = new ResourceLocation("rvp", "pod");
    private static final ResourceLocation RAIL = new ResourceLocation("rvp", "rail");

    /**
     * Shared by every test and created once on the first build, so weapons from all tests attach
     * to one unit; tests that rely on the unit's weapon list clear it first.
     */
    private static NoneVehicle vehicle;
    private static WeaponUnit unit;

    private static AbstractVehicleWeapon<?> build(ResourceLocation id, int index) {
        if (unit == null) {
            StandInHost host = StandInHost.get();
            vehicle = new NoneVehicle(EntityType.f_147036_, host.server().m_129783_());
            vehicle.setVehicleId(TANK);
            WeaponUnitData data = new WeaponUnitData();
            data.id = "turret";
            unit = new WeaponUnit(0, vehicle, data);
        }
        // Registers the three definitions again on every build, before createWeapon looks the id
        // up: gun holds 2 rounds with a 5-tick reload, and rail needs 3 ticks of charge.
        VehicleWeaponManager.fromNetwork(Map.of(
                GUN, "{\"type\": \"ywzj_rvp:machinegun\", \"max_capacity\": 2, \"reload\": {\"time\": 5}}",
                POD, "{\"type\": \"ywzj_rvp:targeting_pod\"}",
                RAIL, "{\"type\": \"ywzj_rvp:machinegun\", \"max_capacity\": 9, \"fire_data\": {\"fire_mode\": \"RAILGUN\", \"charge_tick\": 3}}"));
        // The id's path serves as the weapon's name, and orElseThrow fails the test if the manager
        // cannot build the id.
        return CommonAssetsManager.vehicleWeaponManager().createWeapon(id, vehicle, unit, index, id.m_135815_()).orElseThrow();
    }

    @Test
    void theSelectedSubWeaponOfAMultiSlotIsTheCurrentPrimary() {
        AbstractVehicleWeapon<?> gun = build(GUN, 0);
        AbstractVehicleWeapon<?> pod = build(POD, 1);
        assertInstanceOf(RVP_ProjectileWeapon.class, gun);
        assertFalse(pod instanceof RVP_ProjectileWeapon);
        // The pod is no RVP_ProjectileWeapon, so currentPrimaryRvp can only return the gun while
        // the gun is selected.
        VehicleMultiWeapons multi = new VehicleMultiWeapons(vehicle, unit, 0, List.of(gun, pod), "multi");
        unit.weapons.clear();
        unit.weapons.add(multi);
        assertSame(gun, RVP_WeaponResolveHelper.currentPrimaryRvp(unit));
        // Cycling forward moves the selection to the pod, which currentPrimary still returns
        // because it is not limited to RVP weapons.
        multi.cycleSubWeapon(true);
        assertSame(pod, RVP_WeaponResolveHelper.currentPrimary(unit));
        // Index 5 is out of range for two sub-weapons: unwrap then hands back the multi itself,
        // and currentPrimaryRvp gives null.
        multi.setSelectedIndex(5);
        assertSame(multi, RVP_WeaponResolveHelper.unwrap(multi));
        assertNull(RVP_WeaponResolveHelper.currentPrimaryRvp(unit));
    }

    @Test
    void anEmptyMagazineReloadsForTheReloadTime() {
        RVP_WeaponBase gun = (RVP_WeaponBase) build(GUN, 0);
        // Two shots empty the 2-round magazine and start the reload, so a third shot is refused.
        assertTrue(gun.shoot(List.of(), null) && gun.shoot(List.of(), null));
        assertTrue(gun.isReloading());
        assertFalse(gun.shoot(List.of(), null));
        // Four ticks of the 5-tick reload leave the magazine at 0; the fifth tick refills it to 2.
        for (int i = 0; i < 4; i++) gun.tick();
        assertEquals(0, gun.getRemainAmmo());
        gun.tick();
        assertFalse(gun.isReloading());
        assertEquals(2, gun.getRemainAmmo());
    }

    @Test
    void heatOfTheVehicleSlotOverheatsAndCoolsDown() {
        RVP_WeaponBase gun = (RVP_WeaponBase) build(RAIL, 1);
        // Before any cache entry exists for its slot, the rail's fire controller has no heat.
        assertFalse(gun.getFireController().hasHeat());
        // Heat is looked up by vehicle id and unit slot, here turret slot 1, which is why the rail
        // was built at index 1; three shots at 40 each give the 120 used below.
        RVP_VehicleWeaponHeatConfigCache.replace(Map.of(TANK, Map.of(new RVP_VehicleWeaponHeatConfigCache.SlotKey("turret", 1),
                new RVP_VehicleWeaponHeatConfig(40, 100, 30, "heat", "", 1.0))));
        try {
            for (int shot = 0; shot < 3; shot++) {
                // Three charge calls come before each shot, since the rail fires only on a full
                // 3-tick charge.
                for (int i = 0; i < 3; i++) gun.doClientShoot();
                assertTrue(gun.shoot(List.of(), null));
            }
            // 120 reaches the maximum of 100, so the extra 30 is added and the weapon is locked.
            assertEquals(1.5f, gun.getFireController().heatRatio(), 1.0e-6f);
            for (int i = 0; i < 3; i++) gun.doClientShoot();
            assertFalse(gun.canFire());
            // Cooling grows 1, 2, 3 ... per tick: 16 ticks shed 136, the 17th reaches 0.
            for (int i = 0; i < 16; i++) gun.tick();
            // 150 less 136 leaves 14, so the weapon is still overheated; the next tick sheds 17
            // and brings it to 0.
            assertTrue(gun.getFireController().isOverheated());
            gun.tick();
            assertFalse(gun.getFireController().isOverheated());
            assertEquals("heat", gun.getFireController().getHeatLabel());
        } finally {
            // Emptying the cache in finally keeps this heat entry out of other tests that use the
            // same vehicle and slot.
            RVP_VehicleWeaponHeatConfigCache.replace(Map.of());
        }
    }

    @Test
    void aChargingWeaponFiresOnlyOnAFullChargeAndLosesItWhenReleased() {
        RVP_WeaponBase rail = (RVP_WeaponBase) build(RAIL, 0);
        // The first charge call reaches only 1 of 3 and returns false; the second leaves the value
        // at 2.
        assertFalse(rail.doClientShoot());
        rail.doClientShoot();
        assertEquals(2, rail.getChargeTickValue());
        // A shot at 2 of 3 is refused; the third call completes the charge and returns true, and
        // the shot then resets it to 0.
        assertFalse(rail.shoot(List.of(), null));
        assertTrue(rail.doClientShoot());
        assertTrue(rail.shoot(List.of(), null));
        assertEquals(0, rail.getChargeTickValue());
        rail.doClientShoot();
        // Ticking after a single charge call, with no further calls, drops the charge back to 0.
        rail.tick();
        rail.tick();
        assertEquals(0, rail.getChargeTickValue());
    }
}
