/*
 * Spawns smoke and decoy entities in the host's server level, advances the host and checks what
 * they do. Smoke must block a sight line only after it has grown, a chaff decoy must show its type
 * on the client copy, and the flare tail sound must be logged once across two HUD frames.
 * Countermeasure data must resolve only for vehicles whose JSON has a countermeasure section. Each
 * test discards its entities in a finally block, so later tests in the shared host start without
 * them.
 */
package org.zenmerio.rvp.countermeasure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.zenmerio.rvp.all.RVP_Entities;

import standin.HostLog;
import standin.StandInHost;

/** Smoke screens hide what lies behind them from sights; vehicles name their countermeasures in their JSON. */
class RVP_CountermeasureTest {
    @Test
    void smokeOnTheLineOfSightObstructsItOnceItHasGrown() {
        StandInHost host = StandInHost.get();
        ServerLevel level = host.server().m_129783_();
        ServerPlayer player = host.player();
        // The sight line runs 40 blocks along x at 30 above the player. The smoke is placed over
        // its midpoint, 20 along and 3 above.
        Vec3 from = player.m_20182_().m_82520_(0.0D, 30.0D, 0.0D);
        Vec3 to = from.m_82520_(40.0D, 0.0D, 0.0D);
        RVP_SmokeEntity smoke = new RVP_SmokeEntity(RVP_Entities.RVP_SMOKE.get(), level);
        smoke.initSmoke(4.0F, 600);
        smoke.m_146884_(from.m_82520_(20.0D, 3.0D, 0.0D));
        level.m_7967_(smoke);
        try {
            // Just released, the cloud is still too small to reach the line 3 blocks below it.
            assertNull(RVP_CountermeasureState.findSightObstruction(player, from, to));
            host.tick(RVP_SmokeEntity.GROW_TICKS);
            assertSame(smoke, RVP_CountermeasureState.findSightObstruction(player, from, to));
            // A line of the same length along z never passes the cloud at x+20, so it stays clear.
            assertNull(RVP_CountermeasureState.findSightObstruction(player, from, from.m_82520_(0.0D, 0.0D, 40.0D)));
        } finally {
            smoke.m_146870_();
        }
    }

    @Test
    void aChaffCloudShowsAsChaffOnTheClientAndAFlaresTailSoundPlaysOnce() {
        StandInHost host = StandInHost.get();
        ServerLevel level = host.server().m_129783_();
        Vec3 ahead = host.player().m_20182_().m_82549_(host.player().m_20154_().m_82490_(6.0D));
        RVP_DecoyEntity chaff = new RVP_DecoyEntity(RVP_Entities.RVP_DECOY.get(), level);
        chaff.initDecoy(RVP_EnumCountermeasureType.CHAFF, null, RVP_DecoyEntity.DEFAULT_LIFETIME, Vec3.f_82478_);
        chaff.m_146884_(ahead);
        RVP_DecoyEntity flare = new RVP_DecoyEntity(RVP_Entities.RVP_DECOY.get(), level);
        flare.initDecoy(RVP_EnumCountermeasureType.FLARE, null, RVP_DecoyEntity.DEFAULT_LIFETIME, Vec3.f_82478_);
        flare.m_146884_(ahead);
        level.m_7967_(chaff);
        level.m_7967_(flare);
        try {
            // The chaff is read back from the client world by its network id, so the assertion
            // checks the copy synced to the client rather than the server entity.
            RVP_DecoyEntity copy = (RVP_DecoyEntity) Minecraft.m_91087_().f_91073_.m_6815_(chaff.m_19879_());
            assertEquals(0xFFCCCCCC, copy.getGlowColor());
            HostLog.clear();
            // Two HUD frames with both decoys in view must log the flare tail sound once, not once
            // per frame. The message lists the whole log if the check fails.
            host.hud();
            host.hud();
            assertEquals(1, HostLog.lines().stream().filter(line -> line.contains("decoy_flare_tail")).count(),
                    String.join("\n", HostLog.lines()));
        } finally {
            chaff.m_146870_();
            flare.m_146870_();
        }
    }

    @Test
    void vehiclesWithACountermeasureSectionHaveItsData() {
        StandInHost.get();
        RVP_CountermeasureData data = RVP_CountermeasureConfigManager.INSTANCE.resolve(new ResourceLocation("rvp_test:ew_tank"));
        assertTrue(data != null && data.isEnabled());
        // A vehicle without a countermeasure section resolves to null, and parse also returns null
        // for JSON that is not an object.
        assertNull(RVP_CountermeasureConfigManager.INSTANCE.resolve(new ResourceLocation("rvp_test:tank")));
        assertNull(RVP_CountermeasureData.parse(new com.google.gson.JsonPrimitive(3)));
    }
}
