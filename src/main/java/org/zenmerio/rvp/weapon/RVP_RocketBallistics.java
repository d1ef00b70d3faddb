/*
 * Predicts impact points for a weapon station without spawning anything. The vehicle mod's rockets
 * get one straight block raycast along the aim. RVP rounds get a detached projectile built by
 * launch and moved tick by tick by step with the projectile's own motion routines, and each tick's
 * segment is raycast against blocks. The artillery variant tests only descending segments, against
 * a ground height from loaded terrain, then a caller's HeightLookup, then groundY. Every entry
 * point returns null when the station has no aim or nothing is hit within the tick budget.
 */
package org.zenmerio.rvp.weapon;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.rvp.entity.projectile.RVP_BaseBullet;
import org.zenmerio.rvp.entity.projectile.RVP_ProjectileMotion;
import org.zenmerio.rvp.weapon.core.RVP_ProjectileEntityFactory;
import org.zenmerio.rvp.weapon.data.RVP_EnumWeaponKind;
import org.zenmerio.rvp.weapon.data.RVP_WeaponData;
import org.zenmerio.vehicle.custom.weapon.data.VehicleRocketWeaponData;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.util.VectorUtil;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;
import org.zenmerio.vehicle.vehicle.pojo.AimContext;

/**
 * Where an unguided round fired now from a station would land, for the rocket CCIP and the
 * artillery map. RVP rounds are flown tick by tick as the projectile flies them (motor, drag,
 * gravity) from the station's muzzle along its aim, with the carrier's velocity when the weapon
 * inherits it.
 */
public final class RVP_RocketBallistics {
    /** The vehicle mod's rockets hold their line; they are cast this far along the aim. */
    static final double BASE_ROCKET_RANGE = 256.0D;
    /** Flight ticks of an artillery solution when the weapon gives no life. */
    static final int DEFAULT_ARTILLERY_TICKS = 400;

    /** The remembered ground height of a column; null where none is known. */
    @FunctionalInterface
    public interface HeightLookup {
        /**
         * Return null for an unknown column, so groundAt falls back to groundY.
         */
        @Nullable
        Integer heightAt(int x, int z);
    }

    private RVP_RocketBallistics() {
    }

    /** The weapon's data asks for the artillery map (misc_data.artillery_map). */
    public static boolean supportsArtilleryMap(@Nullable RVP_WeaponData data) {
        return data != null && data.getMiscData().isArtilleryMap();
    }

    /** The vehicle mod's rocket: the first block on the aim line within BASE_ROCKET_RANGE, else null. */
    @Nullable
    public static Vec3 computeWeaponImpact(Level level, WeaponUnit unit, Vec3 vehicleVelocity,
            VehicleRocketWeaponData data, AbstractVehicle vehicle) {
        AimContext aim = unit == null ? null : unit.aimContext();
        if (level == null || aim == null || aim.from == null || aim.direction == null) {
            return null;
        }
        // Aim from (0,70,0) along +x ends the ray at (256,70,0). Only block colliders count,
        // fluids are ignored, and the vehicle is the clip context's entity.
        Vec3 end = aim.from.m_82549_(direction(aim).m_82490_(BASE_ROCKET_RANGE));
        BlockHitResult hit = level.m_45547_(new ClipContext(aim.from, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, vehicle));
        return hit != null && hit.m_6662_() == HitResult.Type.BLOCK ? hit.m_82450_() : null;
    }

