/*
 * Handles how a round ends. checkImpact runs once per movement step: it clips the step against
 * blocks, sweeps for entities up to any block hit, and otherwise tests the proximity fuse, firing
 * the matching submunition trigger and impact effects before calling detonate. detonate moves the
 * round to the hit point, applies direct and vehicle bone damage, runs the blast, and discards the
 * round; fuse and expire are the timed paths into the same code. explode and indicate share the
 * bone bookkeeping and the hit packet sent to a player shooter.
 */
package org.zenmerio.rvp.entity.projectile;

import java.util.Map;
import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.rvp.debug.RVP_ExplosionDebug;
import org.zenmerio.rvp.network.RVP_Network;
import org.zenmerio.rvp.network.S2CRvpHitIndicator;
import org.zenmerio.rvp.replay.RVP_HitReplayRecorder;
import org.zenmerio.rvp.util.RVP_NamedVehicleObbs;
import org.zenmerio.rvp.weapon.data.RVP_Explosion;
import org.zenmerio.rvp.weapon.data.RVP_EnumSubmunitionTrigger;
import org.zenmerio.rvp.weapon.data.RVP_WeaponData;
import org.zenmerio.rvp.weapon.damage.RVP_VehicleHitboxFactorManager;
import org.zenmerio.rvp.weapon.effects.RVP_ExplosionDamageFactor;
import org.zenmerio.rvp.weapon.effects.RVP_ExplosionWallOcclusion;
import org.zenmerio.rvp.weapon.impact.RVP_VehicleImpactSparks;
import org.zenmerio.rvp.weapon.sound.RVP_SmallCaliberSoundService;
import org.zenmerio.rvp.weapon.submunition.RVP_SubmunitionSpawner;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;

