// Stand-in for the vehicle mod's ModRegistries (ywzj_vehicle): keys of the vehicle mod's own registries.
package org.zenmerio.vehicle.all;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

import org.zenmerio.vehicle.custom.part.PartUnitType;

public class ModRegistries {
    public static final ResourceKey<Registry<PartUnitType<?, ?>>> PART_UNIT_TYPE =
            ResourceKey.m_135788_(new ResourceLocation("ywzj_vehicle", "part_unit_type"));
}
