/*
 * Runs tests against a live registry host started by StandInHost.get(). The first test checks that
 * the mod's enchantment and two particle types are the same objects the Forge registries return
 * under the ywzj_rvp ids. It also checks that a test data pack got its own creative tab. The
 * second test round-trips particle options through each type's codec and checks the limited values
 * that come back.
 */
package org.zenmerio.rvp.all;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.mojang.serialization.JsonOps;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.Test;
import org.zenmerio.vehicle.all.AllTabs;

import standin.StandInHost;

class RVP_RegistriesTest {
    @Test
    void enchantmentParticlesAndPackTabsAreRegisteredAtStart() {
        // The host must be up before any registry lookup, so this call comes first.
        StandInHost.get();
        assertSame(RVP_Enchantments.ANTI_G.get(), ForgeRegistries.ENCHANTMENTS.getValue(new ResourceLocation("ywzj_rvp", "anti_g")));
        assertEquals(36, RVP_Enchantments.ANTI_G.get().m_6183_(3));
        assertSame(RVP_Particles.IMPACT_SPARK.get(), ForgeRegistries.PARTICLE_TYPES.getValue(new ResourceLocation("ywzj_rvp", "impact_spark")));
        assertSame(RVP_Particles.TRACER_GHOST.get(), ForgeRegistries.PARTICLE_TYPES.getValue(new ResourceLocation("ywzj_rvp", "tracer_ghost")));
        // The test data pack's namespace holds vehicles, so it is a vehicle pack with its own tab.
        assertTrue(AllTabs.TABS.getEntries().stream().anyMatch(tab -> tab.getId().equals(new ResourceLocation("ywzj_vehicle", "tab_rvp_test"))
                && tab.isPresent()));
    }

    @Test
    void particleOptionsGoThroughTheirTypesCodecClamped() {
        RVP_ImpactSparkOptions spark = new RVP_ImpactSparkOptions(1, 0.5F, 0, 9, 3, 0, 4, -1, 0.5F, 100);
        JsonElement json = RVP_Particles.IMPACT_SPARK.get().m_7652_().encodeStart(JsonOps.INSTANCE, spark).result().orElseThrow();
        RVP_ImpactSparkOptions back = RVP_Particles.IMPACT_SPARK.get().m_7652_().parse(JsonOps.INSTANCE, json).result().orElseThrow();
        // The options built from 0.5 later read 0.6, yet they still equal the decoded copy. That
        // means the constructor already applied the limits and the codec round trip changes
        // nothing.
        assertEquals(spark, back);
        assertEquals(0.6F, back.size());
        assertEquals(60, back.lifetime());
        assertEquals(0.8, back.dirZ(), 1e-9);
        RVP_TracerGhostOptions ghost = new RVP_TracerGhostOptions(1, 1, 1, 2, 0.1F, 0, 0, 0);
        JsonElement ghostJson = RVP_Particles.TRACER_GHOST.get().m_7652_().encodeStart(JsonOps.INSTANCE, ghost).result().orElseThrow();
        assertEquals(ghost, RVP_Particles.TRACER_GHOST.get().m_7652_().parse(JsonOps.INSTANCE, ghostJson).result().orElseThrow());
        assertEquals(1.0, ghost.dirY());
    }
}
