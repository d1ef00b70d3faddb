/*
 * Checks that the rvp_test data packs fill every per-vehicle cache when the host starts, that one
 * malformed vehicle entry is skipped without blocking the others, and that /reload fills the
 * caches again. Each test calls StandInHost.get() first, so the packs have been loaded before any
 * cache is read.
 */
package org.zenmerio.rvp.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

import standin.StandInHost;

class RVP_VehicleSupplementListenerTest {
    private static final ResourceLocation TANK = new ResourceLocation("rvp_test", "tank");
    private static final ResourceLocation LOCKED = new ResourceLocation("rvp_test", "locked_tank");
    /**
     * An id whose entry in the test packs is malformed.
     */
    private static final ResourceLocation BROKEN = new ResourceLocation("rvp_test", "broken");

    @Test
    void theDataPacksFillEveryCacheAtStart() {
        StandInHost.get();
        assertEquals("T-1", VehicleUIPresetCache.getNctrName(TANK));
        assertFalse(VehicleUIPresetCache.showSkeleton(TANK));
        assertNotNull(UIPresetManager.get(VehicleUIPresetCache.getPreset(TANK)));
        // The hidden bones for the turret part keep the order given in the pack.
        assertEquals(List.of("hatch", "antenna"), RVP_PartHiddenBonesCache.get(TANK, "turret"));
        assertEquals(80.0, RVP_LoiterConfigCache.get(TANK).radius());
        assertEquals(12.0, AutoLandingGearCache.get(TANK).deployHeight());
        assertEquals(40, RVP_VehicleWeaponHeatConfigCache.get(TANK, "turret", 1).maxHeatCount());
        assertTrue(RVP_CreativeHiddenVehicles.isHidden(LOCKED) && !RVP_CreativeHiddenVehicles.isHidden(TANK));
        // Of two options with the same id only the first is kept, and it is the default.
        assertEquals(1, RVP_DeployableUavCatalog.getOptions(TANK).size());
        assertEquals(new ResourceLocation("rvp_test", "drone"), RVP_DeployableUavConfigCache.get(TANK).vehicleId());
    }

    @Test
    void aMalformedVehicleIsSkippedAndTheOthersLoad() {
        StandInHost.get();
        // The malformed vehicle gives an empty list rather than an exception, and the other
        // vehicles still resolve.
        assertTrue(RVP_CustomMountConfigCache.get(BROKEN).isEmpty());
        assertEquals("launcher", RVP_CustomMountConfigCache.get(TANK).get(0).partUnitId());
    }

    @Test
    void theHostsReloadCommandReadsThePacksAgain() {
        StandInHost host = StandInHost.get();
        // Emptying both caches first means only the reload command can have refilled them.
        RVP_CreativeHiddenVehicles.clear();
        RVP_LauncherDeployConfigCache.clear();
        host.command("/reload");
        assertTrue(RVP_CreativeHiddenVehicles.isHidden(LOCKED));
        assertEquals("launcher", RVP_LauncherDeployConfigCache.get(TANK).get(0).pitchPartUnitId());
    }
}
