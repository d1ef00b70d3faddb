// Stand-in for the vehicle mod's PartUnitData (ywzj_vehicle): the parsed description of one vehicle part.
package org.zenmerio.vehicle.custom.part.data;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.annotations.SerializedName;

import net.minecraft.world.phys.Vec3;

import org.zenmerio.vehicle.vehicle.structure.VehicleCubeGroup;
import org.zenmerio.vehicle.vehicle.structure.VehicleCubeOBB;

public class PartUnitData {
    public String id;
    public String structureBone;
    /** Where the part turns and looks from, in the vehicle's frame. */
    @SerializedName("pivot_offset")
    public Vec3 pivotOffset = Vec3.f_82478_;
    public transient VehicleCubeGroup structureGroup;
    public transient List<VehicleCubeOBB> partCubeOBBs = new ArrayList<>();

    public String getStructureBone() { return structureBone; }
}
