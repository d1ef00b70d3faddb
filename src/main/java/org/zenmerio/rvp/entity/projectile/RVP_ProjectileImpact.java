package org.zenmerio.rvp.entity.projectile;

import java.util.Optional;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.rvp.weapon.data.RVP_Explosion;
import org.zenmerio.rvp.weapon.data.RVP_EnumSubmunitionTrigger;
import org.zenmerio.rvp.weapon.data.RVP_WeaponData;
import org.zenmerio.rvp.weapon.effects.RVP_ExplosionDamageFactor;
import org.zenmerio.rvp.weapon.submunition.RVP_SubmunitionSpawner;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;

/**
 * What a round does when its path this tick meets a block or an entity, when its proximity fuse
 * sees its target, and when its life or fuse runs out: a direct hit deals the collision damage,
 * an explosive round blasts everything in its radius, and the round is gone.
 */
public final class RVP_ProjectileImpact {
    /** Damage type id of a direct hit. */
    public static final String DIRECT_DAMAGE = "ywzj_rvp.projectile";
    /** Damage type id of a blast; the vehicle mod's, which the explosion factor handlers scale. */
    public static final String EXPLOSION_DAMAGE = "ywzj_vehicle.explosion";

    private RVP_ProjectileImpact() {
    }

    /**
     * Checks the path from before to after; on a hit, detonates there and returns true. Blocks
     * count only after the weapon's block-collision safe ticks.
     */
    public static boolean checkImpact(RVP_BaseBullet bullet, Vec3 before, Vec3 after) {
        RVP_WeaponData data = bullet.getRvpData();
        Vec3 end = after;
        Vec3 blockHit = null;
        if (data == null || bullet.getFlightTickCount() > data.getProjectileData().getBlockCollisionSafeTick()) {
            BlockHitResult block = bullet.m_9236_().m_45547_(
                    new ClipContext(before, after, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, bullet));
            if (block.m_6662_() == HitResult.Type.BLOCK) {
                blockHit = block.m_82450_();
                end = blockHit;
            }
        }
        Entity hitEntity = null;
        Vec3 entityPoint = null;
        double best = Double.MAX_VALUE;
        AABB sweep = new AABB(before, end).m_82400_(1.0D);
        for (Entity candidate : bullet.m_9236_().m_6249_(bullet, sweep, e -> canHit(bullet, e))) {
            Optional<Vec3> clip = candidate.m_20191_().m_82400_(0.3D).m_82371_(before, end);
            if (clip.isPresent() && clip.get().m_82557_(before) < best) {
                best = clip.get().m_82557_(before);
                hitEntity = candidate;
                entityPoint = clip.get();
            }
        }
        if (hitEntity != null) {
            RVP_SubmunitionSpawner.trigger(bullet, RVP_EnumSubmunitionTrigger.ON_ENTITY_HIT, entityPoint);
            detonate(bullet, entityPoint, hitEntity);
            return true;
        }
        if (blockHit != null) {
            RVP_SubmunitionSpawner.trigger(bullet, RVP_EnumSubmunitionTrigger.ON_BLOCK_HIT, blockHit);
            detonate(bullet, blockHit, null);
            return true;
        }
        Vec3 proximity = proximityPoint(bullet, before, after);
        if (proximity != null) {
            RVP_SubmunitionSpawner.trigger(bullet, RVP_EnumSubmunitionTrigger.ON_FUSE, proximity);
            detonate(bullet, proximity, null);
            return true;
        }
        return false;
    }

    /**
     * Anything alive but the round itself, other rounds, its shooter, the shooter's vehicle and
     * whoever rides it.
     */
    static boolean canHit(RVP_BaseBullet bullet, Entity entity) {
        if (entity == bullet || !entity.m_6084_() || entity.m_5833_()
                || entity instanceof RVP_BaseBullet && entity != bullet.getTargetEntity()) {
            return false;
        }
        Entity owner = bullet.m_19749_();
        AbstractVehicle shooter = bullet.getShooterVehicle();
        if (owner != null && (entity == owner || entity.m_20201_() == owner.m_20201_())) {
            return false;
        }
        return shooter == null || (entity != shooter && entity.m_20201_() != shooter);
    }

