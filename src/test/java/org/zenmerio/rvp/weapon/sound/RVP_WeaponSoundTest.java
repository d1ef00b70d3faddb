/*
 * Tests RVP_SmallCaliberSoundService and the distant fire sound by counting S2CSmallCaliberSound
 * and S2CVehicleSound packets after HostLog.clear(). A 12.7 mm round passing the player's eye
 * sends its incoming whizz only once, however often the same path is published. Of two block
 * impacts, only one adds a packet; the test's name ties it to the exploding 20 mm round. A fire
 * event from a tank 220 blocks away sends one vehicle sound, while one 40 blocks away sends none.
 * That sound is read from the vehicle packs once and cached until /reload, which the second test
 * shows by emptying the pack list.
 */
package org.zenmerio.rvp.weapon.sound;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;

import org.junit.jupiter.api.Test;
import org.zenmerio.rvp.entity.projectile.RVP_BaseBullet;
import org.zenmerio.rvp.entity.projectile.RVP_ProjectileFlightTest;
import org.zenmerio.rvp.weapon.data.RVP_WeaponData;
import org.zenmerio.vehicle.api.event.VehicleFireEvent;
import org.zenmerio.vehicle.resource.VehiclePackLoader;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;

import standin.HostLog;
import standin.StandInHost;
import standin.StandInVehicle;

import static org.zenmerio.rvp.event.RVP_DestroyedVehicleExplosionHandlerTest.packets;
import static org.zenmerio.rvp.event.RVP_DestroyedVehicleExplosionHandlerTest.spawn;

/** Small-calibre whizz and impact sounds, and the distant fire sound for players who can't track the vehicle. */
class RVP_WeaponSoundTest {
    @Test
    void aSmallRoundWhizzesPastEachListenerOnceAndOnlySmallBlastsGetAnImpactSound() {
        StandInHost host = StandInHost.get();
        Vec3 eye = host.player().m_146892_();
        RVP_WeaponData gun = RVP_ProjectileFlightTest.load("rvp:test_small", """
                {"type": "ywzj_rvp:machinegun", "effects_data": {"caliber": 12.7}}""");
        RVP_WeaponData shell = RVP_ProjectileFlightTest.load("rvp:test_small_he", """
                {"type": "ywzj_rvp:machinegun", "effects_data": {"caliber": 20}, "explosion": {"explode": true, "damage": 5, "radius": 2}}""");
        // The round starts 20 blocks behind the eye along x and 3 above it, and the published
        // segment runs 30 blocks on, so it passes 3 blocks over the listener.
        Vec3 start = eye.m_82520_(-20.0D, 3.0D, 0.0D);
        RVP_BaseBullet round = RVP_ProjectileFlightTest.launch(gun, start, new Vec3(10.0D, 0.0D, 0.0D));
        HostLog.clear();
        RVP_SmallCaliberSoundService.publishIncoming(round, start, start.m_82520_(30.0D, 0.0D, 0.0D));
        // The same round over the same path again: this listener has already heard it, so the
        // count stays at 1.
        RVP_SmallCaliberSoundService.publishIncoming(round, start, start.m_82520_(30.0D, 0.0D, 0.0D));
        assertEquals(1, packets("S2CSmallCaliberSound"));
        assertTrue(HostLog.lines().contains("[sound] ywzj_rvp:small_caliber_incoming"), "the mod ships the samples");
        RVP_SmallCaliberSoundService.publishBlockImpact(round, eye.m_82520_(5.0D, 0.0D, 0.0D));
        // Unlike the 12.7 mm round, this 20 mm round's data sets explode with a radius of 2; the
        // two impacts together add exactly one packet.
        RVP_BaseBullet he = RVP_ProjectileFlightTest.launch(shell, start, new Vec3(10.0D, 0.0D, 0.0D));
        RVP_SmallCaliberSoundService.publishBlockImpact(he, eye.m_82520_(5.0D, 0.0D, 0.0D));
        assertEquals(2, packets("S2CSmallCaliberSound"));
        round.m_146870_();
        he.m_146870_();
    }

    @Test
    void farPlayersHearTheDisplayFireSoundUntilAReloadClearsTheCache() {
        StandInHost host = StandInHost.get();
        Vec3 here = host.player().m_20182_();
        // Of the two tanks, only the one 220 blocks away sends the player an S2CVehicleSound; the
        // one 40 blocks away sends none.
        StandInVehicle far = spawn("rvp_test:tank", here.m_82520_(220.0D, 0.0D, 0.0D));
        StandInVehicle near = spawn("rvp_test:tank", here.m_82520_(40.0D, 0.0D, 0.0D));
        // This reload drops any cached display sound, so the fires below fill the cache from the
        // packs as they stand now.
        host.command("/reload");
        HostLog.clear();
        fire(far);
        fire(near);
        assertEquals(1, packets("S2CVehicleSound"));
        // The display files are read once: without packs the cached sound still plays, until /reload.
        List<VehiclePackLoader.VehiclePack> packs = VehiclePackLoader.INSTANCE.getVehiclePacks();
        List<VehiclePackLoader.VehiclePack> saved = new ArrayList<>(packs);
        packs.clear();
        try {
            fire(far);
            assertEquals(2, packets("S2CVehicleSound"));
            // The reload drops the cache; with no packs to read, the next far fire finds no sound
            // and the count stays at 2.
            host.command("/reload");
            fire(far);
            assertEquals(2, packets("S2CVehicleSound"));
        } finally {
            packs.addAll(saved);
            // Reloads with the packs restored so that the cache and the pack list match again for
            // later tests.
            host.command("/reload");
        }
        far.m_146870_();
        near.m_146870_();
    }

    /**
     * Posts a Post fire event on the Forge bus for the turret's weapon at index 1, so the sound
     * listeners run without a real shot; orElseThrow fails the test when the vehicle has no
     * "turret" part.
     */
    static void fire(StandInVehicle vehicle) {
        WeaponUnit turret = (WeaponUnit) vehicle.getPartUnit("turret").orElseThrow();
        MinecraftForge.EVENT_BUS.post(new VehicleFireEvent.Post(vehicle, turret.weapons.get(1), false, null));
    }
}
