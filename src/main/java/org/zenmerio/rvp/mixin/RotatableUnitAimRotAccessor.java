/*
 * Exposes RotatableUnit's xAimRot and yAimRot floats as getters; cast a RotatableUnit to this
 * interface to read them.
 */
package org.zenmerio.rvp.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.zenmerio.vehicle.vehicle.part.RotatableUnit;

@Mixin(value = RotatableUnit.class, remap = false)
public interface RotatableUnitAimRotAccessor {

    @Accessor("xAimRot")
    float ywzj_rvp$getXAimRot();

    @Accessor("yAimRot")
    float ywzj_rvp$getYAimRot();
}
