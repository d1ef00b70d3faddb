/*
 * Result of one aero steering step: the new velocity, the applied and available turn angles, load
 * and g figures, the induced drag loss, and which limit applied.
 */
package org.zenmerio.rvp.guidance.trajectorymath.util;

import net.minecraft.world.phys.Vec3;

public record RVP_AeroSteeringSolution(Vec3 velocity, double turnAngleRadians, double availableTurnAngleRadians,
                                       double loadFactor, double availableGs, double inducedDragLoss,
                                       LimitReason limitedBy) {
  public enum LimitReason {
    NONE, AERO_G, TURN_RATE, DISABLED
  }
}
