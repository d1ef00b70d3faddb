/*
 * Records which entity a gunner tracks, so that later tick stages read it: a null gunner, or one
 * whose level passes the m_5776_() check, gets INVALID and changes nothing.
 */
package org.zenmerio.rvp.entity.gunner.behavior.action;

import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.rvp.entity.gunner.GunnerEntity;

/**
 * Sets the target the gunner tracks; the later stages of the tick work on it.
 */
public final class RVP_GunnerTargetActions {
    /**
     * Package-private, so only classes in this package build the instance.
     */
    RVP_GunnerTargetActions() {
    }

    /** A null or dead target clears the tracked one. */
    public RVP_GunnerActionResult assign(GunnerEntity gunner, @Nullable Entity target) {
        if (gunner == null || gunner.m_9236_().m_5776_()) {
            return RVP_GunnerActionResult.INVALID;
        }
        gunner.setTrackedTarget(target != null && target.m_6084_() ? target : null);
        return RVP_GunnerActionResult.EXECUTED;
    }
}
