/*
 * Result of one attack-angle step: the new velocity, the body direction and angle, the load
 * fraction, the turn angle and the next state.
 */
package org.zenmerio.rvp.guidance.trajectorymath.util;

import net.minecraft.world.phys.Vec3;

public record RVP_AttackAngleSolution(Vec3 velocity, Vec3 bodyDirection, double attackAngleRadians, double loadFactor,
                                       double turnAngleRadians, RVP_AttackAngleState state) {
}
