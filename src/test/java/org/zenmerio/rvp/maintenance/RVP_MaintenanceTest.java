/*
 * Drives the maintenance flow end to end through the host: damage bones, queue repairs, use
 * maintenance and read the client-side state the server sends back. A use repairs two device
 * bones, taking the queued order first, then starts a cooldown during which further uses are
 * refused with a chat message. A use is also refused when the maintenance module itself is
 * destroyed or the entity id does not match the entered vehicle. Damage and module state live in
 * global tables keyed by the vehicle.
 */
package org.zenmerio.rvp.maintenance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.zenmerio.rvp.client.state.RVP_ClientMaintenanceState;
import org.zenmerio.rvp.client.state.RVP_ClientRepairOrderState;
import org.zenmerio.rvp.maintenance.network.C2SSetRepairOrder;
import org.zenmerio.rvp.maintenance.network.C2SUseMaintenance;
import org.zenmerio.rvp.network.RVP_Network;
import org.zenmerio.rvp.vehicle.BoneModuleType;
import org.zenmerio.rvp.vehicle.RVP_BoneModuleStateTable;
import org.zenmerio.rvp.weapon.damage.RVP_VehicleHitboxFactorManager;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;

import standin.HostLog;
import standin.StandInHost;

class RVP_MaintenanceTest {
    /**
     * Leaving the vehicle after each test lets the next enterVehicle start with a clean seat.
     */
    @AfterEach
    void leave() {
        StandInHost.get().leaveVehicle();
    }

    private static void damage(AbstractVehicle vehicle, String... bones) {
        // 500 damage per bone is enough for the checks below to see each module destroyed.
        for (String bone : bones) RVP_VehicleHitboxFactorManager.INSTANCE.recordBoneDamage(vehicle, bone, 500.0F);
    }

    @Test
    void maintenanceRepairsTheQueuedBonesFirstThenCoolsDown() {
        StandInHost host = StandInHost.get();
        AbstractVehicle truck = host.enterVehicle("rvp_test:repair_truck");
        damage(truck, "fire_control", "radar_mast", "sensor_pod");
        // The first list is empty; the second sets the device repair order, which the client state
        // must echo.
        RVP_Network.CHANNEL.sendToServer(new C2SSetRepairOrder(truck.m_19879_(), List.of(), List.of("sensor_pod", "radar_mast")));
        assertEquals(List.of("sensor_pod", "radar_mast"), RVP_ClientRepairOrderState.get(truck.m_19879_()).deviceBones(),
                "the server sends the queue back");

        RVP_Network.CHANNEL.sendToServer(new C2SUseMaintenance(truck.m_19879_()));
        assertTrue(RVP_ClientMaintenanceState.get(truck.m_19879_()).isUsing());
        // One full use duration, after which the repairs apply.
        host.tick(RVP_MaintenanceService.USE_TICKS);
        assertFalse(RVP_BoneModuleStateTable.isModuleDestroyed(truck.m_20148_(), "sensor_pod", BoneModuleType.IRST));
        assertFalse(RVP_BoneModuleStateTable.isModuleDestroyed(truck.m_20148_(), "radar_mast", BoneModuleType.RADAR));
        // Only two device bones are repaired per use, and they are the queued ones, so the
        // unqueued fire_control stays destroyed.
        assertTrue(RVP_BoneModuleStateTable.isModuleDestroyed(truck.m_20148_(), "fire_control", BoneModuleType.FCS),
                "two device bones per use, the queued ones");
        assertTrue(RVP_ClientMaintenanceState.get(truck.m_19879_()).isCoolingDown());

        // Clearing the log means the cooling check below sees only messages from the second use.
        HostLog.clear();
        RVP_Network.CHANNEL.sendToServer(new C2SUseMaintenance(truck.m_19879_()));
        assertTrue(HostLog.lines().stream().anyMatch(line -> line.contains("message.ywzj_rvp.maintenance.cooling")));
    }

    @Test
    void aLostMaintenanceModuleOrAnotherVehicleIsRefused() {
        StandInHost host = StandInHost.get();
        AbstractVehicle truck = host.enterVehicle("rvp_test:repair_truck");
        // Destroying repair_kit removes the vehicle's maintenance module, so the use is refused
        // with module_lost.
        damage(truck, "repair_kit", "era_left");
        HostLog.clear();
        RVP_Network.CHANNEL.sendToServer(new C2SUseMaintenance(truck.m_19879_()));
        assertTrue(HostLog.lines().stream().anyMatch(line -> line.contains("message.ywzj_rvp.maintenance.module_lost")));
        // An id 1000 past the truck's names a different entity; it must repair nothing, which the
        // unchanged inactive set confirms.
        RVP_Network.CHANNEL.sendToServer(new C2SUseMaintenance(truck.m_19879_() + 1000));
        assertEquals(Set.of("repair_kit", "era_left"), RVP_BoneModuleStateTable.getInactiveModules(truck.m_20148_()).keySet());
        assertFalse(RVP_ClientMaintenanceState.get(truck.m_19879_()).isUsing());
    }
}
