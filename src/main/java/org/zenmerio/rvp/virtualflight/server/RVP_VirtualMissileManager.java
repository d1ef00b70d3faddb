/*
 * At the end of each server tick, for every level, advances the missiles already virtual and then
 * captures missiles about to leave the ticking area. A freshly captured missile is therefore not
 * moved twice in one tick. Capture (virtualize) and restore both go through rebuild, which makes a
 * detached RVP_MissileEntity from saved entity data and kinematics. The shared record is the state
 * in RVP_VirtualMissileSavedData plus its transient trajectoryEntity. Every hand-over moves
 * references through RVP_VirtualMissileTargets and asks RVP_VirtualMissileVisualSync for a client
 * update.
 */
package org.zenmerio.rvp.virtualflight.server;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.rvp.entity.projectile.RVP_MissileEntity;
import org.zenmerio.rvp.entity.projectile.RVP_ProjectileMotion;
import org.zenmerio.rvp.guidance.trajectorymath.util.RVP_AeroSteeringLimits;
import org.zenmerio.rvp.virtualflight.common.RVP_VirtualFlightPhase;
import org.zenmerio.rvp.weapon.data.RVP_WeaponData;
import org.zenmerio.vehicle.util.VectorUtil;

/**
 * Flies missiles on the server beyond the loaded chunks. A missile about to leave the
 * entity-ticking area is taken out of its level and flown here each tick (motor, drag, gravity
 * and steering at its target, with its own flight model), without loading any chunk. It becomes a
 * real entity again, with the same UUID and entity id, once it is back over ticking chunks or
 * about to hit known terrain; it ends when its life runs out or it reaches the generated ground.
 */
