package org.zenmerio.rvp.client.particle;

import java.lang.ref.WeakReference;

import org.zenmerio.rvp.entity.projectile.RVP_BaseBullet;

/**
 * Pauses the aging of trail particles while their projectile is alive and airborne. Holds only a
 * {@link WeakReference} to the projectile. Once the projectile is gone, dead or on the ground, or
 * {@link #release()} is called, the gate opens for good and the particles age normally.
 */
public final class RVP_TrailLifetimeGate {
    /**
     * A weak reference, so a trail never keeps its projectile alive.
     */
    private final WeakReference<RVP_BaseBullet> projectileReference;
    private boolean released;

    RVP_TrailLifetimeGate(RVP_BaseBullet projectile) {
        this.projectileReference = new WeakReference<>(projectile);
    }

    void release() {
        this.released = true;
    }

    public boolean shouldPauseLifetime() {
        if (!this.released) {
            RVP_BaseBullet projectile = this.projectileReference.get();
            // Latches: once released, the projectile is never checked again.
            this.released = projectile == null || !projectile.m_6084_() || projectile.m_20096_();
        }
        return !this.released;
    }
}
