/*
 * Maps a weapon kind to its projectile class, its registered entity type, or a new projectile
 * instance. supports rejects null, LASER and TARGETING_POD. projectileClassFor and entityTypeFor
 * return null for those same cases. create checks supports and resolves the entity type, then
 * builds the entity class matching the kind, bound to the weapon id taken from the weapon data.
 */
package org.zenmerio.rvp.weapon.core;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.rvp.all.RVP_Entities;
import org.zenmerio.rvp.entity.projectile.RVP_BaseBullet;
import org.zenmerio.rvp.entity.projectile.RVP_BombEntity;
import org.zenmerio.rvp.entity.projectile.RVP_BulletEntity;
import org.zenmerio.rvp.entity.projectile.RVP_DispensedEntity;
import org.zenmerio.rvp.entity.projectile.RVP_MissileEntity;
import org.zenmerio.rvp.entity.projectile.RVP_RocketEntity;
import org.zenmerio.rvp.entity.projectile.RVP_TorpedoEntity;
import org.zenmerio.rvp.weapon.data.RVP_EnumWeaponKind;
import org.zenmerio.rvp.weapon.data.RVP_WeaponData;

public final class RVP_ProjectileEntityFactory {
    private RVP_ProjectileEntityFactory() {
    }

    /**
     * Every other kind passes, so a new enum constant counts as supported until it is excluded
     * here.
     */
    public static boolean supports(@Nullable RVP_EnumWeaponKind kind) {
        return kind != null
                && kind != RVP_EnumWeaponKind.LASER
                && kind != RVP_EnumWeaponKind.TARGETING_POD;
    }

    @Nullable
    public static Class<? extends RVP_BaseBullet> projectileClassFor(@Nullable RVP_EnumWeaponKind kind) {
        if (kind == null) {
            return null;
        }
        // These switch expressions have no default branch, so every enum constant must be listed
        // and a new kind will not compile until each switch handles it.
        return switch (kind) {
            case MISSILE -> RVP_MissileEntity.class;
            case ROCKET -> RVP_RocketEntity.class;
            case MACHINEGUN -> RVP_BulletEntity.class;
            case BOMB -> RVP_BombEntity.class;
            case TORPEDO -> RVP_TorpedoEntity.class;
            case DISPENSER -> RVP_DispensedEntity.class;
            // Kinds with no projectile entity map to null, matching what supports rejects.
            case LASER, TARGETING_POD -> null;
        };
    }

    @Nullable
    public static EntityType<? extends Projectile> entityTypeFor(@Nullable RVP_EnumWeaponKind kind) {
        if (kind == null) {
            return null;
        }
        return switch (kind) {
            case MISSILE -> RVP_Entities.RVP_MISSILE.get();
            case ROCKET -> RVP_Entities.RVP_ROCKET.get();
            case MACHINEGUN -> RVP_Entities.RVP_BULLET.get();
            case BOMB -> RVP_Entities.RVP_BOMB.get();
            case TORPEDO -> RVP_Entities.RVP_TORPEDO.get();
            case DISPENSER -> RVP_Entities.RVP_DISPENSED.get();
            case LASER, TARGETING_POD -> null;
        };
    }

    @Nullable
    public static RVP_BaseBullet create(
            RVP_EnumWeaponKind kind,
            @Nullable EntityType<? extends Projectile> entityType,
            Level level,
            RVP_WeaponData data
    ) {
        // Bad input gives null instead of an exception, so callers must check the result before
        // spawning.
        if (!supports(kind) || level == null || data == null) {
            return null;
        }
        // A caller-given type overrides the registered default, but the entity class is still
        // chosen by kind. For example, MISSILE with a null type uses RVP_Entities.RVP_MISSILE and
        // builds RVP_MissileEntity.
        EntityType<? extends Projectile> type = entityType != null ? entityType : entityTypeFor(kind);
        if (type == null) {
            return null;
        }
        ResourceLocation weaponId = data.getWeaponId();
        // The LASER and TARGETING_POD branch cannot be reached after the supports check, but the
        // switch needs it to stay exhaustive.
        return switch (kind) {
            case MISSILE -> new RVP_MissileEntity(type, level, weaponId);
            case ROCKET -> new RVP_RocketEntity(type, level, weaponId);
            case MACHINEGUN -> new RVP_BulletEntity(type, level, weaponId);
            case BOMB -> new RVP_BombEntity(type, level, weaponId);
            case TORPEDO -> new RVP_TorpedoEntity(type, level, weaponId);
            case DISPENSER -> new RVP_DispensedEntity(type, level, weaponId);
            case LASER, TARGETING_POD -> null;
        };
    }
}
