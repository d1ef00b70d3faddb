/*
 * Keeps a client-side cache of vehicles and missiles found by the infrared search devices switched
 * on in the vehicle the local player rides, refreshed in the END phase of each client tick. Each
 * entity id is rescanned once every SCAN_PERIOD game ticks, chosen by id modulo the period, while
 * dead or replaced entries are dropped on every tick. A target counts for a device when it lies
 * inside that device's volume, passes a cheap score check at full confidence, and then passes
 * again at the confidence of a visibility sample taken only across loaded chunks. The cache is
 * reset when the ridden vehicle changes or every device is off, and contacts() hides it unless the
 * same vehicle is still ridden with an active device.
 */
package org.zenmerio.rvp.client.state;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;
import org.zenmerio.rvp.client.render.remotevisibility.RVP_RemoteAmmoVisualRenderer;
import org.zenmerio.rvp.client.state.remotevisibility.RVP_ClientRemoteViewDistance;
import org.zenmerio.rvp.ecm.RVP_EcmIff;
import org.zenmerio.rvp.entity.gunner.GunnerEntity;
import org.zenmerio.rvp.entity.projectile.RVP_BaseBullet;
import org.zenmerio.rvp.guidance.RVP_InfraredSearchConfidence;
import org.zenmerio.rvp.guidance.RVP_OpticalTargeting;
import org.zenmerio.rvp.vehicle.BoneInfraredSearchConfig;
import org.zenmerio.rvp.vehicle.BoneModuleType;
import org.zenmerio.rvp.weapon.damage.RVP_VehicleHitboxFactorManager;
import org.zenmerio.vehicle.entity.misc.VehiclePart;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.entity.vehicle.FixedWingVehicle;
import org.zenmerio.vehicle.entity.weapon.MissileEntity;

/**
 * 客户端侧红外搜索结果：用本地玩家所乘载具上已开启的红外搜索设备轮询扫描，并缓存探测到的目标。
 */
@Mod.EventBusSubscriber(modid = "ywzj_rvp", value = Dist.CLIENT)
public final class RVP_ClientInfraredSearch {
    /**
     * Length of the scan cycle in game ticks; an entity with id 12 is rescanned whenever gameTime
     * mod 5 equals 2.
     */
    private static final int SCAN_PERIOD = 5;
    /**
     * Keyed by entity id; an entry lives until its id's phase comes round again, the entity dies,
     * or the level maps that id to another entity.
     */
    private static final Map<Integer, Contact> CONTACTS = new HashMap<>();
    /**
     * Vehicle the cached contacts belong to, compared by identity with the currently ridden
     * vehicle.
     */
    private static AbstractVehicle observer;
    /**
     * Game time of the last scan, so a second client tick within the same game tick does not scan
     * again; Long.MIN_VALUE means no scan since the last reset.
     */
    private static long lastScanTick = Long.MIN_VALUE;

    private RVP_ClientInfraredSearch() {}

    public enum Kind { FRIENDLY_VEHICLE, OTHER_VEHICLE, MISSILE }
    public record Contact(Entity entity, Kind kind) {}

    /**
     * True if any resolved device is of type EODAS, whether or not it is switched on.
     */
    public static boolean hasEodas(final AbstractVehicle vehicle) {
        for (final BoneInfraredSearchConfig.Mount mount : devices(vehicle)) {
            if (mount.type() == BoneModuleType.EODAS) return true;
        }
        return false;
    }

    public static boolean hasActiveEodas(final AbstractVehicle vehicle) {
        for (final BoneInfraredSearchConfig.Mount mount : devices(vehicle)) {
            if (mount.type() == BoneModuleType.EODAS && isActive(vehicle, mount)) return true;
        }
        return false;
    }

    /**
     * Yields nothing rather than stale data when the player has changed vehicle or switched every
     * device off since the last tick.
     */
    public static Iterable<Contact> contacts() {
        return !CONTACTS.isEmpty() && observer != null && observer == currentVehicle() && hasActiveSearchDevice(observer)
                ? CONTACTS.values() : List.of();
    }

