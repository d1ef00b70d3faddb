/*
 * Spawns an ew_tank with an active jammer and launches radar-guided rounds locked on it, 30 above
 * the vehicle and at set distances along z. After one tick only the nearer round is blinded, with
 * its jam counter at JAM_TICKS. The jammer must keep exactly one decoy owned by its vehicle,
 * replace one destroyed by a hit on the next tick, and have it removed when the vehicle is
 * removed. After 60 damage recorded on the jammer bone, the vehicle neither jams nor releases
 * decoys.
 */
package org.zenmerio.rvp.ecm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.zenmerio.rvp.entity.ecm.RVP_EcmDecoyEntity;
import org.zenmerio.rvp.entity.projectile.RVP_BaseBullet;
import org.zenmerio.rvp.entity.projectile.RVP_ProjectileFlightTest;
import org.zenmerio.rvp.weapon.damage.RVP_VehicleHitboxFactorManager;
import org.zenmerio.rvp.weapon.data.RVP_WeaponData;

import standin.StandInHost;
import standin.StandInVehicle;

import static org.zenmerio.rvp.event.RVP_DestroyedVehicleExplosionHandlerTest.spawn;

/** An active jammer blinds radar rounds aimed at its vehicle and keeps a false target drifting off it. */
class RVP_EcmActiveManagerTest {
    static RVP_BaseBullet radarRound(StandInVehicle target, double distance) {
        RVP_WeaponData data = RVP_ProjectileFlightTest.load("rvp:test_ecm_arh", """
                {"type": "ywzj_rvp:missile", "life": 400, "projectile_data": {"launch_speed": 0.05},
                 "guidance_data": {"guidance_type": "ARH"}}""");
        RVP_BaseBullet missile = RVP_ProjectileFlightTest.launch(data, target.m_20182_().m_82520_(0.0D, 30.0D, distance),
                new Vec3(0.0D, 0.0D, 0.05D));
        missile.setTargetEntity(target);
        return missile;
    }

    /**
     * Searches 200 blocks around the vehicle's box and keeps only decoys whose owner id is this
     * vehicle, so decoys from vehicles in other tests are not counted.
     */
    static List<RVP_EcmDecoyEntity> decoysOf(StandInVehicle vehicle) {
        return ((ServerLevel) vehicle.m_9236_()).m_45976_(RVP_EcmDecoyEntity.class, vehicle.m_20191_().m_82400_(200.0D))
                .stream().filter(decoy -> decoy.getOwnerVehicleId() == vehicle.m_19879_()).toList();
    }

    @Test
    void aLiveJammerBlindsRadarRoundsInItsRadiusAndKeepsOneDecoy() {
        StandInHost host = StandInHost.get();
        StandInVehicle vehicle = spawn("rvp_test:ew_tank", host.player().m_20182_().m_82520_(0.0D, 0.0D, 300.0D));
        RVP_BaseBullet near = radarRound(vehicle, 30.0D);
        // At 90 blocks this round is outside the jam radius, while the one at 30 is inside.
        RVP_BaseBullet far = radarRound(vehicle, 90.0D);
        host.tick(1);
        assertTrue(near.ecmActiveNoReacquire);
        // The counter equals JAM_TICKS after one tick, so it was set on that tick and has not
        // counted down yet.
        assertEquals(RVP_EcmActiveManager.JAM_TICKS, near.ecmActiveJamRemainTick);
        assertFalse(far.ecmActiveNoReacquire);
        List<RVP_EcmDecoyEntity> decoys = decoysOf(vehicle);
        assertEquals(1, decoys.size());
        assertEquals("EW-1", decoys.get(0).getNctrName());
        host.tick(5);
        // Five more ticks still leave one decoy, so the jammer keeps one rather than adding one a
        // tick.
        assertEquals(1, decoysOf(vehicle).size());
        // A decoy dies when hit, once; then the jammer puts out a new one.
        RVP_EcmDecoyEntity decoy = decoys.get(0);
        // The first hit kills the decoy and returns true. A second hit on the dead decoy returns
        // false.
        assertTrue(decoy.m_6469_(new DamageSource("generic", null, null), 1.0F));
        assertFalse(decoy.m_6469_(new DamageSource("generic", null, null), 1.0F));
        host.tick(1);
        assertEquals(1, decoysOf(vehicle).size());
        // The vehicle leaves and takes its decoy along.
        vehicle.m_146870_();
        // The decoy is gone straight away, with no tick in between.
        assertEquals(0, decoysOf(vehicle).size());
        near.m_146870_();
        far.m_146870_();
    }

    @Test
    void aDestroyedJammerNoLongerJams() {
        StandInHost host = StandInHost.get();
        StandInVehicle vehicle = spawn("rvp_test:ew_tank", host.player().m_20182_().m_82520_(0.0D, 0.0D, -300.0D));
        RVP_VehicleHitboxFactorManager.INSTANCE.recordBoneDamage(vehicle, "jammer", 60.0F);
        RVP_BaseBullet near = radarRound(vehicle, 30.0D);
        // Two ticks give a live jammer time to act, yet the round is still not blinded and no
        // decoy appears.
        host.tick(2);
        assertFalse(near.ecmActiveNoReacquire);
        assertEquals(0, decoysOf(vehicle).size());
        near.m_146870_();
        vehicle.m_146870_();
    }
}
