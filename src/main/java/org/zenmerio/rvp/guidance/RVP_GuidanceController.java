/*
 * Static entry point that forwards each projectile's guidance tick and discards its boolean
 * result.
 */
package org.zenmerio.rvp.guidance;

import org.zenmerio.rvp.entity.projectile.RVP_BaseBullet;

public final class RVP_GuidanceController {
    private RVP_GuidanceController() {
    }

    public static void tick(RVP_BaseBullet projectile) {
        RVP_GuidanceRuntimeController.tick(projectile);
    }
}
