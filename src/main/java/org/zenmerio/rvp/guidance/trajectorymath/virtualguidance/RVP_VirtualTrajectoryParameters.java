package org.zenmerio.rvp.guidance.trajectorymath.virtualguidance;

/**
 * Fixed settings handed to each integrator step. No integrator reads a member
 * yet, so it carries none.
 */
public record RVP_VirtualTrajectoryParameters() {
}
