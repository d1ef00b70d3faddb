/*
 * Exercises pod fire support for the test pack's test_pod through RVP_PodFireSupportRegistry and
 * RVP_PodFireSupportSelectionStore on the shared host. A call comes either from firing the pod
 * part of a pod_jeep or from calling tryTrigger directly. The selection store decides which entry
 * is called. Results are read back only through log lines, the client's selection state and
 * bullets found near the target. Each test starts from a cleared log and ends with 60 ticks, so
 * running missions finish before the next test; otherwise the per-player mission limit would carry
 * over.
 */
package org.zenmerio.rvp.firesupport.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import org.zenmerio.rvp.client.firesupport.RVP_ClientPodFireSupportState;
import org.zenmerio.rvp.entity.projectile.RVP_BaseBullet;
import org.zenmerio.rvp.network.RVP_Network;
import org.zenmerio.rvp.network.firesupport.C2SSavePodFireSupportSelection;
import org.zenmerio.vehicle.vehicle.LocalVehiclePlayer;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;
import standin.HostLog;
import standin.StandInHost;

/** Pod fire support from the test pack's rvp:test_pod (entries he, jet and an invalid one). */
class RVP_PodFireSupportTest {
    /**
     * The weapon id that both the selection store and the client state are keyed on.
     */
    private static final String POD = "test_pod";
    private StandInHost host;
    private ServerPlayer player;

    @BeforeEach
    void boot() {
        host = StandInHost.get();
        player = host.player();
        HostLog.clear();
    }

    @AfterEach
    void letMissionsEnd() {
        host.tick(60);
    }

    /**
     * A point the given number of blocks along +x from the player, at the same height.
     */
    private Vec3 ahead(double metres) {
        return player.m_20182_().m_82520_(metres, 0, 0);
    }

    /**
     * True if any log line since the last clear contains the text. boot clears the log, so an
     * earlier test cannot satisfy the check.
     */
    private static boolean said(String text) {
        return HostLog.lines().stream().anyMatch(line -> line.contains(text));
    }

    @Test
    void aPodShotWithoutSavedChoiceCallsTheFirstEntryAndItsRoundsFallOnTheFocusLockPoint() {
        // An empty saved choice counts as none, so the call falls back to the first entry, he, and
        // saves it.
        RVP_PodFireSupportSelectionStore.save(player, POD, "");
        Vec3 target = ahead(40);
        WeaponUnit pod = (WeaponUnit) host.enterVehicle("rvp_test:pod_jeep").getPartUnit("pod").orElseThrow();
        // With a focus lock the rounds aim at target, not where the player looks.
        pod.setFocusLockPos(target);
        assertTrue(host.fire());
        host.leaveVehicle();
        // This is read from the client-side state, so the default was both saved and sent to the
        // client.
        assertEquals("he", RVP_ClientPodFireSupportState.INSTANCE.getSelection(POD), "the default is saved and pushed");
        assertTrue(said("pod_fire_support.called[HE barrage"));
        // The rounds arrive after exactly 20 ticks: none are within 64 blocks after 19 ticks, and
        // some owned by the player are there after 20.
        host.tick(19);
        AABB area = new AABB(target, target).m_82400_(64);
        assertTrue(player.m_9236_().m_45976_(RVP_BaseBullet.class, area).isEmpty(), "nothing during the call");
        host.tick(1);
        assertTrue(player.m_9236_().m_45976_(RVP_BaseBullet.class, area).stream().anyMatch(b -> b.m_19749_() == player));
        // Five more ticks end the mission, logged as completed.
        host.tick(5);
        assertTrue(said("fire_support.ended.completed"));
    }

    @Test
    void aPodShotWithoutAFocusLockCallsTheMissionWhereItsAimMeetsTheGround() {
        RVP_PodFireSupportSelectionStore.save(player, POD, "he");
        // The player looks 8 degrees down, so its look meets the superflat ground about 19 blocks ahead; the pod
        // (no bolts) aims from its pivot, at the player's eyes.
        Minecraft.m_91087_().f_91074_.m_146926_(8.0F);
        host.enterVehicle("rvp_test:pod_jeep");
        assertTrue(host.fire());
        Vec3 look = LocalVehiclePlayer.instance.scopeAimPos();
        host.leaveVehicle();
        // The pitch is reset so that later tests aim level again.
        Minecraft.m_91087_().f_91074_.m_146926_(0.0F);
        assertTrue(said("pod_fire_support.called[HE barrage"));
        host.tick(20);
        // Rounds must fall within 5 blocks horizontally of the pod's aim point, at any height
        // within 64.
        assertFalse(player.m_9236_().m_45976_(RVP_BaseBullet.class, new AABB(look.m_82520_(-5, -64, -5), look.m_82520_(5, 64, 5))).isEmpty());
    }

    @Test
    void callsBeyondRangeFromAStaleChoiceOrFromAWeaponWithoutEntriesAreRefused() {
        RVP_PodFireSupportSelectionStore.save(player, POD, "he");
        // 400 blocks is beyond the entry's range, while 40 is within it.
        RVP_PodFireSupportRegistry.tryTrigger(player, POD, ahead(400));
        assertTrue(said("rejected.target_out_of_range"));
        // broken is not a usable entry, so a saved choice naming it is refused as stale.
        RVP_PodFireSupportSelectionStore.save(player, POD, "broken");
        RVP_PodFireSupportRegistry.tryTrigger(player, POD, ahead(40));
        assertTrue(said("pod_fire_support.selection_stale"));
        HostLog.clear();
        // A weapon id with no entries logs nothing at all, even after 30 ticks.
        RVP_PodFireSupportRegistry.tryTrigger(player, "no_such_pod", ahead(40));
        host.tick(30);
        assertFalse(said("fire_support."));
    }

    @Test
    void theSavedChoiceDecidesTheCallAndAnAirStrikeWithoutItsAircraftEndsAtItsFirstRound() {
        // Three saves are sent in a row. Only jet is accepted; nope and broken are refused, so the
        // stored choice stays jet.
        RVP_Network.CHANNEL.sendToServer(new C2SSavePodFireSupportSelection(POD, "jet"));
        RVP_Network.CHANNEL.sendToServer(new C2SSavePodFireSupportSelection(POD, "nope"));
        RVP_Network.CHANNEL.sendToServer(new C2SSavePodFireSupportSelection(POD, "broken"));
        host.tick(1);
        assertEquals("jet", RVP_ClientPodFireSupportState.INSTANCE.getSelection(POD), "entries not offered are refused");
        RVP_PodFireSupportRegistry.tryTrigger(player, POD, ahead(40));
        assertTrue(said("pod_fire_support.called[Air strike"));
        // The air strike has no aircraft, so when its first round is due it ends with
        // aircraft_spawn_failed.
        host.tick(25);
        assertTrue(said("fire_support.ended.aircraft_spawn_failed"));
    }

    @Test
    void aPlayerRunsAtMostTwoMissionsAtOnce() {
        RVP_PodFireSupportSelectionStore.save(player, POD, "he");
        // Three calls in the same tick: two are accepted and the third is refused by the
        // per-player limit.
        for (int i = 0; i < 3; i++) {
            RVP_PodFireSupportRegistry.tryTrigger(player, POD, ahead(40));
        }
        assertEquals(2, HostLog.lines().stream().filter(line -> line.contains("pod_fire_support.called")).count());
        assertTrue(said("rejected.player_mission_limit"));
    }
}
