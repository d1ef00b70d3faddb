/*
 * Declares what a radar needs from a missile contact: the position it is heading to and its
 * affiliation. Either may be null, so callers must handle a contact with no target or no side.
 */
package org.zenmerio.rvp.radar;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.rvp.network.S2CHbmMissileSnapshot;

/**
 * An entity that stands for a missile of the HBM mod on radar: where it is heading and whose it
 * is.
 */
public interface RVP_HbmRadarContact {
    @Nullable
    Vec3 ywzj_rvp$getRadarTargetPos();

    @Nullable
    S2CHbmMissileSnapshot.Affiliation ywzj_rvp$getRadarAffiliation();
}
