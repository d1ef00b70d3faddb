/*
 * Keeps client-side proxy missile entities for flights the server reports only through visual
 * snapshots, keyed by flight UUID. accept applies each snapshot: it creates or refreshes a proxy
 * and its timeline, restores or drops departed flights, and discards live flights missing from the
 * snapshot. The client tick advances a shared animation counter that every timeline query is
 * measured against, and expires or quiets proxies whose packets stopped. Render, targeting and
 * camera code read posed proxies through the public queries, which step aside once a real local or
 * remote entity with the same id and UUID can show the missile. A change of connection or level
 * removes all proxies and resets the counter.
 */
package org.zenmerio.rvp.client.state.remotevisibility;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.rvp.all.RVP_Entities;
import org.zenmerio.rvp.client.light.RVP_RocketPlumeManager;
import org.zenmerio.rvp.client.light.RVP_ScreenLightManager;
import org.zenmerio.rvp.client.render.RVP_VirtualMissileModelRuntime;
import org.zenmerio.rvp.client.render.remotevisibility.RVP_RemoteAmmoVisualRenderer;
import org.zenmerio.rvp.debug.RVP_DebugFlags;
import org.zenmerio.rvp.entity.projectile.RVP_MissileEntity;
import org.zenmerio.rvp.network.remotevisibility.S2CVirtualMissileVisualSnapshot;
import org.zenmerio.vehicle.vehicle.LocalVehiclePlayer;

/**
 * Registered on the Forge client bus so the static handlers below receive client tick, level
 * unload and logout events.
 */
