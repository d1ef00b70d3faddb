/*
 * Tests remote vehicle visibility on a single host. The client reports a view distance and a
 * visuals switch over the mod channel, the server derives each player's tracking range from them,
 * and far crewed vehicles reach the client as remote visual proxies. The second test edits the
 * common config file on disk. It shows that TRACKED mode clears renderBeyondRenderDistance on
 * crewed vehicles only, and that OFF mode gives it back. Both tests share the host's one player
 * and restore its view settings and the config afterwards.
 */
package org.zenmerio.rvp.server.remotevisibility;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.config.ConfigTracker;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;

import org.zenmerio.rvp.client.state.remotevisibility.RVP_ClientRemoteVehicleVisualState;
import org.zenmerio.rvp.network.RVP_Network;
import org.zenmerio.rvp.network.remotevisibility.C2SRemoteViewDistance;
import org.zenmerio.rvp.util.RVP_RemoteVehicleViewPolicy;
import standin.HostLog;
import standin.StandInHost;
import standin.StandInVehicle;

class RVP_RemoteVisibilityTest {
    /** A tank 120 blocks east of the player, crewed when asked. */
    private static StandInVehicle tank(StandInHost host, boolean crewed) {
        ServerPlayer player = host.player();
        StandInVehicle tank = StandInVehicle.create(player.m_9236_(), new ResourceLocation("rvp_test", "tank"));
        tank.m_146884_(player.m_20182_().m_82520_(120, 0, 0));
        if (crewed) {
            // A second player riding the tank is what makes it crewed. The tests compare crewed
            // tanks with empty ones.
            new ServerPlayer(host.server(), player.m_284548_(), "Crew", 0).startRiding(tank);
        }
        // Set to true before spawning, so the second test can see the mod clear it on crewed
        // vehicles and set it again later.
        tank.renderBeyondRenderDistance = true;
        player.m_9236_().m_7967_(tank);
        return tank;
    }

    @Test
    void theReportedViewDistanceCapsTrackingAndFarCrewedVehiclesAreSentAsRemoteVisuals() {
        StandInHost host = StandInHost.get();
        StandInVehicle tank = tank(host, true);
        try {
            // Reports 6 chunks with visuals off. 6 × 16 = 96 blocks is the range resolved for the
            // tank, which is short of its 120-block distance.
            RVP_Network.CHANNEL.sendToServer(new C2SRemoteViewDistance(6, false));
            assertEquals(96.0, RVP_EntityTrackingRange.resolve(host.player(), tank));
            host.tick(1);
            assertEquals(new RVP_RemoteVehicleViewPolicy(false, 6), RVP_ClientRemoteVehicleVisualState.renderPolicy().viewPolicy());
            // With visuals off no proxy is made, even though the crewed tank is beyond the
            // 96-block range.
            assertTrue(RVP_ClientRemoteVehicleVisualState.targetEntities(Minecraft.m_91087_().f_91073_).isEmpty(), "beyond the view distance");
            // The log is cleared so the next check sees only packets sent after visuals are turned
            // on.
            HostLog.clear();
            RVP_Network.CHANNEL.sendToServer(new C2SRemoteViewDistance(6, true));
            host.tick(1);
            assertTrue(HostLog.lines().stream().anyMatch(line -> line.contains("S2CRemoteVehicleVisualSnapshot")));
            // Exactly one client proxy carries the tank's UUID, so the snapshot does not add a
            // duplicate.
            assertEquals(1, RVP_ClientRemoteVehicleVisualState.targetEntities(Minecraft.m_91087_().f_91073_).stream()
                    .filter(proxy -> proxy.m_20148_().equals(tank.m_20148_())).count());
        } finally {
            // Cleanup removes the tank, reports distance 10 with visuals off, and ticks 5 times so
            // the client state settles. The final check confirms that no proxies are left.
            tank.m_146870_();
            RVP_Network.CHANNEL.sendToServer(new C2SRemoteViewDistance(10, false));
            host.tick(5);
        }
        assertTrue(RVP_ClientRemoteVehicleVisualState.targetEntities(Minecraft.m_91087_().f_91073_).isEmpty());
    }

    @Test
    void remoteVisualsTakeTheRenderFlagOfCrewedVehiclesAndGiveItBackWhenTurnedOff() throws Exception {
        StandInHost host = StandInHost.get();
        StandInVehicle crewed = tank(host, true);
        StandInVehicle empty = tank(host, false);
        // The default mode is replaced by matching the exact text remoteVehicleVisibilityMode =
        // "TRACKED", so that line must appear in the file as written.
        Path common = FMLPaths.CONFIGDIR.get().resolve("ywzj_rvp-common.toml");
        String defaults = Files.readString(common);
        try {
            // In TRACKED mode the flag that tank() set on the crewed tank has already been
            // cleared, while the empty tank keeps it.
            assertFalse(crewed.renderBeyondRenderDistance);
            assertTrue(empty.renderBeyondRenderDistance, "TRACKED shows crewed vehicles only");
            Files.writeString(common, defaults.replace("remoteVehicleVisibilityMode = \"TRACKED\"", "remoteVehicleVisibilityMode = \"OFF\""));
            // Reloading the common configs from disk makes the OFF mode take effect. The following
            // tick lets the mod give the flag back.
            ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.COMMON, FMLPaths.CONFIGDIR.get());
            host.tick(1);
            assertTrue(crewed.renderBeyondRenderDistance);
        } finally {
            // The original file is written back and reloaded even on failure, so later tests run
            // in TRACKED mode again.
            Files.writeString(common, defaults);
            ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.COMMON, FMLPaths.CONFIGDIR.get());
            crewed.m_146870_();
            empty.m_146870_();
        }
    }
}
