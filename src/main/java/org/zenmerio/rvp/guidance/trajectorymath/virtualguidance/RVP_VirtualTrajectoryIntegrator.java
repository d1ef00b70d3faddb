/*
 * Contract for advancing a virtual trajectory by one step, identified by an id and version.
 */
package org.zenmerio.rvp.guidance.trajectorymath.virtualguidance;

public interface RVP_VirtualTrajectoryIntegrator {
    String implementationId();

    int implementationVersion();

    RVP_VirtualTrajectoryResult step(RVP_VirtualTrajectoryState state, RVP_VirtualGuidanceInput input, RVP_VirtualTrajectoryParameters parameters);
}