@Mod.EventBusSubscriber(modid = "ywzj_rvp", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RVP_ClientVirtualMissileVisualState {

    /**
     * Pairs a non-physical proxy missile entity with the timeline that poses it; the handoff
     * fields hold the real remote entity and its update revision as last seen, so realRemoteReady
     * can wait for a newer update before the proxy yields.
     */
    public static final class Visual {

        private final RVP_MissileEntity entity;
        private final RVP_VirtualMissileVisualTimeline timeline;

        /**
         * Starts at Long.MIN_VALUE so the first tick, including tick 0 after a reset, can be
         * claimed.
         */
        private long lastTrailTick = Long.MIN_VALUE;
        private Entity handoffRemoteEntity;
        private long handoffRemoteRevision;
        private Visual(RVP_MissileEntity entity, RVP_VirtualMissileVisualTimeline timeline) {
            this.entity = entity;
            this.timeline = timeline;
        }

        public RVP_MissileEntity entity() {
            return entity;
        }

        public RVP_VirtualMissileVisualTimeline timeline() {
            return timeline;
        }

        /**
         * Grants at most one trail emission per animation tick: a second call in the same tick
         * returns false, as does any call while the game is paused or while the timeline forbids
         * trail emission (packet older than five ticks, non-cruise phase or idle motor).
         */
        public boolean claimTrailTick() {
            if (!timeline.canEmitTrail(animationTick) || lastTrailTick == animationTick || Minecraft.getInstance().isPaused()) {
                return false;
            }
            lastTrailTick = animationTick;
            return true;
        }
    }

    /**
     * Keyed by flight UUID, which is also set as each proxy's own UUID, so lookups by
     * entity.getUUID() hit the same key.
     */
    private static final Map<UUID, Visual> VISUALS = new HashMap<>();
    /**
     * Shared across levels of one connection; it is reset only on a new connection or on logout,
     * not on a level change.
     */
    private static final RVP_VirtualMissileVisualTimeline.ReceiptGate RECEIPTS = new RVP_VirtualMissileVisualTimeline.ReceiptGate();

    private static ClientLevel level;
    /**
     * Compared only by identity, to notice that a different network connection is in use.
     */
    private static Object connection;
    /**
     * Client ticks since the last clearWorld; timelines store their receipt times on this clock,
     * so resetting it and dropping all proxies must happen together.
     */
    private static long animationTick;
    /**
     * Counted only for the periodic debug log, as is duplicateSkips.
     */
    private static long timedOut;
    private static long duplicateSkips;

    private RVP_ClientVirtualMissileVisualState() {}

    /**
     * Snapshots refused by the receipt gate (other dimension, other session, old sequence or older
     * server time) change nothing.
     */
    public static void accept(S2CVirtualMissileVisualSnapshot message) {
        Minecraft minecraft = Minecraft.getInstance();
        ensureWorld(minecraft);
        if (level == null || !RECEIPTS.accept(message, level.dimension().location())) {
            return;
        }
        // Collects the flights named in this snapshot; any unrestored proxy not in it is removed
        // below, so each snapshot is treated as the full set of live flights.
        Set<UUID> incoming = new HashSet<>();
        for (S2CVirtualMissileVisualSnapshot.Entry entry : message.entries()) {
            incoming.add(entry.flightUuid());
            Visual visual = VISUALS.get(entry.flightUuid());
            // A changed entity id or weapon, or a proxy frozen by an earlier restore, cannot
            // continue its timeline (timeline.accept would reject it), so it is torn down and
            // rebuilt.
            if (visual != null && (visual.entity.getId() != entry.entityId()
                    || !entry.weaponId().equals(visual.entity.getWeaponId())
                    || visual.timeline.restored())) {
                remove(entry.flightUuid());
                visual = null;
            }
            if (visual == null) {
                // The proxy never moves by physics: it has no physics, no gravity and no sound, so
                // only applyPose places it.
                RVP_MissileEntity proxy = new RVP_MissileEntity((EntityType) RVP_Entities.RVP_MISSILE.get(),
                        level, entry.weaponId());
                proxy.setUUID(entry.flightUuid());
                proxy.setId(entry.entityId());
                proxy.noPhysics = true;
                proxy.setNoGravity(true);
                proxy.setSilent(true);
                visual = new Visual(proxy, new RVP_VirtualMissileVisualTimeline(entry, message.serverGameTime(), animationTick));
                VISUALS.put(entry.flightUuid(), visual);
            } else {
                // A packet after more than five quiet ticks stops plume, light and trail before
                // the timeline takes the new sample, so old effects do not bridge the gap.
                if (visual.timeline.stale(animationTick)) {
                    stopEffects(visual, true);
                }
                visual.timeline.accept(entry, message.serverGameTime(), animationTick);
                // After a position jump, a long gap or a non-cruise phase the trail is cut, so no
                // streak joins the old and new positions.
                if (visual.timeline.breaksTrail()) {
                    stopTrail(visual);
                }
            }
            applyPose(visual, visual.timeline.sample(animationTick));
            // Sets the handoff baseline to the current real remote entity and revision;
            // realRemoteReady later needs a different entity or a higher revision before the proxy
            // yields.
            rememberRemoteVersion(visual);
            // An idle motor at receipt ends plume and light at once instead of waiting for the
            // effect timeout.
            if (visual.timeline.motorPhase(animationTick) == S2CVirtualMissileVisualSnapshot.MotorPhase.IDLE) {
                stopEffects(visual, true);
            }
        }
        for (S2CVirtualMissileVisualSnapshot.Departure departure : message.departures()) {
            Visual visual = VISUALS.get(departure.flightUuid());
            // A departure naming a different entity id than the proxy is ignored, so it cannot
            // remove a rebuilt flight.
            if (visual == null || visual.entity.getId() != departure.entityId()) {
                continue;
            }
            // A restored flight keeps its proxy frozen on the final sample for up to HANDOFF_TICKS
            // while the real entity appears; any other reason removes it at once.
            if (departure.reason() == S2CVirtualMissileVisualSnapshot.DepartureReason.RESTORED) {
                visual.timeline.restore(departure.finalSample(), message.serverGameTime(), animationTick);
                applyPose(visual, visual.timeline.sample(animationTick));
                stopEffects(visual, true);
            } else {
                remove(departure.flightUuid());
            }
        }
        // Iterates a copy because remove changes VISUALS during the loop.
        for (Visual visual : List.copyOf(VISUALS.values())) {
            if (!incoming.contains(visual.entity.getUUID()) && !visual.timeline.restored()) {
                remove(visual.entity.getUUID());
            }
        }
        // Caps the map at 256 by evicting restored proxies in map iteration order; live flights
        // are never evicted here, so the map can stay above 256 when they alone exceed it.
        if (VISUALS.size() > 256) {
            for (Visual visual : List.copyOf(VISUALS.values())) {
                if (VISUALS.size() <= 256) {
                    break;
                }
                if (visual.timeline.restored()) {
                    remove(visual.entity.getUUID());
                }
            }
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs once per client tick, in the END phase.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        ensureWorld(minecraft);
        // While paused animationTick does not advance, so every timeline age freezes with the
        // game.
        if (level == null || minecraft.isPaused()) {
            return;
        }
        animationTick++;
        for (Visual visual : List.copyOf(VISUALS.values())) {
            // A proxy is removed when its timeline has expired, or when it was restored and a real
            // local or ready remote entity now shows the missile; otherwise effects stop after ten
            // quiet ticks and only the trail after five.
            if (visual.timeline.expired(animationTick)
                    || visual.timeline.restored() && (localReal(visual) != null || realRemoteReady(visual))) {
                if (visual.timeline.expired(animationTick)) {
                    timedOut++;
                }
                remove(visual.entity.getUUID());
            } else if (!visual.timeline.effectsFresh(animationTick)) {
                stopEffects(visual, true);
            } else if (visual.timeline.stale(animationTick)) {
                stopTrail(visual);
            }
        }
        // Logged every 200 animation ticks while the debug flag is on.
        if (RVP_DebugFlags.CLIENT_STATE.isEnabled() && animationTick % 200L == 0L) {
            LogUtils.getLogger().info("[RVP][VirtualVisual] proxies={} duplicateSkips={} timeouts={}",
                    VISUALS.size(), duplicateSkips, timedOut);
        }
    }

    /**
     * Returns the proxies to draw this frame, posed at the sub-tick frame time. Proxies whose real
     * entity is already in the client level are skipped and counted as duplicate skips; restored
     * ones whose real remote is ready are removed here rather than on the next tick.
     */
    public static List<Visual> renderSources(float partialTick) {
        ensureWorld(Minecraft.getInstance());
        List<Visual> result = new ArrayList<>();
        for (Visual visual : List.copyOf(VISUALS.values())) {
            if (visual.timeline.expired(animationTick)) {
                continue;
            }
            if (localReal(visual) != null) {
                duplicateSkips++;
                continue;
            }
            if (visual.timeline.restored() && realRemoteReady(visual)) {
                remove(visual.entity.getUUID());
                continue;
            }
            applyPose(visual, visual.timeline.sample(frameTime(partialTick)));
            result.add(visual);
        }
        return result;
    }

    /**
     * True while the proxy, matched by UUID and entity id and not expired, should be drawn instead
     * of the given entity: always before a restore, and after it only until the real remote entity
     * has a newer update.
     */
    public static boolean takesPrecedence(Entity entity) {
        Visual visual = VISUALS.get(entity.getUUID());
        if (visual == null || visual.entity.getId() != entity.getId()
                || visual.timeline.expired(animationTick)) {
            return false;
        }
        return !visual.timeline.restored() || !realRemoteReady(visual);
    }

    /**
     * Unlike takesPrecedence, a restored proxy never counts here.
     */
    public static boolean hasIdentity(int entityId, UUID uuid) {
        Visual visual = VISUALS.get(uuid);
        return visual != null && visual.entity.getId() == entityId
                && !visual.timeline.restored()
                && !visual.timeline.expired(animationTick);
    }

    /**
     * Moves the handoff baseline to the target's current revision, so the proxy keeps precedence
     * until the target gets another update after this call; restored proxies are left alone.
     */
    public static void noteRadarUpdate(RVP_MissileEntity target) {
        Visual visual = VISUALS.get(target.getUUID());
        if (visual != null && visual.entity.getId() == target.getId()
                && !visual.timeline.restored()) {
            visual.handoffRemoteEntity = target;
            visual.handoffRemoteRevision = target.getRemoteVisualUpdateRevision();
        }
    }

    /**
     * Returns the Visual only for the proxy entity itself, not for a real entity sharing its UUID.
     */
    @Nullable
    public static Visual owned(Entity entity) {
        Visual visual = VISUALS.get(entity.getUUID());
        return visual != null && visual.entity == entity ? visual : null;
    }

    /**
     * Gives the render position of the target's bounding-box centre: the origin comes from the
     * live local entity when present, else from the timeline sample, and the box offset from
     * whichever entity supplied it. Null for another level, an unknown or mismatched id, or an
     * expired proxy.
     */
    @Nullable
    public static Vec3 targetRenderCenter(Entity target, float partialTick) {
        if (target.level() != level) {
            return null;
        }
        Visual visual = VISUALS.get(target.getUUID());
        if (visual == null || visual.entity.getId() != target.getId()
                || visual.timeline.expired(animationTick)) {
            return null;
        }
        Entity local = localReal(visual);
        Vec3 origin = local == null ? visual.timeline.sample(frameTime(partialTick)).position()
                : local.getPosition(partialTick);
        Entity dimensions = local == null ? visual.entity : local;
        return origin.add(dimensions.getBoundingBox().getCenter().subtract(dimensions.position()));
    }

    public static long animationTick() {
        return animationTick;
    }

    /**
     * Finds the first non-expired proxy with this entity id by a linear scan, since the map is
     * keyed by UUID, then poses it for the frame and prepares its display controls before
     * returning it.
     */
    @Nullable
    public static RVP_MissileEntity controlVisual(int entityId, float partialTick) {
        ensureWorld(Minecraft.getInstance());
        for (Visual visual : VISUALS.values()) {
            if (visual.entity.getId() == entityId
                    && !visual.timeline.expired(animationTick)) {
                applyPose(visual, visual.timeline.sample(frameTime(partialTick)));
                visual.entity.initializeVirtualDisplayControls();
                return visual.entity;
            }
        }
        return null;
    }

    /**
     * Largest distance from the camera to any non-expired proxy's sampled position, or 0 when
     * there is none.
     */
    public static double farPlaneDistance(Vec3 camera, float partialTick) {
        ensureWorld(Minecraft.getInstance());
        double distance = 0.0;
        for (Visual visual : VISUALS.values()) {
            if (!visual.timeline.expired(animationTick)) {
                distance = Math.max(distance, visual.timeline.sample(frameTime(partialTick))
                        .position().distanceTo(camera));
            }
        }
        return distance;
    }

    @SubscribeEvent
    public static void onUnload(LevelEvent.Unload event) {
        // Only unloading the tracked level clears proxies; other level unloads are ignored.
        if (event.getLevel() == level) {
            clearWorld();
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Also resets the receipt gate and forgets the connection, so the next connection starts
        // with no session, sequence or server time.
        clearWorld();
        RECEIPTS.disconnect();
        connection = null;
    }

    /**
     * Called at the start of each public entry point. A different connection removes proxies and
     * resets the receipt gate; a different level removes proxies and resets animationTick. A null
     * connection leaves the remembered one in place.
     */
    private static void ensureWorld(Minecraft minecraft) {
        Object currentConnection = minecraft.getConnection() == null
                ? null
                : minecraft.getConnection().getConnection();
        if (currentConnection != null && connection != currentConnection) {
            clearWorld();
            RECEIPTS.disconnect();
            connection = currentConnection;
        }
        // After clearWorld above, level is null, so a new connection also adopts the current level
        // here.
        if (level != minecraft.level) {
            clearWorld();
            level = minecraft.level;
        }
    }

    /**
     * Writes the sampled pose into the proxy; previous-tick coordinates and rotations get the same
     * values so the renderer's own partial-tick interpolation adds no movement. Velocity and
     * guidance phase come from the newest sample, not the interpolated one.
     */
    private static void applyPose(Visual visual, RVP_VirtualMissileVisualTimeline.Pose pose) {
        RVP_MissileEntity entity = visual.entity;
        entity.setPos(pose.position());
        entity.xo = entity.xOld = pose.position().x;
        entity.yo = entity.yOld = pose.position().y;
        entity.zo = entity.zOld = pose.position().z;
        entity.setYRot(pose.yaw());
        entity.yRotO = pose.yaw();
        entity.setXRot(pose.pitch());
        entity.xRotO = pose.pitch();
        entity.setDeltaMovement(visual.timeline.latest().velocity());
        entity.tickCount = pose.flightTick();
        entity.getGuidancePhaseState().restore(visual.timeline.latest().guidancePhase());
    }

    /**
     * The entity with the proxy's id in the client level, only if alive and with the same UUID; an
     * id reused by another entity does not count.
     */
    private static Entity localReal(Visual visual) {
        Entity local = level == null ? null : level.getEntity(visual.entity.getId());
        return local != null
                && local.isAlive()
                && local.getUUID().equals(visual.entity.getUUID())
                ? local
                : null;
    }

    /**
     * Same check against LocalVehiclePlayer's serverEntities map, returning null when there is no
     * instance.
     */
    private static LocalVehiclePlayer.ServerEntity remote(Visual visual) {
        if (LocalVehiclePlayer.instance == null) {
            return null;
        }
        LocalVehiclePlayer.ServerEntity remote = LocalVehiclePlayer.instance.serverEntities
                .get(visual.entity.getId());
        return remote == null || remote.entity == null
                || !remote.entity.isAlive()
                || !remote.entity.getUUID().equals(visual.entity.getUUID())
                ? null
                : remote;
    }

    /**
     * The real remote missile may replace the proxy only when it is not itself a virtual midcourse
     * target, the remote ammo visual state holds it for this dimension, and it changed since the
     * baseline. Example: a baseline of revision 7 on the same object means revision 7 is not ready
     * and revision 8 is.
     */
    private static boolean realRemoteReady(Visual visual) {
        LocalVehiclePlayer.ServerEntity remote = remote(visual);
        return remote != null
                && remote.entity instanceof RVP_MissileEntity missile
                && !missile.isVirtualMidcourseTarget()
                && RVP_ClientRemoteAmmoVisualState.contains(
                        level.dimension().location(), missile.getId())
                && (missile != visual.handoffRemoteEntity
                || missile.getRemoteVisualUpdateRevision() > visual.handoffRemoteRevision);
    }

    /**
     * With no remote entity the baseline entity is null, so any remote missile that appears later
     * differs from it and counts as updated.
     */
    private static void rememberRemoteVersion(Visual visual) {
        LocalVehiclePlayer.ServerEntity remote = remote(visual);
        visual.handoffRemoteEntity = remote == null ? null : remote.entity;
        visual.handoffRemoteRevision = remote != null
                && remote.entity instanceof RVP_MissileEntity missile
                ? missile.getRemoteVisualUpdateRevision()
                : 0L;
    }

    /**
     * Unknown UUIDs are ignored. The visual leaves the map before stopEffects, so stopEffects
     * treats it as unmapped and keeps effects running when a real remote is ready; the proxy's
     * model runtime is released either way.
     */
    private static void remove(UUID uuid) {
        Visual visual = VISUALS.remove(uuid);
        if (visual == null) {
            return;
        }
        stopEffects(visual, true);
        RVP_VirtualMissileModelRuntime.release(visual.entity);
    }

    /**
     * Effects are keyed by UUID, which the real entity shares, so they are left alone when the
     * real local entity exists, or when the proxy is unmapped or restored and the real remote is
     * ready; otherwise light and plume are removed, and the trail too when asked.
     */
    private static void stopEffects(Visual visual, boolean trail) {
        if (localReal(visual) != null
                || (VISUALS.get(visual.entity.getUUID()) != visual
                || visual.timeline.restored())
                && realRemoteReady(visual)) {
            return;
        }
        RVP_ScreenLightManager.INSTANCE.removePersistent(visual.entity.getUUID());
        RVP_RocketPlumeManager.INSTANCE.remove(visual.entity.getUUID());
        if (trail) {
            stopTrail(visual);
        }
    }

    /**
     * Same guard as stopEffects; the trail source is stopped by entity id and UUID.
     */
    private static void stopTrail(Visual visual) {
        if (localReal(visual) != null
                || (VISUALS.get(visual.entity.getUUID()) != visual
                || visual.timeline.restored())
                && realRemoteReady(visual)) {
            return;
        }
        RVP_RemoteAmmoVisualRenderer.stopTrailSource(visual.entity.getId(), visual.entity.getUUID());
    }

    /**
     * Iterates a copy of the keys because remove changes the map; clearing level makes the next
     * ensureWorld adopt the current one.
     */
    private static void clearWorld() {
        for (UUID uuid : List.copyOf(VISUALS.keySet())) {
            remove(uuid);
        }
        level = null;
        animationTick = 0L;
    }

    /**
     * Animation time plus the partial tick clamped to 0..1, or the bare tick while paused.
     * Example: tick 40 with partial 1.3 gives 41.0.
     */
    private static double frameTime(float partialTick) {
        return animationTick + (Minecraft.getInstance().isPaused() ? 0.0F : Math.max(0.0F, Math.min(1.0F, partialTick)));
    }
}