    @SubscribeEvent
    public static void onClientTick(final TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        final AbstractVehicle vehicle = currentVehicle();
        // Leaving or switching vehicle drops every contact and forces a scan on the next eligible
        // tick.
        if (vehicle != observer) {
            CONTACTS.clear();
            observer = vehicle;
            lastScanTick = Long.MIN_VALUE;
        }
        if (vehicle == null || !(vehicle.m_9236_() instanceof ClientLevel level)) return;

        final List<BoneInfraredSearchConfig.Mount> active = devices(vehicle).stream()
                .filter(device -> isActive(vehicle, device)).toList();
        // With every device off the cache is emptied at once instead of waiting for each id's
        // phase.
        if (active.isEmpty()) {
            CONTACTS.clear();
            return;
        }

        final long gameTime = level.m_46467_();
        if (lastScanTick == gameTime) return;
        lastScanTick = gameTime;
        // The phase picks which ids are rescanned this tick; for example gameTime 1003 gives phase
        // 3, so ids 3, 8, 13 and so on.
        final int phase = Math.floorMod(gameTime, SCAN_PERIOD);
        // 本相位的条目移除后重新扫描; 已失效或已被替换的实体随时移除。
        CONTACTS.entrySet().removeIf(e -> shouldSample(e.getKey(), phase)
                || !e.getValue().entity().m_6084_() || level.m_6815_(e.getKey()) != e.getValue().entity());

        // Inverse of the vehicle's rotation, handed to each device's volume test together with the
        // world-space offset.
        final Quaternionf inverseRotation = vehicle.rotYXZ().invert();
        final List<ScanOrigin> mounts = active.stream().map(device -> new ScanOrigin(device.config(), device.origin(vehicle))).toList();
        final List<AbstractVehicle> foreground = new ArrayList<>();
        final List<Entity> targets = new ArrayList<>();
        // Every live non-remote vehicle, including destroyed ones and parts, goes into foreground
        // for the visibility sample before those two kinds are excluded as targets.
        for (final Entity entity : level.m_104735_()) {
            // Skips the observer itself, dead entities and any entity whose id the level now maps
            // to a different instance.
            if (entity == vehicle || !entity.m_6084_() || level.m_6815_(entity.m_19879_()) != entity) continue;
            if (entity instanceof AbstractVehicle v) {
                if (v.remote) continue;
                foreground.add(v);
                if (v.isDestroyed() || v instanceof VehiclePart) continue;
            } else if (!isMissile(entity)) continue;
            if (!shouldSample(entity.m_19879_(), phase)) continue;
            targets.add(entity);
        }
        for (final Entity target : targets) {
            final Vec3 center = target.m_20191_().m_82399_();
            // Targets outside the client's remote view range are never scanned.
            if (RVP_ClientRemoteViewDistance.isBeyondClientRange(center)) continue;
            // 只扫描所在区块已加载的目标。
            if (!level.m_7726_().m_5563_(target.m_146903_() >> 4, target.m_146907_() >> 4)) continue;
            // Devices are tried in order and the loop stops at the first one that detects the
            // target, so later devices are not tried.
            for (final ScanOrigin mount : mounts) {
                final Vec3 offset = center.m_82546_(mount.origin());
                if (!mount.config().contains(offset, inverseRotation)) continue;
                final RVP_OpticalTargeting.View view = new RVP_OpticalTargeting.View(mount.origin(), offset.m_82541_());
                final double base = baseScore(target, view, offset.m_82553_());
                // The check at confidence 1.0 comes first so that the costlier visibility sampling
                // runs only for targets that pass it.
                if (!RVP_InfraredSearchConfidence.detects(base, 1.0)) continue;
                // The path predicate limits visibility sampling to segments whose chunks are all
                // loaded.
                final RVP_OpticalTargeting.Contact sight = RVP_OpticalTargeting.sampleVisibility(vehicle, view, target, foreground, end -> hasLoadedPath(level, view.origin(), end));
                if (RVP_InfraredSearchConfidence.detects(base, sight.confidence())) {
                    CONTACTS.put(target.m_19879_(), new Contact(target, kind(vehicle, target)));
                    break;
                }
            }
        }
    }

    private static boolean shouldSample(final int entityId, final int phase) {
        // floorMod keeps negative ids in the range 0 to 4; id -3 gives phase 2.
        return Math.floorMod(entityId, SCAN_PERIOD) == phase;
    }

    private record ScanOrigin(BoneInfraredSearchConfig config, Vec3 origin) {}

    @Nullable
    private static AbstractVehicle currentVehicle() {
        // Null when there is no player, the player rides no vehicle, or that vehicle is destroyed.
        final LocalPlayer player = Minecraft.m_91087_().f_91074_;
        return player != null && player.m_20202_() instanceof AbstractVehicle vehicle && !vehicle.isDestroyed()
                ? vehicle : null;
    }