/**
 * What a round does when its path this tick meets a block or an entity, when its proximity fuse
 * sees its target, and when its life or fuse runs out: a direct hit deals the collision damage,
 * an explosive round blasts everything in its radius, and the round is gone. A struck vehicle's
 * bone takes the damage too, hits send their sparks and small-calibre impact sounds, and a player
 * shooter is shown the hit.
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
        Vec3 blockNormal = null;
        // The comparison is strict: with a safe tick of 2, blocks are first checked on flight tick
        // 3. Without data, blocks are checked from the first tick.
        if (data == null || bullet.getFlightTickCount() > data.getProjectileData().getBlockCollisionSafeTick()) {
            BlockHitResult block = bullet.m_9236_().m_45547_(
                    new ClipContext(before, after, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, bullet));
            if (block.m_6662_() == HitResult.Type.BLOCK) {
                blockHit = block.m_82450_();
                blockNormal = Vec3.m_82528_(block.m_82434_().m_122436_());
                // Because the path is shortened to the block hit, entities behind the block cannot
                // be hit this step.
                end = blockHit;
            }
        }
        Entity hitEntity = null;
        Vec3 entityPoint = null;
        double best = Double.MAX_VALUE;
        // The sweep box is the path's bounds grown by 1 on every side, only a coarse filter; the
        // real test is the clip against each candidate's box grown by 0.3.
        AABB sweep = new AABB(before, end).m_82400_(1.0D);
        for (Entity candidate : bullet.m_9236_().m_6249_(bullet, sweep, e -> canHit(bullet, e))) {
            Optional<Vec3> clip = candidate.m_20191_().m_82400_(0.3D).m_82371_(before, end);
            // The candidate whose clip point lies nearest the start wins, so of two entities on
            // the path, the first one reached takes the hit.
            if (clip.isPresent() && clip.get().m_82557_(before) < best) {
                best = clip.get().m_82557_(before);
                hitEntity = candidate;
                entityPoint = clip.get();
            }
        }
        // An entity hit takes precedence over the block hit, which takes precedence over the
        // proximity fuse. Only one path runs per call, and each returns true after detonating.
        if (hitEntity != null) {
            RVP_SubmunitionSpawner.trigger(bullet, RVP_EnumSubmunitionTrigger.ON_ENTITY_HIT, entityPoint);
            RVP_VehicleImpactSparks.publish(bullet.m_9236_(), hitEntity, data, entityPoint,
                    faceNormal(hitEntity.m_20191_().m_82400_(0.3D), entityPoint), after.m_82546_(before));
            // The entity path passes before and end, so the vehicle bone raycast follows this
            // step's actual path; proximity is false.
            detonate(bullet, before, end, entityPoint, hitEntity, false);
            return true;
        }
        if (blockHit != null) {
            RVP_SubmunitionSpawner.trigger(bullet, RVP_EnumSubmunitionTrigger.ON_BLOCK_HIT, blockHit);
            RVP_SmallCaliberSoundService.publishBlockImpact(bullet, blockHit);
            RVP_VehicleImpactSparks.publishBlock(bullet.m_9236_(), data, blockHit, blockNormal, after.m_82546_(before));
            // The block path uses the short detonate, whose bone raycast starts at the round's
            // current position. No entity is passed, so only the blast does damage.
            detonate(bullet, blockHit, null);
            return true;
        }
        Vec3 proximity = proximityPoint(bullet, before, after);
        if (proximity != null) {
            RVP_SubmunitionSpawner.trigger(bullet, RVP_EnumSubmunitionTrigger.ON_FUSE, proximity);
            // Proximity detonation uses the full step to after and sets the proximity flag, which
            // only the explosion debug output reads.
            detonate(bullet, before, after, proximity, null, true);
            return true;
        }
        return false;
    }

    /**
     * Anything alive but the round itself, other rounds, its shooter, the shooter's vehicle and
     * whoever rides it.
     */
    static boolean canHit(RVP_BaseBullet bullet, Entity entity) {
        // Another round is hittable only when it is this round's target entity, so rounds never
        // collide with each other otherwise.
        if (entity == bullet || !entity.m_6084_() || entity.m_5833_()
                || entity instanceof RVP_BaseBullet && entity != bullet.getTargetEntity()) {
            return false;
        }
        Entity owner = bullet.m_19749_();
        AbstractVehicle shooter = bullet.getShooterVehicle();
        // Anything that shares the owner's m_20201_() is excluded, as well as the owner itself.
        if (owner != null && (entity == owner || entity.m_20201_() == owner.m_20201_())) {
            return false;
        }
        // With no shooter vehicle, everything that passed the checks above is hittable.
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
        // No fuse distance, no target or a dead target all disable the fuse.
        if (data == null || data.getProximityFuseDist() <= 0.0F || target == null || !target.m_6084_()) {
            return null;
        }
        Vec3 center = target.m_20191_().m_82399_();
        Vec3 step = after.m_82546_(before);
        // t is the clamped projection of the target centre onto the step, and a near-zero step
        // uses t = 0, the start point. Example: before (0,0,0), after (10,0,0) and centre (4,3,0)
        // give t = 0.4, closest (4,0,0) and distance 3, which fires a 4-block fuse but not a
        // 2-block one.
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
        // The current position serves as the path start, so the bone raycast runs from there to
        // the point.
        detonate(bullet, bullet.m_20182_(), point, point, hit, false);
    }

    /**
     * As above, for a round whose path this tick ran from before to end: a vehicle hit directly
     * takes the damage on the first named box along that path too; proximity tells that the
     * proximity fuse fired.
     */
    static void detonate(RVP_BaseBullet bullet, Vec3 before, Vec3 end, Vec3 point, @Nullable Entity hit, boolean proximity) {
        RVP_WeaponData data = bullet.getRvpData();
        // The round is moved to the point first, so the blast and hit effects read its final
        // position.
        bullet.m_146884_(point);
        if (data != null) {
            // Direct damage needs a hit entity and a positive value in the collision data;
            // proximity and block detonations skip it.
            if (hit != null && data.getCollisionData().getDirectDamage() > 0.0F) {
                // Example: direct damage 40 with multiplier 1.5 deals 60.
                float damage = data.getCollisionData().getDirectDamage() * bullet.getDamageMultiplier();
                hit.m_6469_(new DamageSource(DIRECT_DAMAGE, bullet.m_19749_(), bullet), damage);
                // The bone stays empty when no named box is crossed or the hit is not a vehicle;
                // it is still sent with the indicator.
                String bone = "";
                if (hit instanceof AbstractVehicle vehicle) {
                    RVP_NamedVehicleObbs.Hit box = RVP_NamedVehicleObbs.raycast(RVP_NamedVehicleObbs.collect(vehicle), before, end);
                    if (box != null) {
                        bone = box.box().key().bone();
                        RVP_VehicleHitboxFactorManager.INSTANCE.recordBoneDamage(vehicle, bone, damage);
                    }
                }
                indicate(bullet, hit, damage, point, bone);
            }
            RVP_Explosion explosion = data.getExplosionData();
            // Runs after direct damage, so an entity hit directly can also take blast damage.
            if (explosion != null && explosion.explode && !bullet.isExplosionSuppressed()) {
                explode(bullet, point, explosion, proximity);
            }
        }
        // The round is discarded whether or not weapon data existed, so a round without data just
        // vanishes.
        bullet.m_146870_();
    }

    /**
     * The delay fuse fired: fuse releases, then the round detonates where it is.
     */
    public static void fuse(RVP_BaseBullet bullet) {
        // ON_FUSE submunitions are released at the round's current position before the detonation.
        RVP_SubmunitionSpawner.trigger(bullet, RVP_EnumSubmunitionTrigger.ON_FUSE, bullet.m_20182_());
        detonate(bullet, bullet.m_20182_(), null);
    }

    /**
     * Life or self-destruct distance ran out: a round whose fuse detonates on life end, or whose
     * self-destruct explodes, blasts where it is; any other round just goes.
     */
    public static void expire(RVP_BaseBullet bullet) {
        RVP_WeaponData data = bullet.getRvpData();
        // && binds tighter than ||: a life-end fuse alone is enough, while self-destruct needs
        // both a positive distance and the explode flag.
        boolean blast = data != null && (data.getFuseData().isDetonateOnLifeEnd()
                || data.getProjectileData().resolveSelfDestructDistance(bullet.getWeaponKind()) > 0.0D
                && data.getProjectileData().isSelfDestructExplode());
        if (blast) {
            // Going through fuse also releases ON_FUSE submunitions.
            fuse(bullet);
        } else {
            bullet.m_146870_();
        }
    }

    /**
     * Damage falls linearly from full at the centre to 0 at the radius, measured to each
     * entity's box centre, and is scaled behind walls; the weapon's explosion damage factor applies
     * while it runs. On a vehicle the bone nearest the centre takes the damage too.
     */
    static void explode(RVP_BaseBullet bullet, Vec3 center, RVP_Explosion explosion, boolean proximity) {
        float radius = explosion.radius;
        // Written as !(x > 0) so that a NaN radius or damage also returns.
        if (!(radius > 0.0F) || !(explosion.damage > 0.0F)) {
            return;
        }
        AABB area = new AABB(center, center).m_82400_(radius);
        // Wall factors are taken once before any damage, keyed by entity id; entities without an
        // entry take the full 1.0.
        Map<Integer, Float> walls = RVP_ExplosionWallOcclusion.snapshot(bullet.m_9236_(), center, radius, bullet.m_20184_());
        float full = explosion.damage * bullet.getDamageMultiplier();
        RVP_ExplosionDamageFactor.run(explosion.getExplosionDamageFactor(), () -> {
            // The query box is a cube, so entities in its corners lie beyond the radius and are
            // skipped by the distance check below.
            for (Entity entity : bullet.m_9236_().m_6249_(bullet, area, e -> e.m_6084_() && !(e instanceof RVP_BaseBullet))) {
                double distance = entity.m_20191_().m_82399_().m_82554_(center);
                if (distance <= radius) {
                    // Example: damage 100, multiplier 1, radius 10, entity centre 4 away and wall
                    // factor 0.5 give 100 × 0.6 × 0.5 = 30.
                    float amount = (float) (full * (1.0D - distance / radius)) * walls.getOrDefault(entity.m_19879_(), 1.0F);
                    // Health is read before the damage call so the debug indicator can show the
                    // change.
                    float healthBefore = entity instanceof AbstractVehicle vehicle ? vehicle.getHealth() : 0.0F;
                    entity.m_6469_(new DamageSource(EXPLOSION_DAMAGE, bullet.m_19749_(), bullet), amount);
                    if (proximity && entity == bullet.getTargetEntity()) {
                        RVP_ExplosionDebug.proximityAttenuation(entity.m_19879_(), full, amount, amount / full);
                    }
                    if (entity instanceof AbstractVehicle vehicle) {
                        // Unlike a direct hit, the blast picks the named box nearest the blast
                        // centre instead of raycasting.
                        RVP_NamedVehicleObbs.Box box = RVP_NamedVehicleObbs.nearest(RVP_NamedVehicleObbs.collect(vehicle), center);
                        String bone = box == null ? "" : box.key().bone();
                        if (box != null) {
                            RVP_VehicleHitboxFactorManager.INSTANCE.recordBoneDamage(vehicle, bone, amount);
                        }
                        if (bullet.m_19749_() instanceof ServerPlayer) {
                            RVP_ExplosionDebug.blastHitIndicator(vehicle.m_19879_(), healthBefore, vehicle.getHealth(), amount, vehicle.isDestroyed());
                        }
                        indicate(bullet, vehicle, amount, center, bone);
                    }
                }
            }
        });
    }

    /**
     * Tells a player shooter of the hit (RVP_HitIndicatorOverlay shows it), with the replay clip of
     * a struck vehicle.
     */
    private static void indicate(RVP_BaseBullet bullet, Entity hit, float damage, Vec3 point, String bone) {
        if (bullet.m_19749_() instanceof ServerPlayer shooter) {
            // Destroyed means the vehicle's own destroyed flag, or for any other entity that
            // m_6084_() is false after the damage.
            boolean destroyed = hit instanceof AbstractVehicle vehicle ? vehicle.isDestroyed() : !hit.m_6084_();
            RVP_Network.CHANNEL.send(PacketDistributor.PLAYER.with(() -> shooter), RVP_HitReplayRecorder.attach(
                    S2CRvpHitIndicator.of(hit.m_19879_(), damage, destroyed, point, bullet.m_20184_(), bone), shooter, hit, bullet));
        }
    }

    /** The outward normal of the box face nearest the point. */
    private static Vec3 faceNormal(AABB box, Vec3 point) {
        Vec3 center = box.m_82399_();
        // Each axis offset is divided by the box value for that axis, and the largest wins, with
        // ties going to x, then y. Example: a 2×2×4 box at the origin and the point (1, 0.2, 1.5)
        // give 0.5, 0.1 and 0.375, so the normal is (1, 0, 0).
        double x = (point.f_82479_ - center.f_82479_) / box.m_82362_();
        double y = (point.f_82480_ - center.f_82480_) / box.m_82376_();
        double z = (point.f_82481_ - center.f_82481_) / box.m_82385_();
        return Math.abs(x) >= Math.abs(y) && Math.abs(x) >= Math.abs(z) ? new Vec3(Math.signum(x), 0.0D, 0.0D)
                : Math.abs(y) >= Math.abs(z) ? new Vec3(0.0D, Math.signum(y), 0.0D) : new Vec3(0.0D, 0.0D, Math.signum(z));
    }
}
