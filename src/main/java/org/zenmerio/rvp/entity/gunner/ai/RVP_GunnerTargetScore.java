/*
 * Scores a candidate as its distance plus 32 per radian off-angle; for example, 20 at 0.5 rad
 * gives 36.
 */
package org.zenmerio.rvp.entity.gunner.ai;

public final class RVP_GunnerTargetScore {
    private RVP_GunnerTargetScore() {
    }

    public static double score(double distance, double angleRadians, boolean noAnglePenalty) {
        return noAnglePenalty ? distance : distance + angleRadians * 32.0;
    }
}