    /**
     * With a proximity fuse, the point of this tick's path nearest the target when the target
     * comes within the fuse distance; null otherwise.
     */
    @Nullable
    static Vec3 proximityPoint(RVP_BaseBullet bullet, Vec3 before, Vec3 after) {
        RVP_WeaponData data = bullet.getRvpData();
        Entity target = bullet.getTargetEntity();
        if (data == null || data.getProximityFuseDist() <= 0.0F || target == null || !target.m_6084_()) {
            return null;
        }
        Vec3 center = target.m_20191_().m_82399_();
        Vec3 step = after.m_82546_(before);
        double t = step.m_82556_() <= 1.0E-12D ? 0.0D
                : Math.max(0.0D, Math.min(1.0D, center.m_82546_(before).m_82526_(step) / step.m_82556_()));
        Vec3 closest = before.m_82549_(step.m_82490_(t));
        return closest.m_82554_(center) <= data.getProximityFuseDist() ? closest : null;
    }

    /**
     * The round ends here: a direct hit on the entity (if any), the blast of an explosive round,
     * then the round is discarded.
     */
    public static void detonate(RVP_BaseBullet bullet, Vec3 point, @Nullable Entity hit) {
        RVP_WeaponData data = bullet.getRvpData();
        bullet.m_146884_(point);
        if (data != null) {
            if (hit != null && data.getCollisionData().getDirectDamage() > 0.0F) {
                hit.m_6469_(new DamageSource(DIRECT_DAMAGE, bullet.m_19749_(), bullet),
                        data.getCollisionData().getDirectDamage() * bullet.getDamageMultiplier());
            }
            RVP_Explosion explosion = data.getExplosionData();
            if (explosion != null && explosion.explode && !bullet.isExplosionSuppressed()) {
                explode(bullet, point, explosion);
            }
        }
        bullet.m_146870_();
    }

    /**
     * The delay fuse fired: fuse releases, then the round detonates where it is.
     */
    public static void fuse(RVP_BaseBullet bullet) {
        RVP_SubmunitionSpawner.trigger(bullet, RVP_EnumSubmunitionTrigger.ON_FUSE, bullet.m_20182_());
        detonate(bullet, bullet.m_20182_(), null);
    }

    /**
     * Life or self-destruct distance ran out: a round whose fuse detonates on life end, or whose
     * self-destruct explodes, blasts where it is; any other round just goes.
     */
    public static void expire(RVP_BaseBullet bullet) {
        RVP_WeaponData data = bullet.getRvpData();
        boolean blast = data != null && (data.getFuseData().isDetonateOnLifeEnd()
                || data.getProjectileData().resolveSelfDestructDistance(bullet.getWeaponKind()) > 0.0D
                && data.getProjectileData().isSelfDestructExplode());
        if (blast) {
            fuse(bullet);
        } else {
            bullet.m_146870_();
        }
    }

    /**
     * Damage falls linearly from full at the centre to 0 at the radius, measured to each
     * entity's box centre; the weapon's explosion damage factor applies while it runs.
     */
    static void explode(RVP_BaseBullet bullet, Vec3 center, RVP_Explosion explosion) {
        float radius = explosion.radius;
        if (!(radius > 0.0F) || !(explosion.damage > 0.0F)) {
            return;
        }
        AABB area = new AABB(center, center).m_82400_(radius);
        RVP_ExplosionDamageFactor.run(explosion.getExplosionDamageFactor(), () -> {
            for (Entity entity : bullet.m_9236_().m_6249_(bullet, area, e -> e.m_6084_() && !(e instanceof RVP_BaseBullet))) {
                double distance = entity.m_20191_().m_82399_().m_82554_(center);
                if (distance <= radius) {
                    float amount = (float) (explosion.damage * bullet.getDamageMultiplier() * (1.0D - distance / radius));
                    entity.m_6469_(new DamageSource(EXPLOSION_DAMAGE, bullet.m_19749_(), bullet), amount);
                }
            }
        });
    }
}