    /** An RVP round: where its flight first meets a block within maxTicks; null without a hit. */
    @Nullable
    public static Vec3 computeWeaponImpact(Level level, WeaponUnit unit, Vec3 vehicleVelocity,
            RVP_WeaponData data, AbstractVehicle vehicle, int maxTicks) {
        // A fresh body is made on every call and never added to the level.
        RVP_BaseBullet body = launch(level, unit, vehicleVelocity, data);
        if (body == null) {
            return null;
        }
        // Each tick's from-to segment is raycast, so a wall passed between two positions is still
        // found. A maxTicks of 0 or less returns null at once.
        for (int tick = 0; tick < maxTicks; tick++) {
            Vec3 from = body.m_20182_();
            Vec3 to = step(body);
            BlockHitResult hit = level.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, vehicle));
            if (hit != null && hit.m_6662_() == HitResult.Type.BLOCK) {
                return hit.m_82450_();
            }
        }
        return null;
    }

    /**
     * An RVP round over the artillery map: where its falling flight goes through the ground, the
     * ground being the loaded terrain, else the remembered height, else groundY. The flight lasts
     * the weapon's life (DEFAULT_ARTILLERY_TICKS without one); null when it never comes down.
     */
    @Nullable
    public static Vec3 computeArtilleryWeaponImpact(Level level, WeaponUnit unit, Vec3 vehicleVelocity,
            RVP_WeaponData data, AbstractVehicle vehicle, double groundY, HeightLookup heights) {
        RVP_BaseBullet body = launch(level, unit, vehicleVelocity, data);
        if (body == null) {
            return null;
        }
        // A life of 0 or less falls back to DEFAULT_ARTILLERY_TICKS; a life of 200 gives a
        // 200-tick flight.
        int ticks = data.getLife() > 0 ? data.getLife() : DEFAULT_ARTILLERY_TICKS;
        for (int tick = 0; tick < ticks; tick++) {
            Vec3 from = body.m_20182_();
            Vec3 to = step(body);
            // Rising or level segments are skipped, so a muzzle below the ground height does not
            // count as an impact on the way up.
            if (to.f_82480_ >= from.f_82480_) {
                continue;
            }
            // Ground is looked up only at the segment's end column.
            double ground = groundAt(level, to, groundY, heights);
            if (to.f_82480_ <= ground) {
                // The crossing is put where the segment reaches that ground height.
                double part = from.f_82480_ <= ground ? 0.0D : (from.f_82480_ - ground) / (from.f_82480_ - to.f_82480_);
                return from.m_165921_(to, part);
            }
        }
        return null;
    }

    private static double groundAt(Level level, Vec3 at, double groundY, @Nullable HeightLookup heights) {
        int x = Mth.m_14107_(at.f_82479_);
        int z = Mth.m_14107_(at.f_82481_);
        // A loaded column uses the live heightmap. Otherwise the lookup is tried, and a null
        // lookup or a null answer gives groundY.
        if (level.m_46805_(new BlockPos(x, 0, z))) {
            return level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z);
        }
        Integer remembered = heights == null ? null : heights.heightAt(x, z);
        return remembered != null ? remembered : groundY;
    }

    /** A projectile body leaving the station's muzzle along its aim, not added to the level. */
    @Nullable
    private static RVP_BaseBullet launch(Level level, WeaponUnit unit, Vec3 vehicleVelocity, RVP_WeaponData data) {
        AimContext aim = unit == null ? null : unit.aimContext();
        if (level == null || data == null || aim == null || aim.from == null || aim.direction == null) {
            return null;
        }
        RVP_EnumWeaponKind kind = data.getWeaponKind();
        // No shooter is passed; a null body from the factory ends the prediction.
        RVP_BaseBullet body = RVP_ProjectileEntityFactory.create(kind, null, level, data);
        if (body == null) {
            return null;
        }
        Vec3 direction = direction(aim);
        RVP_BaseBullet.AimRot rot = RVP_BaseBullet.AimRot.of(direction);
        // The carrier velocity counts only when the weapon inherits it and one was given;
        // otherwise it is zero.
        Vec3 carrier = data.isInheritVehicleVelocity() && vehicleVelocity != null ? vehicleVelocity : Vec3.f_82478_;
        // Muzzle speed scales the unit aim direction, so 4 per tick along +x starts at (4,0,0)
        // before the carrier is added.
        body.initFromWeapon(data, kind, null, null, aim.from, rot, direction.m_82490_(data.resolveMuzzleSpeed(kind)));
        // The carrier velocity is recorded on the body and also added to its motion.
        body.captureLaunchVehicleVelocity(carrier);
        body.m_20256_(body.m_20184_().m_82549_(carrier));
        body.finalizeSpawnOrientation(rot);
        return body;
    }

    /** One flight tick as the round's own tick moves it; returns the new position. */
    private static Vec3 step(RVP_BaseBullet body) {
        body.updateCount++;
        RVP_ProjectileMotion.finishAttackAngleGuidance(body);
        Vec3 velocity = RVP_ProjectileMotion.integrate(body, body.m_20184_());
        body.m_20256_(velocity);
        Vec3 next = body.m_20182_().m_82549_(velocity);
        body.m_146884_(next);
        // Facing changes only above the 1e-8 squared-speed threshold and while
        // isPreIgnitionAttitudeLocked does not hold, so the body keeps its launch attitude before
        // ignition.
        if (velocity.m_82556_() > 1.0E-8D && !RVP_ProjectileMotion.isPreIgnitionAttitudeLocked(body)) {
            Vec2 rot = VectorUtil.vecToRot(velocity);
            body.m_146922_(Mth.m_14177_(rot.f_82471_));
            body.m_146926_(Mth.m_14036_(rot.f_82470_, -89.9F, 89.9F));
        }
        return next;
    }

    private static Vec3 direction(AimContext aim) {
        // The aim's x and y rotation components give the direction, normalized so muzzle speed and
        // BASE_ROCKET_RANGE scale a unit vector.
        return VectorUtil.rotToVec(aim.direction.f_82470_, aim.direction.f_82471_).m_82541_();
    }
}
