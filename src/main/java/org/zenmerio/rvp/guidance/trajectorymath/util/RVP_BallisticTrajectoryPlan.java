/*
 * Immutable ballistic trajectory parameters: the launch point, cruise altitude, ascent lead, dive
 * shape factors and maneuver amplitude, exposed through RVP_BallisticTrajectoryProfile.
 */
package org.zenmerio.rvp.guidance.trajectorymath.util;

import net.minecraft.world.phys.Vec3;

public record RVP_BallisticTrajectoryPlan(Vec3 launchPosition, double cruiseAltitude, double maxAscentLead,
                                           double diveRadius, double diveAltitudeFactor, double diveLeadFactor,
                                           double tacticalManeuverAmplitude) implements RVP_BallisticTrajectoryProfile {
}
