/*
 * Gives the sync mixin read access to the three manager fields of CommonAssetsManager, so it can
 * cast CommonAssetsManager.INSTANCE to this interface and reach each manager's cache.
 */
package org.zenmerio.rvp.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.zenmerio.vehicle.custom.CommonAssetsManager;
import org.zenmerio.vehicle.custom.StructureModelManager;
import org.zenmerio.vehicle.custom.VehicleDataManager;
import org.zenmerio.vehicle.custom.VehicleWeaponManager;

/**
 * The accessor values must match the target's field names exactly, because remap is off.
 */
@Mixin(value = CommonAssetsManager.class, remap = false)
public interface CommonAssetsManagerAccessor {
    @Accessor(value = "structureModelManager", remap = false)
    StructureModelManager rvp$structureModelManager();

    @Accessor(value = "vehicleWeaponManager", remap = false)
    VehicleWeaponManager rvp$vehicleWeaponManager();

    @Accessor(value = "vehicleDataManager", remap = false)
    VehicleDataManager rvp$vehicleDataManager();
}