    private static List<BoneInfraredSearchConfig.Mount> devices(final AbstractVehicle vehicle) {
        return RVP_VehicleHitboxFactorManager.INSTANCE.resolveInfraredSearchDevices(vehicle);
    }

    private static boolean hasActiveSearchDevice(final AbstractVehicle vehicle) {
        for (final BoneInfraredSearchConfig.Mount mount : devices(vehicle)) {
            if (isActive(vehicle, mount)) return true;
        }
        return false;
    }

    private static boolean isActive(final AbstractVehicle vehicle, final BoneInfraredSearchConfig.Mount mount) {
        return RVP_ClientBoneModuleState.isModuleActive(vehicle.m_19879_(), mount.bone(), mount.type());
    }

    private static boolean isMissile(final Entity entity) {
        // && binds tighter than ||, so any MissileEntity counts, while an RVP bullet counts only
        // when it is a missile and not visual-only ammo.
        return entity instanceof MissileEntity || entity instanceof RVP_BaseBullet bullet
                && (bullet.isMissile() && !RVP_RemoteAmmoVisualRenderer.isVisualOnlyRvpAmmo(bullet));
    }

    // 载具按视在尺寸与热量计分, 导弹按距离、速度与发动机是否燃烧计分。
    private static double baseScore(final Entity entity, final RVP_OpticalTargeting.View view, final double distance) {
        if (entity instanceof AbstractVehicle vehicle) {
            final double heat = vehicle instanceof FixedWingVehicle wing
                    ? RVP_InfraredSearchConfidence.fixedWingHeat(wing.m_20184_().m_82553_(), wing.getThrottleLevel(), wing.hasPower())
                    : RVP_InfraredSearchConfidence.vehicleHeat(distance, vehicle.isEngineOn());
            return RVP_InfraredSearchConfidence.vehicleBase(RVP_OpticalTargeting.scopeApparentSize(vehicle, view, 1.0F), heat);
        }
        final boolean burning;
        if (entity instanceof RVP_BaseBullet missile) {
            burning = missile.isMotorBurningNow();
        } else {
            burning = entity instanceof MissileEntity lvMissile && lvMissile.isMotorBurning();
        }
        return RVP_InfraredSearchConfidence.missileBase(distance, entity.m_20184_().m_82553_(), burning);
    }

    // 双方驾驶者队伍同盟, 或两边都是 GunnerEntity 且 profileFaction 相同时判己方。
    private static Kind kind(final AbstractVehicle vehicle, final Entity target) {
        if (target instanceof AbstractVehicle other) {
            final LivingEntity vehicleDriver = vehicle.getDriver();
            final LivingEntity otherDriver = other.getDriver();
            // Either both drivers exist and their teams are allied, or both drivers are gunners of
            // the same profile faction; a missing driver leaves only the second test, which then
            // fails.
            final boolean friendly = vehicleDriver != null && otherDriver != null
                    && RVP_EcmIff.areTeamsAllied(vehicleDriver.m_5647_(), otherDriver.m_5647_())
                    || vehicleDriver instanceof GunnerEntity first && otherDriver instanceof GunnerEntity second
                            && first.getProfileFaction() == second.getProfileFaction();
            return friendly ? Kind.FRIENDLY_VEHICLE : Kind.OTHER_VEHICLE;
        }
        return Kind.MISSILE;
    }

    // 在区块坐标系中遍历路径, 路径上所有区块都已加载时返回 true。
    private static boolean hasLoadedPath(final ClientLevel level, final Vec3 start, final Vec3 end) {
        // Scaling X and Z by 1/16 turns block coordinates into chunk coordinates with Y unchanged,
        // so each visited position's X and Z are a chunk's coordinates; the visitor returns FALSE
        // at the first unloaded chunk, which ends the walk, returns null to keep going, and the
        // fallback TRUE is used when no chunk stopped it.
        final double toChunks = 0.0625;
        return BlockGetter.m_151361_(start.m_82542_(toChunks, 0.0, toChunks), end.m_82542_(toChunks, 0.0, toChunks),
                level, (world, pos) -> world.m_7726_()
                .m_5563_(pos.m_123341_(), pos.m_123343_()) ? null : Boolean.FALSE, world -> Boolean.TRUE);
    }
}
