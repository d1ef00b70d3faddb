/*
 * Checks three behaviours of weapon stations on the shared host's test tank. First, each host tick
 * adds one bolt to the turret, taken from whichever sub-weapon its first multi-weapon slot has
 * selected. Second, a fire event for a launcher whose barrel cannot be found is cancelled, while
 * the same event for a turret weapon is not. Third, a custom mount config spreads hidden missiles
 * over its bundles in a set order. Each test takes the shared host first and works on the vehicle
 * entered through it.
 */
package org.zenmerio.rvp.mount;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.MinecraftForge;

import org.junit.jupiter.api.Test;
import org.zenmerio.rvp.config.RVP_CustomMountConfig;
import org.zenmerio.rvp.config.RVP_CustomMountConfigCache;
import org.zenmerio.vehicle.api.event.VehicleFireEvent;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;
import org.zenmerio.vehicle.vehicle.weapon.VehicleMultiWeapons;

import standin.StandInHost;

class RVP_ShootBoltWeaponSyncTest {
    @Test
    void eachTickTheStationFiresFromTheQueueOfItsSelectedWeapon() {
        StandInHost host = StandInHost.get();
        AbstractVehicle tank = host.enterVehicle("rvp_test:tank");
        WeaponUnit turret = (WeaponUnit) tank.getPartUnit("turret").orElseThrow();
        // One tick with the default selection of index 0 gives exactly one bolt.
        host.tick(1);
        assertEquals(1, turret.getBolts().size());
        ((VehicleMultiWeapons) turret.weapons.get(0)).setSelectedIndex(1);
        host.tick(1);
        assertEquals(2, turret.getBolts().size());
        // An offset field of 0.5 on the second bolt shows it came from the sub-weapon selected at
        // index 1, not from the first one.
        assertEquals(0.5, turret.getBolts().get(1).offset.f_82479_);
    }

    @Test
    void aLauncherShotIsCancelledWhenItsBarrelCannotBeFound() {
        AbstractVehicle tank = StandInHost.get().enterVehicle("rvp_test:tank");
        WeaponUnit launcher = (WeaponUnit) tank.getPartUnit("launcher").orElseThrow();
        WeaponUnit turret = (WeaponUnit) tank.getPartUnit("turret").orElseThrow();
        // The test packs have no structure model, so the launcher's barrel bone has no live cube group.
        assertTrue(MinecraftForge.EVENT_BUS.post(new VehicleFireEvent.Pre(tank, launcher.weapons.get(0), false)));
        // The turret's second weapon is posted the same way and goes through uncancelled, so the
        // cancel is tied to the missing barrel and not to every Pre event.
        assertFalse(MinecraftForge.EVENT_BUS.post(new VehicleFireEvent.Pre(tank, turret.weapons.get(1), false)));
    }

    @Test
    void customMountMissilesDisappearInTheirConfiguredOrder() {
        StandInHost.get();
        RVP_CustomMountConfig mount = RVP_CustomMountConfigCache.get(new ResourceLocation("rvp_test", "tank")).get(0);
        // With the mount's own settings, two hidden missiles are split one per bundle, and nine
        // are held to two per bundle.
        assertArrayEquals(new int[] {1, 1}, mount.hiddenPerBundle(2));
        assertArrayEquals(new int[] {2, 2}, mount.hiddenPerBundle(9));
        // A config built with the same missile counts but false as its last argument fills the
        // first bundle before the second, so two hidden gives {2, 0}.
        assertArrayEquals(new int[] {2, 0}, new RVP_CustomMountConfig("p", null, mount.missileCounts(), false).hiddenPerBundle(2));
    }
}
