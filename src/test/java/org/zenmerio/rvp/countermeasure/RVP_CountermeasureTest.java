package org.zenmerio.rvp.countermeasure;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.zenmerio.rvp.all.RVP_Entities;

import standin.StandInHost;

/** Smoke screens hide what lies behind them from sights; vehicles name their countermeasures in their JSON. */
class RVP_CountermeasureTest {
    @Test
    void smokeOnTheLineOfSightObstructsItOnceItHasGrown() {
        StandInHost host = StandInHost.get();
        ServerLevel level = host.server().m_129783_();
        ServerPlayer player = host.player();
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
            assertNull(RVP_CountermeasureState.findSightObstruction(player, from, from.m_82520_(0.0D, 0.0D, 40.0D)));
        } finally {
            smoke.m_146870_();
        }
    }

    @Test
    void vehiclesWithACountermeasureSectionHaveItsData() {
        StandInHost.get();
        RVP_CountermeasureData data = RVP_CountermeasureConfigManager.INSTANCE.resolve(new ResourceLocation("rvp_test:ew_tank"));
        assertTrue(data != null && data.isEnabled());
        assertNull(RVP_CountermeasureConfigManager.INSTANCE.resolve(new ResourceLocation("rvp_test:tank")));
        assertNull(RVP_CountermeasureData.parse(new com.google.gson.JsonPrimitive(3)));
    }
}
