/*
 * A single stateless helper that computes where to draw an entity for a render frame, from the
 * entity's own interpolated position and its height.
 */
package org.zenmerio.rvp.client.state;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Where a moving entity (a projectile above all) is drawn this frame: its box centre between the
 * last tick and this one, so markers sit on the model rather than a tick behind or ahead.
 */
public final class RVP_ClientProjectileRenderInterpolator {
    private RVP_ClientProjectileRenderInterpolator() {
    }

    /** The interpolated feet position lifted by half the box height; 0 gives last tick's centre. */
    public static Vec3 resolveRenderCenter(Entity entity, float partialTick) {
        // Clamps the partial tick to [0, 1], so an out-of-range value cannot extrapolate past
        // either tick.
        float t = Math.max(0.0F, Math.min(1.0F, partialTick));
        return entity.m_20318_(t).m_82520_(0.0D, entity.m_20206_() * 0.5D, 0.0D);
    }
}
