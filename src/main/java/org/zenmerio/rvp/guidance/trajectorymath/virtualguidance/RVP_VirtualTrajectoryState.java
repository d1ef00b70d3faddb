package org.zenmerio.rvp.guidance.trajectorymath.virtualguidance;

import net.minecraft.world.phys.Vec3;

/**
 * Kinematic state of a virtual missile: position, velocity per tick, yaw and
 * pitch in degrees, the flight tick, and the tick its second motor pulse
 * starts.
 */
public record RVP_VirtualTrajectoryState(
        Vec3 position,
        Vec3 velocity,
        float yRot,
        float xRot,
        int flightTick,
        int secondPulseStartTick) {
}
