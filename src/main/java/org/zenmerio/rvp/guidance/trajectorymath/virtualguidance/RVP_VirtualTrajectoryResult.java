/*
 * One step's outcome: the new state, the turn angle in radians, and an invalid flag.
 */
package org.zenmerio.rvp.guidance.trajectorymath.virtualguidance;

public record RVP_VirtualTrajectoryResult(RVP_VirtualTrajectoryState state, double turnAngleRadians, boolean invalid) {
}
