/*
 * Decides whether a HITL_TV missile may keep steering toward an aim point, and records the reason
 * on the missile when it may not. Checks run in a fixed order: finite aim point, countermeasure
 * interception, countermeasure denial, track envelope, then target speed limit. The first failing
 * check returns false after freezing or marking the missile, so later checks are not reached. True
 * comes only when all checks pass.
 */
package org.zenmerio.rvp.guidance;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.rvp.config.RVP_Config;
import org.zenmerio.rvp.countermeasure.RVP_CountermeasureState;
import org.zenmerio.rvp.entity.projectile.RVP_MissileEntity;
import org.zenmerio.rvp.hitl.RVP_HitlLockSnapshot;

public final class RVP_HitlTvTargeting {
    private RVP_HitlTvTargeting() {
    }

    public static boolean validate(
            RVP_MissileEntity missile,
            @Nullable Entity target,
            Vec3 aimPoint,
            RVP_GuidanceActiveConfig activeConfig) {
        // Non-finite coordinates are rejected before the aim point reaches the countermeasure
        // query.
        if (aimPoint == null || !Double.isFinite(aimPoint.f_82479_) || !Double.isFinite(aimPoint.f_82480_) || !Double.isFinite(aimPoint.f_82481_)) {
            return false;
        }
        RVP_CountermeasureState.Result cm = RVP_CountermeasureState.queryPoint(
                missile, aimPoint, RVP_EnumGuidanceType.HITL_TV, activeConfig);
        if (cm.intercepted()) {
            // On interception the lock is cleared with status NONE and m_146870_ is called on the
            // missile.
            missile.rvp$freezeHitlTarget(null, RVP_HitlLockSnapshot.Status.NONE);
            missile.m_146870_();
            return false;
        }
        if (cm.isDenied()) {
            Entity smoke = RVP_CountermeasureState.findSightObstruction(missile, missile.m_20182_(), aimPoint);
            // If denied but no obstructing entity is found, the freeze point is the missile's
            // current target position and the status is OCCLUDED rather than SMOKE.
            Vec3 freeze = smoke != null ? smokePoint(smoke) : missile.getTargetPos();
            missile.rvp$freezeHitlTarget(freeze,
                    smoke != null ? RVP_HitlLockSnapshot.Status.SMOKE : RVP_HitlLockSnapshot.Status.OCCLUDED);
            missile.markJamGracePeriod();
            return false;
        }
        // The envelope check runs only when a target entity exists, so a bare aim point skips it.
        if (target != null
                && !RVP_GuidanceRuntimeGeometry.passesTrackEnvelope(missile, aimPoint, activeConfig)) {
            missile.rvp$freezeHitlTarget(missile.getTargetPos(), RVP_HitlLockSnapshot.Status.OCCLUDED);
            return false;
        }
        float limitKph = RVP_Config.getHitlTvBreakLockTargetSpeedKph();
        // The target's m_20184_ length times 72 is compared with the limit; for example a length
        // of 0.5 gives 36, which breaks a limit of 30. A limit of zero or less turns the check
        // off.
        if (target != null && limitKph > 0.0f && target.m_20184_().m_82553_() * 72.0 > limitKph) {
            missile.rvp$markHitlSpeedBreak(aimPoint);
            if (missile.m_19749_() instanceof ServerPlayer player) {
                player.m_5661_(Component.m_237115_("ui.hitl_target_speed_break"), true);
            }
            return false;
        }
        return true;
    }

    private static Vec3 smokePoint(Entity smoke) {
        AABB box = smoke.m_20191_();
        // The radius is 0.45 of the box's smallest edge, capped at 5; edges of 4, 6 and 8 give
        // 1.8.
        double radius = Math.min(5.0,
                Math.min(box.m_82362_(), Math.min(box.m_82376_(), box.m_82385_())) * 0.45);
        RandomSource random = RandomSource.m_216327_();
        double azimuth = random.m_188500_() * Math.PI * 2.0;
        // A uniform vertical component with a cube-root radius spreads points evenly through the
        // ball's volume instead of clustering them near the center.
        double cosElevation = random.m_188500_() * 2.0 - 1.0;
        double sineElevation = Math.sqrt(1.0 - cosElevation * cosElevation);
        double distance = radius * Math.cbrt(random.m_188500_());
        return box.m_82399_().m_82520_(Math.cos(azimuth) * sineElevation * distance,
                cosElevation * distance,
                Math.sin(azimuth) * sineElevation * distance);
    }
}
