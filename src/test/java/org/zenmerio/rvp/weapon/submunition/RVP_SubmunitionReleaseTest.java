/*
 * Tests a cluster rocket fired from the test pack's cluster_jeep. The rocket releases four
 * RVP_BombEntity bomblets on the fourth tick after firing, and m_213877_ reports it gone at that
 * release. Each bomblet carries half the rocket's f_82481_ velocity component and an f_82480_
 * component below −0.3, and it starts within 3 blocks of the rocket. Data packs are reloaded
 * before each test, and at the end the bomblets and the jeep are cleaned up and the player leaves
 * the vehicle.
 */
package org.zenmerio.rvp.weapon.submunition;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.zenmerio.rvp.entity.projectile.RVP_BaseBullet;
import org.zenmerio.rvp.entity.projectile.RVP_BombEntity;
import org.zenmerio.rvp.entity.projectile.RVP_RocketEntity;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import standin.StandInHost;

/** A fired cluster rocket releases its bomblets in flight and is discarded with the first release. */
class RVP_SubmunitionReleaseTest {
    /** Other tests replace the weapon index; the test data pack's weapons are read again. */
    @BeforeEach
    void loadDataPacks() {
        StandInHost.get().reloadDataPacks();
    }

    @Test
    void theRocketReleasesItsBombletsAfterTheDelayWithHalfItsHorizontalSpeedAndTheImpulse() {
        StandInHost host = StandInHost.get();
        AbstractVehicle jeep = host.enterVehicle("rvp_test:cluster_jeep");
        jeep.m_146884_(jeep.m_20182_().m_82520_(0, 20, 0));
        assertTrue(host.fire());
        // Entities are searched in the jeep's box grown by 40, which must hold the rocket and
        // later the bomblets; get(0) fails the test if no rocket is there.
        AABB around = jeep.m_20191_().m_82400_(40);
        RVP_RocketEntity rocket = host.player().m_284548_().m_45976_(RVP_RocketEntity.class, around).get(0);
        // The delay counts from the first flight tick.
        host.tick(3);
        assertTrue(host.player().m_284548_().m_45976_(RVP_BombEntity.class, around).isEmpty(), "nothing before the delay");
        // Read before the release tick: the bomblets are checked against half of this rocket
        // value, within 0.05.
        double speed = rocket.m_20184_().f_82481_;
        host.tick(1);
        List<RVP_BombEntity> bomblets = host.player().m_284548_().m_45976_(RVP_BombEntity.class, around);
        // The three empty ticks are followed by four bomblets on the fourth.
        assertEquals(4, bomblets.size());
        assertTrue(rocket.m_213877_());
        for (RVP_BaseBullet bomblet : bomblets) {
            assertEquals(speed * 0.5D, bomblet.m_20184_().f_82481_, 0.05D);
            assertTrue(bomblet.m_20184_().f_82480_ < -0.3D, "the downward impulse: " + bomblet.m_20184_());
            // Measured from the discarded rocket's last position; 3 blocks bounds the spread of
            // the release cloud.
            assertTrue(bomblet.m_20182_().m_82554_(rocket.m_20182_()) < 3D, "in the release cloud");
        }
        bomblets.forEach(RVP_BaseBullet::m_146870_);
        host.leaveVehicle();
        jeep.m_146870_();
    }
}
