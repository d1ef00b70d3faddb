/*
 * Works out a per-frame position offset that makes a bullet launched from a weapon's sight look as
 * if it left the muzzle. The offset is the vector from the recorded launch point to the muzzle of
 * the shooter's aim context, scaled by a weight that falls to zero as the bullet ages, so the
 * drawn shot converges on the real one.
 */
package org.zenmerio.rvp.client.render;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.zenmerio.rvp.config.RVP_SightFireDisguiseConfig;
import org.zenmerio.rvp.entity.projectile.RVP_BaseBullet;
import org.zenmerio.rvp.ext.WeaponUnitDataExt;
import org.zenmerio.rvp.weapon.core.RVP_AimContexts;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;

/**
 * A weapon with sight-fire disguise launches its shots from the optical sight. This offset draws
 * such a shot from the gun's muzzle instead, closing onto its true path over its first ticks.
 */
public final class RVP_SightFireDisguiseRender {
    /** Ticks over which the drawn shot joins its true path. */
    static final float BLEND_TICKS = 6.0F;

    private RVP_SightFireDisguiseRender() {
    }

    /** What to add to the bullet's drawn position; zero for shots that did not start at a sight. */
    public static Vec3 renderOffset(RVP_BaseBullet bullet, float partialTick) {
        // The weight falls from 1 to 0 over BLEND_TICKS of flight. At tick 3 with partialTick 0 it
        // is 1 - 3/6 = 0.5; from tick 6 on it is 0, and the shooter lookup is skipped.
        float weight = 1.0F - Mth.m_14036_((bullet.getFlightTickCount() + partialTick) / BLEND_TICKS, 0.0F, 1.0F);
        WeaponUnit unit = weight <= 0.0F ? null : bullet.getShooterWeaponUnit();
        Vec3 launch = bullet.getLaunchPosition();
        // A shot with no shooter unit, launch point, bolts, aim context or extended unit data gets
        // no offset.
        if (unit == null || launch == null || unit.getBolts().isEmpty() || unit.aimContext() == null
                || !(unit.getData() instanceof WeaponUnitDataExt ext)) {
            return Vec3.f_82478_;
        }
        RVP_SightFireDisguiseConfig disguise = ext.ywzj_rvp$getSightFireDisguise();
        // Only a sight within max_distance of the vehicle launches shots; others leave the muzzle.
        if (disguise == null || launch.m_82554_(unit.getVehicle().m_20182_()) > disguise.maxDistance()) {
            return Vec3.f_82478_;
        }
        // Example: a muzzle 2 blocks below the launch point at weight 0.5 gives an offset of 1
        // block down.
        return RVP_AimContexts.muzzle(unit.aimContext()).m_82546_(launch).m_82490_(weight);
    }
}
