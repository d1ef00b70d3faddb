/*
 * Bundles a fixed target point, an optional preset and the target's motion state for one guidance
 * step.
 */
package org.zenmerio.rvp.guidance.trajectorymath.virtualguidance;

import net.minecraft.world.phys.Vec3;

import org.zenmerio.rvp.guidance.trajectorymath.util.RVP_TargetMotionState;

public record RVP_VirtualGuidanceInput(
        Vec3 fixedTargetPosition,
        RVP_VirtualPresetGuidance preset,
        RVP_TargetMotionState targetMotion) {
    public RVP_VirtualGuidanceInput(final Vec3 fixedTargetPosition) {
        // A null target gives a stationary motion state at the origin, while the fixed position
        // stays null. The preset is null here.
        this(fixedTargetPosition, null, RVP_TargetMotionState.stationary(fixedTargetPosition == null ? Vec3.f_82478_ : fixedTargetPosition));
    }

    public RVP_VirtualGuidanceInput(final Vec3 fixedTargetPosition, final RVP_VirtualPresetGuidance preset) {
        this(fixedTargetPosition, preset, RVP_TargetMotionState.stationary(fixedTargetPosition == null ? Vec3.f_82478_ : fixedTargetPosition));
    }
}
