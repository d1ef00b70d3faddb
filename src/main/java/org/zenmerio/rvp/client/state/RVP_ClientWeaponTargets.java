/*
 * Resolves weapon targets on the client by merging level entities with the remote vehicle proxies
 * supplied by RVP_ClientRemoteVehicleVisualState. entities and resolve combine both sources,
 * preferring a live level entity over a proxy with the same id. The infrared search, the
 * station-lock refresh and the manual remote lock all build on these lookups. tryManualRemoteLock
 * casts a 512-block ray from the optical sight toward the local player's aim and locks the nearest
 * proxy hit, but only when no direct entity hit and no block lies in front of it.
 */
package org.zenmerio.rvp.client.state;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.PartEntity;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.rvp.client.state.remotevisibility.RVP_ClientRemoteVehicleVisualState;
import org.zenmerio.rvp.entity.projectile.RVP_BaseBullet;
import org.zenmerio.rvp.guidance.RVP_EnumGuidanceType;
import org.zenmerio.rvp.guidance.RVP_IrLockHelper;
import org.zenmerio.rvp.guidance.runtime.RVP_AirSeekerPolicy;
import org.zenmerio.rvp.util.RVP_AimPointResolver;
import org.zenmerio.rvp.util.RVP_NamedVehicleObbs;
import org.zenmerio.rvp.util.RVP_WeaponResolveHelper;
import org.zenmerio.rvp.weapon.core.RVP_WeaponBase;
import org.zenmerio.rvp.weapon.data.RVP_WeaponData;
import org.zenmerio.vehicle.custom.part.data.WeaponUnitData;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.util.VectorUtil;
import org.zenmerio.vehicle.vehicle.LocalVehiclePlayer;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;
import org.zenmerio.vehicle.vehicle.weapon.seeker.ElectroOptical;
import org.zenmerio.vehicle.vehicle.weapon.seeker.Infrared;

public final class RVP_ClientWeaponTargets {
    private RVP_ClientWeaponTargets() {}

    /**
     * A LinkedHashMap keyed by id keeps the level's order and lets live level entities win.
     * Non-live level entities are skipped, so a proxy can fill their id. The result is an
     * unmodifiable copy.
     */
    public static List<Entity> entities(ClientLevel level) {
        Map<Integer, Entity> entities = new LinkedHashMap<>();
        for (Entity entity : level.m_104735_()) {
            if (entity.m_6084_()) entities.put(entity.m_19879_(), entity);
        }
        for (AbstractVehicle proxy : RVP_ClientRemoteVehicleVisualState.targetEntities(level)) {
            entities.putIfAbsent(proxy.m_19879_(), proxy);
        }
        return List.copyOf(entities.values());
    }

    /**
     * Falls back to the proxy lookup only when the level has no live entity under this id.
     */
    public static @Nullable Entity resolve(ClientLevel level, int id) {
        Entity entity = level.m_6815_(id);
        return entity != null && entity.m_6084_() ?
                entity : RVP_ClientRemoteVehicleVisualState.resolveTarget(level, id);
    }

    /**
     * Without a current primary RVP weapon, the search is handed to the base Infrared.findTarget.
     */
    public static @Nullable Entity findInfraredTarget(WeaponUnit unit, float maxAngle) {
        RVP_WeaponBase rvp = RVP_WeaponResolveHelper.currentPrimaryRvp(unit);
        return rvp == null ? Infrared.findTarget(unit, maxAngle) :
                findInfraredTarget(unit, (RVP_WeaponData) rvp.getData(), maxAngle);
    }

    /**
     * Picks the smallest angle between the acquire direction and the centre of each entity's
     * largest OBB. With maxAngle 10, candidates at 4°, 7° and 12° yield the 4° one, and 12° is
     * rejected.
     */
    static @Nullable Entity findInfraredTarget(WeaponUnit unit, RVP_WeaponData data, float maxAngle) {
        if (!(unit.getVehicle().m_9236_() instanceof ClientLevel level)) return null;
        var position = unit.worldPivotPosition();
        Vec3 direction = RVP_IrLockHelper.resolveIrAcquireDir(unit, data);
        Entity best = null;
        double bestAngle = Double.POSITIVE_INFINITY;
        for (Entity entity : entities(level)) {
            if (data.getGuidanceData().getGuidanceType() == RVP_EnumGuidanceType.AIR &&
                    !RVP_AirSeekerPolicy.isAirInfraredCandidate(entity)) continue;
            // The signature is the bullet's own size when positive, otherwise a bounding-box
            // measure; anything below 1.0 is skipped.
            double signature = entity instanceof RVP_BaseBullet bullet && bullet.getSignatureSize() > 0.0F ?
                    bullet.getSignatureSize() : entity.m_20191_().m_82309_();
            // The weapon's own vehicle, entities with a non-null m_20202_, part entities, entities
            // for which m_5833_ is true and destroyed vehicles are never candidates.
            if (entity.m_19879_() == unit.getVehicle().m_19879_() || entity.m_20202_() != null ||
                    entity instanceof PartEntity<?> || entity.m_5833_() ||
                    (entity instanceof AbstractVehicle vehicle && vehicle.isDestroyed()) ||
                    signature < 1.0) continue;
            double angle = Math.toDegrees(VectorUtil.angleBetween(
                    RVP_AimPointResolver.resolveLargestObbCenter(entity).m_82546_(position), direction));
            // The strict comparison keeps the first of two equal angles.
            if (angle <= maxAngle && angle < bestAngle &&
                    RVP_IrLockHelper.isTargetWithinAcquireLimits(unit, entity, data)) {
                best = entity;
                bestAngle = angle;
            }
        }
        return best;
    }

