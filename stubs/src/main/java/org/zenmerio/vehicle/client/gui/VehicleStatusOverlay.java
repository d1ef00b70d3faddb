// Stand-in for the vehicle mod's VehicleStatusOverlay (ywzj_vehicle): the vehicle status HUD with its top-down heading view; draws nothing here.
package org.zenmerio.vehicle.client.gui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;

import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.vehicle.part.PartUnit;
import org.zenmerio.vehicle.vehicle.structure.VehicleCubeOBB;

public class VehicleStatusOverlay {
    /** Collects every cube of the vehicle for the heading view (the collected cubes are not drawn). */
    private static void renderVehicleHeading(GuiGraphics graphics, float partialTick, AbstractVehicle vehicle, float x, float y,
                                             float width, float height, float scale) {
        List<Object> cubes = new ArrayList<>();
        Map<Object, Object> rotations = new HashMap<>();
        float heading = vehicle.m_146908_();
        for (VehicleCubeOBB cube : vehicle.getVehicleCubeOBBs()) addHeadingCube(cubes, cube, rotations, heading, partialTick, 0xFFFFFFFF);
        for (PartUnit<?> part : vehicle.getPartUnits()) {
            if (part == null) continue;
            for (VehicleCubeOBB cube : part.getPartCubeOBBs()) addHeadingCube(cubes, cube, rotations, heading, partialTick, 0xFFFFFFFF);
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static void addHeadingCube(List cubes, VehicleCubeOBB cube, Map rotations, float heading, float partialTick, int color) {
        cubes.add(cube);
    }
}