@Mod.EventBusSubscriber(modid = "ywzj_rvp", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RVP_VirtualMissileManager {
    private RVP_VirtualMissileManager() {
    }

    /** The live virtual missiles of the level's dimension, as radar targets. */
    public static List<RVP_MissileEntity> targets(ServerLevel level) {
        // The dimension is checked because the saved data holds every dimension's missiles.
        // Invalidated or dead entities, and states awaiting restore, are left out.
        List<RVP_MissileEntity> result = new ArrayList<>();
        for (RVP_VirtualMissileState state : RVP_VirtualMissileSavedData.get(level).states()) {
            if (state.dimension.equals(level.m_46472_().m_135782_()) && state.phase == RVP_VirtualFlightPhase.VIRTUAL_CRUISE
                    && !state.trajectoryEntityInvalidated && state.trajectoryEntity != null && state.trajectoryEntity.m_6084_()) {
                result.add(state.trajectoryEntity);
            }
        }
        return result;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        for (ServerLevel level : event.getServer().m_129785_()) {
            // Captured missiles already moved this tick as entities, so they fly on from the next.
            advance(level);
            captureLeaving(level);
        }
    }

    /** Missiles in the ticking area whose next step leaves it. */
    private static void captureLeaving(ServerLevel level) {
        // Missiles are collected first and virtualized afterwards, because virtualize takes
        // entities out of the level whose entity list is being walked.
        List<RVP_MissileEntity> leaving = new ArrayList<>();
        for (Entity entity : level.m_142646_().m_142273_()) {
            // A missile qualifies when all of these hold: it is alive; it is not already virtual
            // or a remote visual clone; it has weapon data; it is inside the ticking area now; and
            // it is outside it at position plus one tick of velocity. For example, at x 100.5
            // moving 3 per tick toward an unticked chunk starting at x 103, it is caught this
            // tick.
            if (entity instanceof RVP_MissileEntity missile && missile.m_6084_() && !missile.isVirtualMidcourseTarget()
                    && !missile.isRemoteVisualClone() && missile.getRvpData() != null
                    && level.m_143340_(missile.m_20183_())
                    && !level.m_143340_(BlockPos.m_274446_(missile.m_20182_().m_82549_(missile.m_20184_())))) {
                leaving.add(missile);
            }
        }
        for (RVP_MissileEntity missile : leaving) {
            virtualize(level, missile);
        }
    }

    /** Takes the missile out of the level and carries its flight on as a virtual state. */
    static void virtualize(ServerLevel level, RVP_MissileEntity missile) {
        // The missile's own UUID becomes the flight key, so the virtual state and the later
        // restored entity keep the same identity.
        RVP_VirtualMissileState state = new RVP_VirtualMissileState(missile.m_20148_(),
                level.m_46472_().m_135782_(), ForgeRegistries.ENTITY_TYPES.getKey(missile.m_6095_()));
        state.ownerUuid = missile.m_19749_() == null ? null : missile.m_19749_().m_20148_();
        state.shooterVehicleUuid = missile.getShooterVehicle() == null ? null : missile.getShooterVehicle().m_20148_();
        // Entity data and kinematics must be captured before the missile is removed, because
        // rebuild reads them back from the state.
        state.entityData = missile.m_20240_(new CompoundTag());
        state.kinematics = captureKinematics(missile);
        state.coldLaunchTimeTick = missile.getColdLaunchTimeTick();
        RVP_MissileEntity virtual = rebuild(level, state);
        // If no entity can be rebuilt, the real missile stays in the level and nothing is saved.
        if (virtual == null) return;
        // The numeric entity id and the owner are copied onto the rebuilt entity, since entity
        // data alone does not carry them here.
        virtual.m_20234_(missile.m_19879_());
        virtual.m_5602_(missile.m_19749_());
        virtual.setTargetEntity(missile.getTargetEntity());
        state.trajectoryEntity = virtual;
        RVP_VirtualMissileSavedData.get(level).put(state);
        // Radars, weapons and rounds holding the real missile now hold the virtual one.
        RVP_VirtualMissileTargets.replaceReferences(level, missile, virtual);
        // The real missile is taken out only after every holder has been moved to the virtual one.
        missile.m_146870_();
        RVP_VirtualMissileVisualSync.requestSync(level);
        debug("captured {} at {}", state.flightUuid, virtual.m_20182_());
    }

    private static void advance(ServerLevel level) {
        RVP_VirtualMissileSavedData saved = RVP_VirtualMissileSavedData.get(level);
        // states() is a copy, so end and restore may remove states while this loop runs.
        for (RVP_VirtualMissileState state : saved.states()) {
            if (!state.dimension.equals(level.m_46472_().m_135782_()) || state.phase != RVP_VirtualFlightPhase.VIRTUAL_CRUISE) continue;
            // trajectoryEntity is not saved and is null after a load. A failed rebuild marks the
            // state invalid, so it is ended below instead of being retried every tick.
            if (state.trajectoryEntity == null && !state.trajectoryEntityInvalidated) {
                // After a restart: the entity is built again from the saved record.
                state.trajectoryEntity = rebuild(level, state);
                state.trajectoryEntityInvalidated = state.trajectoryEntity == null;
            }
            if (state.trajectoryEntityInvalidated) {
                end(level, saved, state, "unbuildable");
                continue;
            }
            // Data is marked for saving every tick while any state exists, so each save
            // re-captures the moving entities through state.save().
            step(level, saved, state);
        }
        // The saved copy follows the flight.
        if (!saved.states().isEmpty()) saved.m_77762_();
    }

    /**
     * Runs one entity tick by hand: guidance preparation, counters, steering toward aimPoint
     * within the aero limits, then motor, drag and gravity through integrate, then position and
     * facing. The exit checks run in a fixed order (life, generated ground, then obstacle or
     * ticking area), and only the first that holds acts.
     */
    private static void step(ServerLevel level, RVP_VirtualMissileSavedData saved, RVP_VirtualMissileState state) {
        RVP_MissileEntity missile = state.trajectoryEntity;
        Vec3 before = missile.m_20182_();
        missile.prepareKinematicGuidanceTick();
        missile.updateCount++;
        // life drops by one per step and ends the flight once below zero. A missile entering with
        // life 1 survives this step at 0 and ends on the next.
        missile.life--;
        Vec3 velocity = missile.m_20184_();
        Vec3 aim = aimPoint(missile);
        RVP_WeaponData data = missile.getRvpData();
        // Steering needs an aim point, a guided missile and weapon data. The turning limits come
        // from the turning factor at the current flight tick; without them, velocity only goes
        // through integrate.
        if (aim != null && missile.isGuided() && data != null) {
            RVP_AeroSteeringLimits limits = RVP_ProjectileMotion.resolveLimits(missile,
                    data.getProjectileData().resolveTurningFactor(missile.getFlightTickCount()));
            // The steering line runs from the position before this move to the aim point.
            if (limits != null) velocity = RVP_ProjectileMotion.applyAttackAngleSteering(missile, velocity, aim.m_82546_(before), limits);
        }
        velocity = RVP_ProjectileMotion.integrate(missile, velocity);
        Vec3 after = before.m_82549_(velocity);
        missile.m_20256_(velocity);
        missile.m_146884_(after);
        // Facing is updated only when the squared speed is above 1e-8, so a nearly stopped missile
        // keeps its last facing. Pitch is clamped to -89.9..89.9.
        if (velocity.m_82556_() > 1.0E-8D) {
            Vec2 rot = VectorUtil.vecToRot(velocity);
            missile.m_146922_(Mth.m_14177_(rot.f_82471_));
            missile.m_146926_(Mth.m_14036_(rot.f_82470_, -89.9F, 89.9F));
        }
        if (missile.life < 0) {
            end(level, saved, state, "life");
        } else if (after.f_82480_ < generatedGround(level, after)) {
            end(level, saved, state, "ground");
        } else if (RVP_VirtualMissileWorldAccess.hasKnownObstacle(level, missile, before, after)
                || level.m_143340_(BlockPos.m_274446_(after))) {
            // Over ticking chunks again, or known terrain ahead: the real entity takes it on.
            restore(level, saved, state);
        }
    }

    /** The target entity while it lives, else the guidance point, else the last one steered at. */
    @Nullable
    private static Vec3 aimPoint(RVP_MissileEntity missile) {
        Entity target = missile.getTargetEntity();
        if (target != null && target.m_6084_()) return target.m_20191_().m_82399_();
        return missile.getTargetPos() != null ? missile.getTargetPos() : missile.getLastGuidancePos();
    }

    private static double generatedGround(ServerLevel level, Vec3 position) {
        return level.m_7726_().m_8481_().m_223221_(Mth.m_14107_(position.f_82479_), Mth.m_14107_(position.f_82481_),
                Heightmap.Types.MOTION_BLOCKING, level, level.m_7726_().m_214994_());
    }

    /** Puts the missile back into its level as a real entity with its UUID and entity id. */
    static void restore(ServerLevel level, RVP_VirtualMissileSavedData saved, RVP_VirtualMissileState state) {
        RVP_MissileEntity virtual = state.trajectoryEntity;
        // The phase is RESTORE_REQUESTED only while this attempt runs. On failure it returns to
        // VIRTUAL_CRUISE, and on success the state is removed.
        state.phase = RVP_VirtualFlightPhase.RESTORE_REQUESTED;
        // Fresh entity data and kinematics are captured from the virtual entity, so the real one
        // resumes from this tick's position and speed.
        state.entityData = virtual.m_20240_(new CompoundTag());
        state.kinematics = captureKinematics(virtual);
        state.coldLaunchTimeTick = virtual.getColdLaunchTimeTick();
        RVP_MissileEntity real = rebuild(level, state);
        if (real != null) {
            real.m_20234_(virtual.m_19879_());
            real.m_5602_(virtual.m_19749_());
            real.setTargetEntity(virtual.getTargetEntity());
            // rebuild marks every entity as a virtual midcourse target. The real one is cleared of
            // that mark so captureLeaving can take it again later.
            real.setVirtualMidcourseTarget(false);
        }
        if (real == null || !level.m_7967_(real)) {
            // Not possible now: it flies on virtually and tries again.
            state.phase = RVP_VirtualFlightPhase.VIRTUAL_CRUISE;
            return;
        }
        // The state is removed from the saved data only after the level took the entity, so a
        // failed add leaves the flight intact.
        saved.remove(state.flightUuid);
        RVP_VirtualMissileTargets.replaceReferences(level, virtual, real);
        RVP_VirtualMissileVisualSync.requestSync(level);
        debug("restored {} at {}", state.flightUuid, real.m_20182_());
    }

    private static void end(ServerLevel level, RVP_VirtualMissileSavedData saved, RVP_VirtualMissileState state, String reason) {
        // Holders are pointed at null so they drop the missile; no entity is put back into the
        // level.
        saved.remove(state.flightUuid);
        if (state.trajectoryEntity != null) {
            RVP_VirtualMissileTargets.replaceReferences(level, state.trajectoryEntity, null);
        }
        RVP_VirtualMissileVisualSync.requestSync(level);
        debug("ended {} ({})", state.flightUuid, reason);
    }

    /** A missile entity (in no level's list) from the state's saved data and kinematics. */
    @Nullable
    private static RVP_MissileEntity rebuild(ServerLevel level, RVP_VirtualMissileState state) {
        // Returns null when the type is not registered, does not create an RVP_MissileEntity, or
        // the loaded data carries no weapon data. Callers treat null as unbuildable.
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(state.entityType);
        if (type == null || !(type.m_20615_(level) instanceof RVP_MissileEntity missile)) return null;
        missile.m_20258_(state.entityData);
        if (missile.getRvpData() == null) return null;
        RVP_VirtualMissileKinematics kinematics = state.kinematics;
        // Kinematics are optional. A state without valid ones rebuilds with only what the entity
        // data restores.
        if (kinematics != null && kinematics.isValid()) {
            missile.updateCount = kinematics.updateCount();
            missile.captureLaunchVehicleVelocity(kinematics.launchVehicleVelocity());
            missile.setColdLaunch(state.coldLaunchTimeTick, kinematics.coldLaunchVelocity());
            // The preset profile is set up again only if it had been set up before capture.
            if (kinematics.presetInitialized()) {
                missile.initializePresetProfile(kinematics.presetLaunchPosition(), kinematics.presetAscentPosition(),
                        kinematics.presetOverheadPosition());
            }
        }
        missile.setVirtualMidcourseTarget(true);
        return missile;
    }

    /** The motion memory a missile's entity data does not hold. */
    static RVP_VirtualMissileKinematics captureKinematics(RVP_MissileEntity missile) {
        // The values follow the record's constructor order. The literal true, false and
        // Vec3.f_82478_ are the same for every capture.
        return new RVP_VirtualMissileKinematics(
                missile.getCurrentFlightSpeed(),
                missile.updateCount,
                missile.m_20184_().f_82480_,
                true,
                missile.getPresetLaunchPosition(),
                missile.getPresetAscentPosition(),
                missile.getPresetOverheadPosition(),
                missile.hasPresetProfileInitialized(),
                false,
                Vec3.f_82478_,
                missile.getLaunchVehicleVelocity(),
                missile.getColdLaunchVelocity());
    }

    private static void debug(String message, Object... args) {
        // Logs only while RVP_VirtualMissileDebug is on. The {} placeholders take args in order.
        if (RVP_VirtualMissileDebug.isEnabled()) LogUtils.getLogger().info("[RVP][Virtual] " + message, args);
    }
}
