/*
 * Finds where a command-guided projectile's operator aims from and aims at. It picks the weapon
 * station to read the aim from, and reads the shooter's designated point from the shared store in
 * RVP_SaclosOperatorSession, where a point older than one second counts as stale.
 */
package org.zenmerio.rvp.guidance.saclos;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.rvp.entity.projectile.RVP_BaseBullet;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;

/**
 * Which station and point a command-guided projectile's operator designates with.
 */
public final class RVP_SaclosDesignation {
    /**
     * A synchronized designation older than this no longer guides.
     */
    public static final long DESIGNATION_FRESH_MS = 1000L;

    private RVP_SaclosDesignation() {
    }

    /**
     * The station the shooter operates on the firing vehicle now, else the station that fired.
     */
    @Nullable
    public static WeaponUnit resolveOperatorAimUnit(RVP_BaseBullet projectile) {
        AbstractVehicle vehicle = projectile.getShooterVehicle();
        Entity owner = projectile.m_19749_();
        // The operator's current station is used only when the shooter vehicle is known, the owner
        // is a living entity and the unit it operates is a weapon unit. An owner who has moved to
        // another weapon station therefore aims from the new one.
        if (vehicle != null && owner instanceof LivingEntity operator
                && vehicle.getOwnOperatorUnit(operator) instanceof WeaponUnit unit) {
            return unit;
        }
        return projectile.getShooterWeaponUnit();
    }

    /**
     * The shooter's fresh synchronized designation, else null.
     */
    @Nullable
    public static Vec3 resolveSynchronizedOperatorPoint(RVP_BaseBullet projectile) {
        Entity owner = projectile.m_19749_();
        // Designations are keyed by the owner's UUID, so with no owner there is nothing to look
        // up.
        return owner == null ? null : RVP_SaclosOperatorSession.designation(owner.m_20148_(), DESIGNATION_FRESH_MS);
    }
}
