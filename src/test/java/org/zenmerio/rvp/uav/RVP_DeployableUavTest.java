/*
 * Drives deployable UAVs on rvp_test:uav_carrier through the mod channel, as a client would.
 * select and act send a request and then read the client-side state cache at once, so the server's
 * reply is expected to be there by then. Option choices carry a revision, and a request built on
 * an old revision is refused. Deployment keeps one linked child per carrier, its state survives a
 * save, and a lost child becomes terminal and starts a cooldown. Switching moves the one host
 * player between carrier and child, and hover depends on whether a pilot or the dock holds the
 * child.
 */
package org.zenmerio.rvp.uav;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.UUID;

import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.zenmerio.rvp.client.state.RVP_DeployableUavClientStateCache;
import org.zenmerio.rvp.helidock.RVP_HeliDockManager;
import org.zenmerio.rvp.network.C2SDeployableUavAction;
import org.zenmerio.rvp.network.C2SRequestDeployableUavState;
import org.zenmerio.rvp.network.C2SSelectDeployableUavOption;
import org.zenmerio.rvp.network.RVP_Network;
import org.zenmerio.vehicle.all.AllItems;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;

import standin.StandInHost;
import standin.StandInRotaryVehicle;

/** Deployable UAVs of rvp_test:uav_carrier (options heli, heli2 and ghost, whose vehicle does not exist). */
class RVP_DeployableUavTest {
    /**
     * The option test puts the modding tool in the main hand. Clearing it after each test keeps
     * later tests from inheriting it.
     */
    @AfterEach
    void dropTool() {
        StandInHost.get().player().m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
    }

    private static RVP_DeployableUavClientStateCache.StateSnapshot select(AbstractVehicle carrier, String option, long revision) {
        RVP_Network.CHANNEL.sendToServer(new C2SSelectDeployableUavOption(carrier.m_19879_(), carrier.m_20148_(), option, revision));
        return RVP_DeployableUavClientStateCache.get(carrier.m_20148_());
    }

    private static RVP_DeployableUavClientStateCache.StateSnapshot act(AbstractVehicle vehicle, C2SDeployableUavAction.Action action) {
        RVP_Network.CHANNEL.sendToServer(new C2SDeployableUavAction(vehicle.m_19879_(), action));
        return RVP_DeployableUavClientStateCache.get(vehicle.m_20148_());
    }

    @Test
    void anOptionIsChosenByRevisionAndRefusedWhenStaleOrNotOffered() {
        StandInHost host = StandInHost.get();
        AbstractVehicle carrier = host.enterVehicle("rvp_test:uav_carrier");
        // Without the modding tool in hand, a valid option is still refused with tool_required.
        assertEquals("tool_required", select(carrier, "heli2", 0).lockedReason());
        host.player().m_8061_(EquipmentSlot.MAINHAND, new ItemStack(AllItems.MODDING_TOOL.get()));
        // With the tool, an id the carrier doesn't offer gives option_invalid. ghost is offered
        // but its vehicle doesn't exist, so it gives option_unavailable.
        assertEquals("option_invalid", select(carrier, "nope", 0).lockedReason());
        assertEquals("option_unavailable", select(carrier, "ghost", 0).lockedReason());
        // A successful choice at revision 0 moves the revision to 1. A later request that still
        // names 0 is refused as stale, and one naming 1 succeeds and moves it to 2.
        RVP_DeployableUavClientStateCache.StateSnapshot chosen = select(carrier, "heli2", 0);
        assertEquals("heli2", chosen.selectedOptionId());
        assertEquals(1, chosen.revision());
        assertEquals("", chosen.lockedReason());
        assertEquals("stale_revision", select(carrier, "heli", 0).lockedReason());
        assertEquals("heli", select(carrier, "heli", 1).selectedOptionId());
        // The state request changes nothing. It refreshes the cache so the revision of 2 from the
        // last choice can be read.
        RVP_Network.CHANNEL.sendToServer(new C2SRequestDeployableUavState(carrier.m_19879_(), carrier.m_20148_()));
        assertEquals(2, RVP_DeployableUavClientStateCache.get(carrier.m_20148_()).revision());
    }

