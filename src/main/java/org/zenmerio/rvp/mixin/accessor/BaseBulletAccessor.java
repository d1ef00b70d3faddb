/*
 * Mixin accessor: casting an RVP_BaseBullet to this interface gives a generated getter for its
 * showMslIndicator field.
 */
package org.zenmerio.rvp.mixin.accessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.zenmerio.rvp.entity.projectile.RVP_BaseBullet;

/**
 * Reads whether a projectile shows its missile (MSL) indicator on the HUD, for the cockpit
 * diagnostics; the field name is used as written.
 */
@Mixin(value = RVP_BaseBullet.class, remap = false)
public interface BaseBulletAccessor {
    @Accessor("showMslIndicator")
    boolean isShowMslIndicator();
}
