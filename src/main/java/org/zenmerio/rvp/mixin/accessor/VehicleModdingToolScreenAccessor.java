/*
 * Mixin accessor: casting a VehicleModdingToolScreen to this interface exposes its vehicle field
 * through a generated getter.
 */
package org.zenmerio.rvp.mixin.accessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.zenmerio.vehicle.client.screen.VehicleModdingToolScreen;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;

/**
 * Reads the vehicle the modding tool screen was opened for; the field name is used as written.
 */
@Mixin(value = VehicleModdingToolScreen.class, remap = false)
public interface VehicleModdingToolScreenAccessor {
    @Accessor("vehicle")
    AbstractVehicle rvp$getVehicle();
}
