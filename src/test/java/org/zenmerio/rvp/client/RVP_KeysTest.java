/*
 * Checks that the keys are registered, and checks two gates on what a key does. The maintenance
 * key needs a vehicle seat, and the HITL redesignate key needs DESIGNATE mode and no jam in the
 * lock state. press, which RVP_KeyJobsTest also uses, clears HostLog, holds the key down for one
 * tick and up for another, and counts the log lines that contain a packet name. After each test
 * the seat is left and the HITL state is cleared.
 */
package org.zenmerio.rvp.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.client.KeyMapping;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.zenmerio.rvp.client.state.RVP_ClientHitlState;
import org.zenmerio.rvp.guidance.RVP_EnumHitlControlMode;

import standin.HostLog;
import standin.StandInHost;

class RVP_KeysTest {
    @AfterEach
    void leave() {
        StandInHost.get().leaveVehicle();
        RVP_ClientHitlState.clear();
    }

    /** Presses and lets go of the key over two client ticks; returns the packet lines it caused. */
    static long press(KeyMapping key, String packet) {
        StandInHost host = StandInHost.get();
        HostLog.clear();
        // The key is down for one tick and up for the next, so one call is one press; the
        // maintenance check expects exactly one request from it.
        key.setDown(true);
        host.tick(1);
        key.setDown(false);
        host.tick(1);
        // Counts every line containing the text, so a short filter such as "-" matches widely.
        return HostLog.lines().stream().filter(line -> line.contains(packet)).count();
    }

    @Test
    void everyKeyIsRegisteredAtClientSetup() {
        assertTrue(StandInHost.get().keyMappings().containsAll(RVP_Keys.all()));
        // Twelve keys in all, so adding a key means updating both RVP_Keys.all and this number.
        assertEquals(12, RVP_Keys.all().size());
    }

    @Test
    void aKeyActsOnlyFromAVehicleSeat() {
        StandInHost host = StandInHost.get();
        host.leaveVehicle();
        assertEquals(0, press(RVP_Keys.USE_MAINTENANCE, "C2SUseMaintenance"), "on foot");
        host.enterVehicle("rvp_test:tank");
        assertEquals(1, press(RVP_Keys.USE_MAINTENANCE, "C2SUseMaintenance"), "one press, one request");
        // The request reaches the server, and the reply's message key is logged because the tank
        // has no maintenance module.
        assertTrue(HostLog.lines().stream().anyMatch(line -> line.contains("message.ywzj_rvp.maintenance.no_module")),
                "the tank has no maintenance module");
    }

    @Test
    void hitlKeysRedesignateOnlyWhenTheServerAllowsIt() {
        StandInHost.get().enterVehicle("rvp_test:tank");
        RVP_ClientHitlState.begin(4242, RVP_EnumHitlControlMode.VIEW);
        assertEquals(0, press(RVP_Keys.HITL_REDESIGNATE, "C2SHitlControl"), "only in designate mode");
        RVP_ClientHitlState.begin(4242, RVP_EnumHitlControlMode.DESIGNATE);
        // A DIRCM snapshot for session 4242 blocks the press; the EMPTY snapshot that follows
        // lifts the block, and exactly one packet is then sent.
        RVP_ClientHitlState.onHitlLockState(4242, new org.zenmerio.rvp.hitl.RVP_HitlLockSnapshot(
                org.zenmerio.rvp.hitl.RVP_HitlLockSnapshot.Status.DIRCM, -1, null, null, 30));
        assertEquals(0, press(RVP_Keys.HITL_REDESIGNATE, "C2SHitlControl"), "a jam forbids it for now");
        RVP_ClientHitlState.onHitlLockState(4242, org.zenmerio.rvp.hitl.RVP_HitlLockSnapshot.EMPTY);
        assertEquals(1, press(RVP_Keys.HITL_REDESIGNATE, "C2SHitlControl"));
    }
}
