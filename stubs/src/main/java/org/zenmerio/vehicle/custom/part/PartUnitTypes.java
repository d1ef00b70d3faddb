// Stand-in for the vehicle mod's PartUnitTypes (ywzj_vehicle): the built-in part kinds.
package org.zenmerio.vehicle.custom.part;

import net.minecraft.resources.ResourceLocation;

import org.zenmerio.vehicle.custom.part.data.WeaponUnitData;
import org.zenmerio.vehicle.custom.serialize.GsonUtil;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;

public class PartUnitTypes {
    public static final PartUnitType<WeaponUnit, WeaponUnitData> WEAPON =
            PartUnitType.Builder.<WeaponUnit, WeaponUnitData>of(new ResourceLocation("ywzj_vehicle", "weapon"))
                    .setFactory(WeaponUnit::new)
                    .setDataSerializer(json -> GsonUtil.GSON.fromJson(json, WeaponUnitData.class))
                    .build();
}
