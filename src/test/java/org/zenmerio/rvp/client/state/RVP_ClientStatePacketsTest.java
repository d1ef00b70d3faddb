/*
 * Checks that each server-to-client packet, sent down RVP_Network.CHANNEL to the host's player,
 * lands in its matching client state class and can be read back there. Every message is tagged
 * with the client level's dimension from dimension(), so each state keys its data by that
 * dimension. The assertions read the static client states right after sending, so data a test
 * leaves behind stays there for later tests. The after-each hook takes the player out of any
 * vehicle a test entered.
 */
package org.zenmerio.rvp.client.state;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.zenmerio.rvp.entity.gunner.ai.profile.RVP_EnumGunnerFaction;
import org.zenmerio.rvp.client.bridge.RVP_ClientActionsAccess;
import org.zenmerio.rvp.network.RVP_Network;
import org.zenmerio.rvp.network.S2CRadarTargetHeights;
import org.zenmerio.rvp.network.S2CGunnerVehicleSync;
import org.zenmerio.rvp.network.S2CMarkedBlockSync;
import org.zenmerio.rvp.network.S2CRemoteAmmoSnapshot;
import org.zenmerio.rvp.network.S2CRvpHitIndicator;
import org.zenmerio.rvp.network.S2CTacticalRevealSnapshot;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;

import standin.StandInHost;

class RVP_ClientStatePacketsTest {
    /**
     * Runs after every test because enterVehicle leaves the player riding; without it the next
     * test would start mounted in the tank.
     */
    @AfterEach
    void leave() {
        StandInHost.get().leaveVehicle();
    }

    /**
     * Addressed only to the host's player, so only this client's handlers receive it; the asserts
     * read the result on the very next line, so delivery is expected to be done when send returns.
     */
    private static void toClient(Object message) {
        RVP_Network.CHANNEL.send(PacketDistributor.PLAYER.with(() -> StandInHost.get().player()), message);
    }

    /**
     * Every packet carries this id; states store and look up by it, which is why the
     * other-dimension lookups below find nothing.
     */
    private static ResourceLocation dimension() {
        return Minecraft.m_91087_().f_91073_.m_46472_().m_135782_();
    }

    @Test
    void serverPacketsReachTheirClientStates() {
        StandInHost host = StandInHost.get();
        AbstractVehicle tank = host.enterVehicle("rvp_test:tank");
        // The packets carry the server tank's id (tank.m_19879_()); the client resolves that id to
        // this ridden copy, and the asserts check the copy.
        AbstractVehicle clientTank = (AbstractVehicle) Minecraft.m_91087_().f_91074_.m_20202_();
        // One entry with 90, -5 and ENEMY: the faction is stored in the gunner vehicle state, and
        // 90 is applied to the client tank's m_146908_ value.
        toClient(new S2CGunnerVehicleSync(dimension(), List.of(new S2CGunnerVehicleSync.Entry(tank.m_19879_(), 90.0F, -5.0F, RVP_EnumGunnerFaction.ENEMY))));
        assertEquals(RVP_EnumGunnerFaction.ENEMY, RVP_ClientGunnerVehicleState.getFaction(clientTank));
        assertEquals(90.0F, clientTank.m_146908_());

        // Through the client bridge: the radar heights the server measured, for the ridden vehicle only.
        toClient(new S2CRadarTargetHeights(dimension(), tank.m_19879_(), java.util.Map.of(tank.m_19879_(), 35.0F)));
        assertEquals(35.0D, RVP_ClientActionsAccess.remoteRadarHeight(clientTank));
        // Here the observer argument is the tank id plus one, so the packet is for a different
        // observer; its 5 is dropped and the 35 from the previous packet still reads back.
        toClient(new S2CRadarTargetHeights(dimension(), tank.m_19879_() + 1, java.util.Map.of(tank.m_19879_(), 5.0F)));
        assertEquals(35.0D, RVP_ClientActionsAccess.remoteRadarHeight(clientTank), "another observer's heights");

        toClient(new S2CMarkedBlockSync(dimension(), List.of(new S2CMarkedBlockSync.MarkedBlockEntry(4, 64, -9))));
        // The stored list is compared by entry equality, so coordinates 4, 64, -9 must survive
        // unchanged.
        assertEquals(List.of(new S2CMarkedBlockSync.MarkedBlockEntry(4, 64, -9)), RVP_ClientMarkedBlockState.getMarkedBlocks(dimension()));

        toClient(new S2CRemoteAmmoSnapshot(dimension(), List.of(new S2CRemoteAmmoSnapshot.Entry(900, 1.0D, 80.0D, 2.0D))));
        // Looked up by entity id 900; y() returns 80, the second of the three doubles sent (1, 80,
        // 2).
        assertEquals(80.0D, RVP_ClientRemoteAmmoState.getEntry(dimension(), 900).y());

        toClient(S2CRvpHitIndicator.of(tank.m_19879_(), 12.5F, false, new Vec3(1, 65, 1), new Vec3(0, 0, 1), "turret"));
        // latest() gives the most recent hit, the one just sent with 12.5 damage on bone "turret".
        RVP_ClientHitIndicatorState.HitEvent hit = RVP_ClientHitIndicatorState.latest();
        assertEquals(12.5F, hit.damage);
        assertEquals("turret", hit.bone);
    }

    @Test
    void revealMarksLastTheirTicksAndOtherDimensionsStayApart() {
        StandInHost host = StandInHost.get();
        // Entry 501 has a last value of 5 and entry 502 a last value of 0; the asserts below treat
        // that value as ticks left, so 502 starts out expired.
        toClient(new S2CTacticalRevealSnapshot(dimension(), List.of(
                new S2CTacticalRevealSnapshot.MarkedEntry(501, new Vec3(10, 70, 10), 2, 5),
                new S2CTacticalRevealSnapshot.MarkedEntry(502, new Vec3(0, 70, 0), 1, 0))));
        assertTrue(RVP_ClientTacticalRevealState.isVisible(dimension(), 501));
        assertFalse(RVP_ClientTacticalRevealState.isVisible(dimension(), 502), "an expired mark is not shown");
        // The same id 501 queried under the nether id is not found, because marks are kept per
        // dimension.
        assertFalse(RVP_ClientTacticalRevealState.isVisible(new ResourceLocation("minecraft", "the_nether"), 501));
        // Six ticks pass the five that 501 had left.
        host.tick(6);
        assertFalse(RVP_ClientTacticalRevealState.isVisible(dimension(), 501), "5 ticks have passed");
    }

    @Test
    void clientCachesAreClearedWhenTheClientLevelUnloads() {
        toClient(new S2CRemoteAmmoSnapshot(dimension(), List.of(new S2CRemoteAmmoSnapshot.Entry(901, 0, 70, 0))));
        // This is the server player's level; the cache must outlive its unload, since only the
        // client level's unload clears it.
        MinecraftForge.EVENT_BUS.post(new LevelEvent.Unload(StandInHost.get().player().m_9236_()));
        assertEquals(901, RVP_ClientRemoteAmmoState.getEntry(dimension(), 901).entityId(), "a server level unload leaves them");
        // The client level's own unload empties the remote ammo cache, so the lookup then returns
        // null.
        MinecraftForge.EVENT_BUS.post(new LevelEvent.Unload(Minecraft.m_91087_().f_91073_));
        assertNull(RVP_ClientRemoteAmmoState.getEntry(dimension(), 901));
    }
}