    /**
     * Re-points the root unit's vehicle lock at whatever resolve now returns for its id; units
     * with an RF fire-control sensor are left untouched.
     */
    public static void refreshStationLock(WeaponUnit unit) {
        WeaponUnit root = unit.getRootParentWeaponUnit();
        if (root == null || root.getFireControlSensorType() == WeaponUnitData.FireControlSensorType.RF) return;
        if (!(root.getVehicle().m_9236_() instanceof ClientLevel level) ||
                !(root.getLockedEntity() instanceof AbstractVehicle target)) return;
        Entity resolved = resolve(level, target.m_19879_());
        // Nothing changes when resolve returns the same object. When it finds nothing, the lock is
        // kept for a non-remote target but cleared to null for a remote one.
        if (resolved == target || resolved == null && !target.remote) return;
        root.setLockedEntity(resolved);
    }

    /**
     * Converts the shared boresight into an entity lock for client-simulated remote vehicles.
     */
    public static boolean tryManualRemoteLock(WeaponUnit unit) {
        // Gives up unless it is running on a client level and neither the unit nor its main radar
        // already holds a lock.
        if (!(unit.getVehicle().m_9236_() instanceof ClientLevel level)) return false;
        if (unit.getLockedEntity() != null || unit.getMainRadarUnit() != null &&
                unit.getMainRadarUnit().getLockedEntity() != null) return false;
        var local = LocalVehiclePlayer.instance;
        // Aim comes from the scope in SCOPE view and from free aim in THIRD_PERSON or OPERATOR
        // view; any other view returns false.
        Vec3 aim = local.viewType == LocalVehiclePlayer.ViewType.SCOPE ?
                local.scopeAimPos() : local.viewType ==
                LocalVehiclePlayer.ViewType.THIRD_PERSON ||
                local.viewType == LocalVehiclePlayer.ViewType.OPERATOR ?
                local.freeAimPos() : null;
        if (aim == null) return false;
        Vec3 start = unit.worldOpticalSightPosition(1.0F);
        // A configured optical-sight ray, when present, replaces both the start point and the aim.
        var configuredRay = RVP_ClientOpticalSight.sampleRay(
                unit, Minecraft.m_91087_().m_91296_());
        if (configuredRay != null) {
            start = configuredRay.origin();
            aim = start.m_82549_(configuredRay.direction().m_82490_(512.0));
        }
        // Extends the start-to-aim direction to a fixed 512 blocks; every distance compared below
        // is squared.
        Vec3 end = start.m_82549_(aim.m_82546_(start).m_82541_().m_82490_(512.0));
        EntityHitResult direct = VectorUtil.hitEntity(unit.getVehicle(), start, end);
        // A direct entity hit sets the bar, so a proxy is taken only if it lies strictly closer
        // along the ray.
        double bestDistance = direct == null ? Double.POSITIVE_INFINITY : start.m_82557_(direct.m_82450_());
        AbstractVehicle best = null;
        for (AbstractVehicle vehicle : RVP_ClientRemoteVehicleVisualState.targetEntities(level)) {
            // Skips the own vehicle and any proxy whose id also exists in the level, because that
            // real entity is already covered by the direct hit.
            if (vehicle.m_19879_() == unit.getVehicle().m_19879_() || level.m_6815_(vehicle.m_19879_()) != null) continue;
            var hit = RVP_NamedVehicleObbs.raycast(RVP_NamedVehicleObbs.collect(vehicle), start, end);
            if (hit != null && hit.distanceSquared() < bestDistance) {
                best = vehicle;
                bestDistance = hit.distanceSquared();
            }
        }
        if (best == null) return false;
        BlockHitResult block = level.m_45547_(new ClipContext(
                start, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, unit.getVehicle()));
        // A block hit closer than the chosen proxy blocks the lock.
        if (block.m_6662_() != HitResult.Type.MISS &&
                start.m_82557_(block.m_82450_()) < bestDistance) return false;
        if (ElectroOptical.checkTarget(unit, best) == null) return false;
        // The seeker is switched on for RVP weapons, and the focus position is cleared before the
        // entity lock is set.
        if (RVP_WeaponResolveHelper.currentPrimaryRvp(unit) != null && !unit.isSeekerOn()) unit.toggleSeeker(true);
        unit.setFocusLockPos(null);
        unit.setLockedEntity(best);
        return true;
    }
}
