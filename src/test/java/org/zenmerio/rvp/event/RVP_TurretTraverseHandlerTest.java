/*
 * Checks how bone damage recorded through RVP_VehicleHitboxFactorManager limits a tank's turret
 * and fire control. Posting a VehicleMoveEvent is what makes RVP_TurretTraverseHandler re-read the
 * turret_ring damage and set the turret's yaw speed. Every damage change is therefore followed by
 * a post before the speed is read. RVP_FcsState reads fire_control damage without any event.
 */
package org.zenmerio.rvp.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraftforge.common.MinecraftForge;

import org.junit.jupiter.api.Test;
import org.zenmerio.rvp.vehicle.RVP_FcsState;
import org.zenmerio.rvp.weapon.damage.RVP_VehicleHitboxFactorManager;
import org.zenmerio.vehicle.api.event.VehicleMoveEvent;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;

import standin.StandInHost;

/**
 * For rvp_test:tank the yaw speed is 5.0 undamaged, 1.5 after 250 turret_ring damage, and 0.01
 * after a further 400.
 */
class RVP_TurretTraverseHandlerTest {
    @Test
    void aDamagedTurretRingSlowsTheTurretByStageAndHealsBack() {
        StandInHost host = StandInHost.get();
        AbstractVehicle tank = host.enterVehicle("rvp_test:tank");
        WeaponUnit turret = (WeaponUnit) tank.getPartUnit("turret").orElseThrow();
        RVP_VehicleHitboxFactorManager.INSTANCE.recordBoneDamage(tank, "turret_ring", 250);
        MinecraftForge.EVENT_BUS.post(new VehicleMoveEvent(tank));
        assertEquals(1.5F, turret.getYRotSpeed(), 1e-6F);
        assertTrue(RVP_TurretTraverseHandler.isLimited(turret));
        // A limited turret turns toward its aim at its lowered speed.
        turret.setYAimRot(10);
        host.tick(1);
        // With the aim at 10 and a speed of 1.5, one tick turns the turret 1.5, not all the way to
        // 10.
        assertEquals(1.5F, turret.getYRot(), 1e-5F);
        RVP_VehicleHitboxFactorManager.INSTANCE.recordBoneDamage(tank, "turret_ring", 400);
        MinecraftForge.EVENT_BUS.post(new VehicleMoveEvent(tank));
        assertEquals(0.01F, turret.getYRotSpeed(), 1e-6F);
        // Clearing the damage cache and posting again restores the full speed of 5.0 and lifts the
        // limit.
        RVP_VehicleHitboxFactorManager.clearBoneDamageProgressCache(tank);
        MinecraftForge.EVENT_BUS.post(new VehicleMoveEvent(tank));
        assertEquals(5.0F, turret.getYRotSpeed(), 1e-6F);
        assertFalse(RVP_TurretTraverseHandler.isLimited(turret));
    }

    @Test
    void theFcsIsLostOnlyOnceItsBoneReachesItsThreshold() {
        AbstractVehicle tank = StandInHost.get().enterVehicle("rvp_test:tank");
        // 99 damage leaves the fire control working and 1 more destroys it, so the damage adds up
        // and a total of 100 reaches the threshold.
        RVP_VehicleHitboxFactorManager.INSTANCE.recordBoneDamage(tank, "fire_control", 99);
        assertFalse(RVP_FcsState.isDestroyed(tank));
        RVP_VehicleHitboxFactorManager.INSTANCE.recordBoneDamage(tank, "fire_control", 1);
        assertTrue(RVP_FcsState.isDestroyed(tank));
        // A freshly entered tank reports no loss, so the state is kept per vehicle.
        assertFalse(RVP_FcsState.isDestroyed(StandInHost.get().enterVehicle("rvp_test:tank")));
    }
}
