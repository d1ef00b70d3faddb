/*
 * Immutable lead result: the target, its aimed-at and lead points, impact time, miss distance and
 * travel distance.
 */
package org.zenmerio.rvp.client.lead;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public record RVP_LeadSolution(
        Entity target,
        Vec3 targetWorldPos,
        Vec3 leadWorldPos,
        double timeToImpact,
        double missDistance,
        double projectileTravelDistanceMeters
) {
}
