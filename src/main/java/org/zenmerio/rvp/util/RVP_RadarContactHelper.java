/*
 * Static tests used when listing radar contacts. They cover whether an entity is an HBM missile
 * contact, which entity stands for it, and which icon class applies. A null entity answers false,
 * or null in resolveRadarIdentity.
 */
package org.zenmerio.rvp.util;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.rvp.radar.RVP_HbmRadarContact;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;

/**
 * How a radar contact is identified and drawn.
 */
public final class RVP_RadarContactHelper {
    private RVP_RadarContactHelper() {
    }

    public static boolean isHbmMissile(@Nullable Entity entity) {
        return entity instanceof RVP_HbmRadarContact;
    }

    /**
     * Anything riding a vehicle shows as that vehicle (its root), so a crew is one contact.
     */
    @Nullable
    public static Entity resolveRadarIdentity(@Nullable Entity raw) {
        if (raw == null) {
            return null;
        }
        // The root replaces the entity only when that root is a vehicle. A rider of any other
        // mount stays itself.
        return raw.m_20201_() instanceof AbstractVehicle vehicle ? vehicle : raw;
    }

    public static boolean usesMonsterIcon(@Nullable Entity entity) {
        return entity instanceof Enemy;
    }

    /**
     * Other living creatures: not players, monsters or vehicles.
     */
    public static boolean usesNeutralIcon(@Nullable Entity entity) {
        // A monster is excluded here as well, so an entity never takes both the monster and the
        // neutral icon.
        return entity instanceof LivingEntity && !(entity instanceof Player) && !(entity instanceof Enemy)
                && !((Object) entity instanceof AbstractVehicle);
    }
}
