/*
 * Spawns an ew_tank and launches a slow infrared missile locked on it, then advances the host and
 * checks the jam. The round must be jammed exactly after DWELL_TICKS, after which countermeasure
 * queries deny its point, its target is dropped and it does not take a target back. If 60 damage
 * is recorded on the dircm_turret bone, or the round starts beyond RANGE, it must stay unjammed.
 * Vehicles spawn 300 blocks either side of the player so the two tests do not see each other's
 * rounds.
 */
package org.zenmerio.rvp.dircm;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.zenmerio.rvp.countermeasure.RVP_CountermeasureState;
import org.zenmerio.rvp.entity.projectile.RVP_BaseBullet;
import org.zenmerio.rvp.entity.projectile.RVP_MissileEntity;
import org.zenmerio.rvp.guidance.RVP_EnumGuidanceType;
import org.zenmerio.rvp.entity.projectile.RVP_ProjectileFlightTest;
import org.zenmerio.rvp.weapon.damage.RVP_VehicleHitboxFactorManager;
import org.zenmerio.rvp.weapon.data.RVP_WeaponData;

import standin.StandInHost;
import standin.StandInVehicle;

import static org.zenmerio.rvp.event.RVP_DestroyedVehicleExplosionHandlerTest.spawn;

/** A DIRCM turret jams the infrared seeker of a round closing on its vehicle after irradiating it a while. */
class RVP_DircmRuntimeManagerTest {
    /**
     * The round starts 60 above the target and the given distance along z. Its launch speed of
     * 0.05 keeps it close to where it starts while the test runs.
     */
    static RVP_BaseBullet incoming(StandInVehicle target, double distance) {
        RVP_WeaponData data = RVP_ProjectileFlightTest.load("rvp:test_dircm_ir", """
                {"type": "ywzj_rvp:missile", "life": 400, "projectile_data": {"launch_speed": 0.05},
                 "guidance_data": {"guidance_type": "IR"}}""");
        RVP_BaseBullet missile = RVP_ProjectileFlightTest.launch(data, target.m_20182_().m_82520_(0.0D, 60.0D, distance),
                new Vec3(0.0D, 0.0D, 0.05D));
        missile.setTargetEntity(target);
        return missile;
    }

    @Test
    void aLiveTurretJamsTheInfraredRoundAfterItsDwellAndAKilledOneDoesNot() {
        StandInHost host = StandInHost.get();
        StandInVehicle vehicle = spawn("rvp_test:ew_tank", host.player().m_20182_().m_82520_(300.0D, 0.0D, 0.0D));
        RVP_BaseBullet missile = incoming(vehicle, 40.0D);
        // One tick short of the dwell, the round is neither flagged nor denied.
        host.tick(RVP_DircmRuntimeManager.DWELL_TICKS - 1);
        assertFalse(missile.dircmJammed);
        assertFalse(RVP_CountermeasureState.queryPoint((RVP_MissileEntity) missile, null, RVP_EnumGuidanceType.IR, null).isDenied());
        host.tick(1);
        assertTrue(missile.dircmJammed);
        // Seekers asking what countermeasures do to them now see their point denied.
        assertTrue(RVP_CountermeasureState.queryPoint((RVP_MissileEntity) missile, null, RVP_EnumGuidanceType.IR, null).isDenied());
        // Jamming drops the target lock.
        assertNull(missile.getTargetEntity());
        // The jammed round stays blind even when handed its target again.
        missile.setTargetEntity(vehicle);
        host.tick(1);
        assertNull(missile.getTargetEntity());
        missile.m_146870_();

        // After 60 damage is recorded on the dircm_turret bone, a second round stays unjammed even
        // two ticks past the dwell.
        RVP_VehicleHitboxFactorManager.INSTANCE.recordBoneDamage(vehicle, "dircm_turret", 60.0F);
        RVP_BaseBullet second = incoming(vehicle, 40.0D);
        host.tick(RVP_DircmRuntimeManager.DWELL_TICKS + 2);
        assertFalse(second.dircmJammed);
        second.m_146870_();
        vehicle.m_146870_();
    }

    @Test
    void roundsBeyondRangeAreNotJammed() {
        StandInHost host = StandInHost.get();
        StandInVehicle vehicle = spawn("rvp_test:ew_tank", host.player().m_20182_().m_82520_(-300.0D, 0.0D, 0.0D));
        // The round is 20 beyond RANGE along z and also 60 up, so its true distance exceeds RANGE
        // by more than 20.
        RVP_BaseBullet far = incoming(vehicle, RVP_DircmRuntimeManager.RANGE + 20.0D);
        host.tick(RVP_DircmRuntimeManager.DWELL_TICKS + 2);
        assertFalse(far.dircmJammed);
        far.m_146870_();
        vehicle.m_146870_();
    }
}