    @Test
    void oneUavPerParentHoversUntilLostThenTheCooldownRunsAndTheStateIsSaved() throws Exception {
        StandInHost host = StandInHost.get();
        ServerLevel level = host.server().m_129783_();
        AbstractVehicle carrier = host.enterVehicle("rvp_test:uav_carrier");
        // The child appears 6 above the carrier, hovering with its engine on at collective pitch
        // 49.
        RVP_DeployableUavClientStateCache.StateSnapshot deployed = act(carrier, C2SDeployableUavAction.Action.DEPLOY);
        assertTrue(deployed.deployed());
        StandInRotaryVehicle child = assertInstanceOf(StandInRotaryVehicle.class, RVP_DeployableUavService.getLinkedChild(carrier).orElseThrow());
        assertEquals(carrier.m_20186_() + 6, child.m_20186_(), 1.0E-6);
        assertTrue(child.hoverMode && child.isEngineOn());
        assertEquals(49.0F, child.getCollectivePitch(), 0.01F);
        // A second deploy while a child is out is refused with deployed, and the level still holds
        // only one child linked to the carrier.
        assertEquals("deployed", act(carrier, C2SDeployableUavAction.Action.DEPLOY).lockedReason());
        assertEquals(1, level.allEntities().stream().filter(e -> e instanceof AbstractVehicle v
                && carrier.m_20148_().equals(RVP_LinkedUavStateTable.getParentVehicleUuid(v))).count());

        // Saved to rvp_deployable_uav_state.dat, it loads back the same.
        level.m_8895_().m_78151_();
        File file = new File(host.server().worldDirectory(), "data/rvp_deployable_uav_state.dat");
        RVP_DeployableUavStateSavedData loaded = RVP_DeployableUavStateSavedData.load(NbtIo.readCompressed(file).m_128469_("data"));
        assertEquals(RVP_DeployableUavStateSavedData.snapshot(level, carrier.m_20148_(), ""),
                loaded.getSnapshot(carrier.m_20148_(), "", level.m_46467_()));

        // The UUID is kept before destruction because the terminal record and the respawn attempt
        // are both checked by it.
        UUID childUuid = child.m_20148_();
        child.setDestroyed();
        host.tick(1);
        assertFalse(child.m_6084_());
        assertTrue(RVP_UavTerminalEntitySavedData.get(level).isTerminal(childUuid));
        // A new entity with the same UUID and vehicle id is refused by the level.
        StandInRotaryVehicle again = StandInRotaryVehicle.create(level, child.getVehicleId());
        again.m_20084_(childUuid);
        assertFalse(level.m_7967_(again), "a terminal UAV does not come back");
        // Deploying right after the loss is refused with cooldown, and more than 190 ticks of it
        // remain.
        RVP_DeployableUavClientStateCache.StateSnapshot refused = act(carrier, C2SDeployableUavAction.Action.DEPLOY);
        assertEquals("cooldown", refused.lockedReason());
        assertFalse(refused.deployed());
        assertTrue(refused.remainingCooldownTick() > 190);
    }

    @Test
    void theOperatorSwitchesIntoTheUavWhoseHoverGivesWayToPilotAndDock() {
        StandInHost host = StandInHost.get();
        AbstractVehicle carrier = host.enterVehicle("rvp_test:uav_carrier");
        act(carrier, C2SDeployableUavAction.Action.DEPLOY);
        StandInRotaryVehicle child = (StandInRotaryVehicle) RVP_DeployableUavService.getLinkedChild(carrier).orElseThrow();
        // SWITCH from the carrier makes the player the child's driver, and the next tick drops
        // hover.
        act(carrier, C2SDeployableUavAction.Action.SWITCH);
        assertSame(host.player(), child.getDriver());
        host.tick(1);
        assertFalse(child.hoverMode, "a pilot flies it");
        // SWITCH from the child puts the player back on the carrier, and hover resumes after a
        // tick.
        act(child, C2SDeployableUavAction.Action.SWITCH);
        assertSame(carrier, host.player().m_20202_());
        host.tick(1);
        assertTrue(child.hoverMode);
        // While the dock manager holds control, hover stays off. Control is released again so the
        // range check below sees hover alone.
        RVP_HeliDockManager.lockControl(child.m_20148_());
        host.tick(1);
        assertFalse(child.hoverMode, "the dock holds it");
        RVP_HeliDockManager.releaseControl(child.m_20148_());
        // Out of signal range (300) the flying operator is sent back.
        act(carrier, C2SDeployableUavAction.Action.SWITCH);
        // 400 blocks east is beyond the 300 range. One tick sends the player back to the carrier,
        // hover resumes, and the link to the carrier stays.
        child.m_146884_(carrier.m_20182_().m_82520_(400, 0, 0));
        host.tick(1);
        assertSame(carrier, host.player().m_20202_());
        assertTrue(child.hoverMode);
        assertNotNull(RVP_LinkedUavStateTable.getLinkedChildVehicleUuid(carrier));
    }
}
