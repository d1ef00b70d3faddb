/*
 * Redirects every addHeadingCube call inside the status overlay's renderVehicleHeading so that the
 * cube's color comes from the damaged-part helper for the displayed vehicle. The list, cube,
 * rotations, heading and partial tick are forwarded unchanged to the original static method.
 */
package org.zenmerio.rvp.mixin;

import java.util.List;
import java.util.Map;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.zenmerio.rvp.client.util.RVP_DamagedPartWireframeHelper;
import org.zenmerio.vehicle.vehicle.structure.VehicleCubeOBB;

@Mixin(value = org.zenmerio.vehicle.client.gui.VehicleStatusOverlay.class, remap = false)
public class VehicleScopeOverlayHeadingFixMixin {
    /**
     * Shadow of the target's private static method; the body never runs, because Mixin binds calls
     * to the real method.
     */
    @Shadow
    private static void addHeadingCube(List cubes, VehicleCubeOBB cube, Map rotations, float heading, float partialTick, int color) {
        throw new AssertionError();
    }

    @Redirect(
            method = "renderVehicleHeading",
            remap = false,
            at = @At(
                    value = "INVOKE",
                    remap = false,
                    target = "Lorg/zenmerio/vehicle/client/gui/VehicleStatusOverlay;addHeadingCube(Ljava/util/List;Lorg/zenmerio/vehicle/vehicle/structure/VehicleCubeOBB;Ljava/util/Map;FFI)V"
            )
    )
    private static void ywzj_rvp$moduleDamageColor(List cubes, VehicleCubeOBB cube, Map rotations,
                                                   float heading, float partialTick, int color) {
        // The overlay's original color is passed in as the base value that the helper may replace
        // for this cube.
        int finalColor = RVP_DamagedPartWireframeHelper.headingFillColor(
                RVP_DamagedPartWireframeHelper.displayedVehicle(),
                cube,
                color
        );
        addHeadingCube(cubes, cube, rotations, heading, partialTick, finalColor);
    }
}
