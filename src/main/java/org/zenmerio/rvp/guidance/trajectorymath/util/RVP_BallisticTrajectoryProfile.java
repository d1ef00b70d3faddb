/*
 * Read-only accessors for ballistic trajectory parameters, so records such as
 * RVP_BallisticTrajectoryPlan can be used as profiles.
 */
package org.zenmerio.rvp.guidance.trajectorymath.util;

import net.minecraft.world.phys.Vec3;

public interface RVP_BallisticTrajectoryProfile {
  Vec3 launchPosition();

  double cruiseAltitude();

  double maxAscentLead();

  double diveRadius();

  double diveAltitudeFactor();

  double diveLeadFactor();

  double tacticalManeuverAmplitude();
}
