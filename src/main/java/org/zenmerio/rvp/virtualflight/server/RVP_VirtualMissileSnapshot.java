package org.zenmerio.rvp.virtualflight.server;

import org.zenmerio.rvp.guidance.RVP_GuidancePhase;
import org.zenmerio.rvp.guidance.trajectorymath.virtualguidance.RVP_VirtualTrajectoryState;

/**
 * A missile's midcourse state as the virtual flight carries it on: its trajectory, the flight tick
 * its first motor pulse ends, how long its second pulse burns (0 without one) and its guidance
 * phase.
 */
public record RVP_VirtualMissileSnapshot(
        RVP_VirtualTrajectoryState trajectory,
        long motorBurnEndTick,
        int secondPulseBurnTimeTick,
        RVP_GuidancePhase guidancePhase
) {
}
