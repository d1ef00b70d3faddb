/*
 * Tests the rules that decide which model bones are drawn for a vehicle: bones removed by lost
 * modules, see-through bones cut out for far vehicles, distance-based detail models, and missile
 * bones hidden by shot prediction. Models are built in memory from bone names, and a bone's index
 * is its position in the argument list. Vehicles are placed at chosen positions in the client
 * level. Module state and predicted ammo are static stores keyed by entity, so each test sets or
 * clears them before asserting.
 */
package org.zenmerio.rvp.client.render;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.baked.BakedBedrockModel;
import com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.baked.BakedBoneDefinition;
import com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.runtime.BakedModelInstance;
import com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.runtime.BoneDefinition;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.zenmerio.rvp.client.state.RVP_ClientBoneModuleState;
import org.zenmerio.rvp.config.RVP_CustomMountConfig;
import org.zenmerio.rvp.vehicle.BoneModuleType;
import org.zenmerio.vehicle.client.resource.vehicle.BaseDisplay;
import org.zenmerio.vehicle.client.resource.vehicle.VehicleBedrockModel;

import standin.StandInHost;
import standin.StandInVehicle;

class RVP_BoneVisibilityTest {
    private static BakedModelInstance model(String... bones) {
        BakedBoneDefinition[] definitions = new BakedBoneDefinition[bones.length];
        for (int i = 0; i < bones.length; i++) {
            // Each bone gets index i and parent -1, so all are roots, and getBone(i) is the bone
            // named by the i-th argument.
            definitions[i] = new BakedBoneDefinition(new BoneDefinition(bones[i], i, -1, 0, 0, 0), new int[0], true, false);
        }
        return new BakedBedrockModel(definitions, List.of()).createInstance();
    }

    private static StandInVehicle vehicleAt(Vec3 position) {
        StandInHost.get();
        StandInVehicle vehicle = new StandInVehicle(StandInVehicle.TYPE, Minecraft.m_91087_().f_91073_);
        // Only the position matters for the distance tests, and the vehicle is never added to the
        // level.
        vehicle.m_146884_(position);
        return vehicle;
    }

    @Test
    void lostModulesTakeTheirBonesOffButDamagedStagesAndLostEnginesDoNot() {
        StandInVehicle tank = vehicleAt(Vec3.f_82478_);
        BakedModelInstance instance = model("hull", "radar_dish", "barrel", "engine_deck");
        RVP_ClientBoneModuleState.apply(tank.m_19879_(), Map.of(
                "radar_dish", Set.of(BoneModuleType.RADAR),
                "barrel", Set.of(BoneModuleType.BARREL_DAMAGED),
                "engine_deck", Set.of(BoneModuleType.ENGINE)));
        // Only the radar dish at index 1 is hidden, because a damaged barrel stage and an engine
        // module both keep their bones.
        assertEquals(List.of(instance.getBone(1)), RVP_StateBoneHider.hiddenBones(tank, instance));
        // An empty map clears the entity's module state, which brings every bone back.
        RVP_ClientBoneModuleState.apply(tank.m_19879_(), Map.of());
        assertTrue(RVP_StateBoneHider.hiddenBones(tank, instance).isEmpty());
    }

    @Test
    void seeThroughBonesAreCutOutOnlyForAFarVehicleBeingDrawn() {
        BakedModelInstance instance = model("hull", "canopy");
        Vec3 camera = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
        // No render context is open, so nothing is hidden whatever the distance.
        assertFalse(RVP_DistanceBoneHider.isBoneIndexHidden(instance, 1), "outside any vehicle render");
        try (var near = RVP_CockpitPassengerRenderContext.open(vehicleAt(camera.m_82520_(10, 0, 0)), 1.0F)) {
            assertFalse(RVP_DistanceBoneHider.isBoneIndexHidden(instance, 1));
        }
        // At 100 blocks from the camera the canopy bone is cut out. Try-with-resources closes each
        // context, so current() is null afterwards.
        try (var far = RVP_CockpitPassengerRenderContext.open(vehicleAt(camera.m_82520_(100, 0, 0)), 1.0F)) {
            assertTrue(RVP_DistanceBoneHider.isBoneIndexHidden(instance, 1));
            // Index 7 is past the end of the two-bone model, and the call gives false rather than
            // throwing.
            assertFalse(RVP_DistanceBoneHider.isBoneIndexHidden(instance, 7), "no such bone");
        }
        assertEquals(null, RVP_CockpitPassengerRenderContext.current());
    }

    @Test
    void detailLevelsOfTheDisplayApplyFromTheirDistanceOutward() {
        StandInHost.get();
        // The anonymous subclass exists only to set displayId to the test tank, whose detail
        // levels come from test data.
        BaseDisplay display = new BaseDisplay(null) {
            {
                displayId = ResourceLocation.fromNamespaceAndPath("rvptest", "jammer_tank");
            }
        };
        VehicleBedrockModel full = new VehicleBedrockModel(null, List.of(), null);
        // At 100 blocks the full model is returned unchanged.
        assertSame(full, RVP_LodModelManager.select(display, full, 100.0D));
        VehicleBedrockModel mid = RVP_LodModelManager.select(display, full, 200.0D);
        VehicleBedrockModel far = RVP_LodModelManager.select(display, full, 500.0D);
        assertTrue(mid != full && far != full && far != mid);
        // 383 still selects the same mid model as 200. The mid level therefore covers at least
        // 200–383, and the far level starts above 383 and no later than 500.
        assertSame(mid, RVP_LodModelManager.select(display, full, 383.0D));
    }

    @Test
    void firedMissilesLeaveTheMountAtOnceUntilTheServerCountCatchesUp() {
        StandInVehicle carrier = vehicleAt(Vec3.f_82478_);
        // Two bundles of two missiles each.
        RVP_CustomMountConfig mount = new RVP_CustomMountConfig("pylon_l", null, List.of(2, 2), false);
        RVP_CustomMountRenderLogic.clearPredictedAmmo();
        RVP_CustomMountRenderLogic.predictShot(carrier, "pylon_l", 0, 1_000L);
        RVP_CustomMountRenderLogic.predictShot(carrier, "pylon_l", 0, 1_100L);
        // At 1200 both shots on bundle 0 are still predicted, so bundle 0 hides 2 and bundle 1
        // hides none.
        assertArrayEquals(new int[] {2, 0}, RVP_CustomMountRenderLogic.hiddenPerBundle(carrier, mount, 0, 1_200L));
        assertArrayEquals(new int[] {1, 0}, RVP_CustomMountRenderLogic.hiddenPerBundle(carrier, mount, 1, 3_000L),
                "an unconfirmed prediction lapses after a second");
        // A null mount yields a null model rather than an exception.
        assertSame(null, RVP_CustomMountRenderLogic.mountModel(null));
    }
}
