/*
 * Generated setters that replace the pivot offset, structure group and part OBB list of an
 * existing PartUnitData. Each setter writes the named field directly, without passing through any
 * logic of PartUnitData itself.
 */
package org.zenmerio.rvp.mixin.accessor;

import java.util.List;

import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.zenmerio.vehicle.custom.part.data.PartUnitData;
import org.zenmerio.vehicle.vehicle.structure.VehicleCubeGroup;
import org.zenmerio.vehicle.vehicle.structure.VehicleCubeOBB;

@Mixin(value = PartUnitData.class, remap = false)
public interface PartUnitDataAccessor {
    @Accessor("pivotOffset")
    void setPivotOffset(net.minecraft.world.phys.Vec3 pivotOffset);

    @Accessor("structureGroup")
    void setStructureGroup(VehicleCubeGroup structureGroup);

    @Accessor("partCubeOBBs")
    void setPartCubeOBBs(List<VehicleCubeOBB> partCubeOBBs);
}
