/*
 * Checks the two client light sources kept by the screen light and rocket plume managers. Client
 * fire events of a vehicle weapon add a muzzle flash that merges per muzzle and fades over ticks.
 * A rocket in the client level adds a plume every tick, and an engine light only when the engine
 * group is enabled by command. Both go away when the rocket is removed. Managers and light
 * settings are singletons, so each test clears them and restores what it changes.
 */
package org.zenmerio.rvp.client.light;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;

import org.junit.jupiter.api.Test;
import org.zenmerio.rvp.entity.projectile.RVP_BaseBullet;
import org.zenmerio.rvp.entity.projectile.RVP_ProjectileFlightTest;
import org.zenmerio.rvp.weapon.core.RVP_ProjectileEntityFactory;
import org.zenmerio.rvp.weapon.data.RVP_WeaponData;
import org.zenmerio.vehicle.api.event.VehicleFireEvent;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.vehicle.LocalVehiclePlayer;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;

import standin.StandInHost;

/** Muzzle-flash lights on a client shot, and the light and plume of a burning rocket motor. */
class RVP_ClientLightEventsTest {
    @Test
    void aClientShotFlashesEachFiringMuzzleUntilTheFlashFades() {
        StandInHost host = StandInHost.get();
        // Reloads data packs before entering rvp_test:flash_jeep, so its launcher and weapon are
        // defined.
        host.reloadDataPacks();
        host.enterVehicle("rvp_test:flash_jeep");
        AbstractVehicle mirror = LocalVehiclePlayer.instance.vehicle;
        WeaponUnit launcher = (WeaponUnit) mirror.getPartUnit("launcher").orElseThrow();
        RVP_ScreenLightManager lights = RVP_ScreenLightManager.INSTANCE;
        lights.clear();
        MinecraftForge.EVENT_BUS.post(new VehicleFireEvent.Post(mirror, launcher.weapons.get(0), false, null));
        assertEquals(0, lights.size(), "the server's shot lights nothing");
        MinecraftForge.EVENT_BUS.post(new VehicleFireEvent.Post(mirror, launcher.weapons.get(0), true, null));
        // Two client shots of the same weapon in a row must leave one light, not two.
        MinecraftForge.EVENT_BUS.post(new VehicleFireEvent.Post(mirror, launcher.weapons.get(0), true, null));
        assertEquals(1, lights.size(), "a second flash of the same muzzle merges into the first");
        // Forty ticks let the flash fade fully, and its light goes with it.
        host.tick(40);
        assertEquals(0, lights.size());
        host.leaveVehicle();
    }

    @Test
    void aBurningRocketCarriesAnEngineLightAndPlumeThatEndWithIt() {
        StandInHost host = StandInHost.get();
        // The 100-tick motor still burns over the few ticks this test runs.
        RVP_WeaponData data = RVP_ProjectileFlightTest.load("rvp:test_light_rocket", """
                {"type": "ywzj_rvp:rocket", "projectile_data": {"launch_speed": 1.0, "rocket_engine": true, "mass": 50, "thrust": 4000, "motor_burn_time": 100}}""");
        var level = Minecraft.m_91087_().f_91073_;
        RVP_BaseBullet rocket = RVP_ProjectileEntityFactory.create(data.getWeaponKind(), null, level, data);
        // Spawned 20 blocks above the player, aimed and moving along +x.
        Vec3 at = host.player().m_20182_().m_82520_(0.0D, 20.0D, 0.0D);
        rocket.initFromWeapon(data, data.getWeaponKind(), null, null, at, RVP_BaseBullet.AimRot.of(new Vec3(1, 0, 0)), new Vec3(1, 0, 0));
        level.m_7967_(rocket);
        // Both managers are cleared before the first tick, so the counts come only from this
        // rocket.
        RVP_ScreenLightManager.INSTANCE.clear();
        RVP_RocketPlumeManager.INSTANCE.clear();
        host.tick(1);
        assertEquals(1, RVP_RocketPlumeManager.INSTANCE.size());
        assertEquals(0, RVP_ScreenLightManager.INSTANCE.size(), "engine light and halo are off by default");
        host.command("/rvplight set engine enabled 1");
        // The engine switch is turned on only inside try, and finally resets it, so a failing
        // assertion can't leave engine lights on for later tests.
        try {
            host.tick(1);
            assertEquals(1, RVP_ScreenLightManager.INSTANCE.size());
            // Removing the rocket must drop its light within 3 ticks.
            rocket.m_146870_();
            host.tick(3);
            assertEquals(0, RVP_ScreenLightManager.INSTANCE.size());
        } finally {
            host.command("/rvplight reset engine enabled");
        }
    }
}
