/*
 * Generated getter and setter for SwitchableUnit's on field. They read or write the flag directly,
 * bypassing the class's own methods.
 */
package org.zenmerio.rvp.mixin.accessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.zenmerio.vehicle.vehicle.part.SwitchableUnit;

@Mixin(value = SwitchableUnit.class, remap = false)
public interface SwitchableUnitAccessor {
    @Accessor("on")
    void setOnField(boolean on);

    @Accessor("on")
    boolean isOnField();
}
