/*
 * Keeps a short per-tick history of vehicle poses and of projectile samples fired by server
 * players, and packs that history into hit-indicator packets. Vehicles and projectiles are
 * registered on join or through recordProjectile. onTick samples projectiles at START under the
 * previous tick number and vehicles at END, and prunes removed entities. attach takes a hit
 * packet, adds a frame at the hit tick, picks full or incremental frames from a per-shooter
 * cursor, builds a 20-tick projectile path ending at the hit point and stores a Clip in the
 * packet. Weak keys let unreferenced entities drop out of every map.
 */
package org.zenmerio.rvp.replay;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.zenmerio.rvp.network.S2CRvpHitIndicator;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;

@Mod.EventBusSubscriber(modid = "ywzj_rvp")
public final class RVP_HitReplayRecorder {
    private static final Map<AbstractVehicle, RVP_HitReplay.Window<RVP_HitReplay.Frame>> VEHICLES = new WeakHashMap<>();
    private static final Map<Projectile, RVP_HitReplay.Window<RVP_HitReplay.Point>> PROJECTILES = new WeakHashMap<>();
    /**
     * Per shooter, the target and tick of the last clip sent; the next clip may be incremental
     * only while this cursor matches.
     */
    private static final Map<ServerPlayer, Cursor> SENT = new WeakHashMap<>();
    private record Cursor(AbstractVehicle target, long tick) {}
    private RVP_HitReplayRecorder() {}

    /**
     * Only runs when m_5776_ is false, and projectiles are kept only when m_19749_ is a
     * ServerPlayer; a vehicle that joins again gets a fresh empty Window, discarding its earlier
     * frames.
     */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) { if (!event.getLevel().m_5776_()) { if (event.getEntity() instanceof AbstractVehicle v) VEHICLES.put(v, new RVP_HitReplay.Window<>()); if (event.getEntity() instanceof Projectile p && p.m_19749_() instanceof ServerPlayer) PROJECTILES.put(p, new RVP_HitReplay.Window<>()); } }

    /**
     * LOWEST priority makes sampling run after the other handlers of the same tick event.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onTick(TickEvent.LevelTickEvent event) {
        if (event.level.m_5776_()) return;
        long t = event.level.m_46467_();
        if (event.phase == TickEvent.Phase.START) {
            // At tick start projectiles still sit where they ended the previous tick.
            PROJECTILES.entrySet().removeIf(e -> e.getKey().m_213877_());
            // The maps span all levels, so only entities in the level being ticked are sampled.
            PROJECTILES.forEach((p, w) -> { if (p.m_9236_() == event.level) w.put(t - 1L, new RVP_HitReplay.Point(t - 1L, p.m_20182_())); });
        } else {
            VEHICLES.entrySet().removeIf(e -> e.getKey().m_213877_());
            // Vehicles with no part units get no frames.
            VEHICLES.forEach((v, w) -> { if (v.m_9236_() == event.level && !v.getPartUnits().isEmpty()) w.put(t, RVP_ReplayPose.capture(v, t)); });
            // Dropping a cursor whose shooter or target is gone, or whose two entities are now in
            // different levels, forces a full clip next time.
            SENT.entrySet().removeIf(e -> e.getKey().m_213877_() || e.getValue().target().m_213877_() || e.getKey().m_9236_() != e.getValue().target().m_9236_());
        }
    }

    /**
     * Uses the same tick minus one convention as the START sample, and computeIfAbsent covers
     * projectiles that missed onJoin.
     */
    public static void recordProjectile(Projectile projectile) { Level level = projectile.m_9236_(); if (!level.m_5776_() && projectile.m_19749_() instanceof ServerPlayer) { long tick = level.m_46467_() - 1L; PROJECTILES.computeIfAbsent(projectile, p -> new RVP_HitReplay.Window<>()).put(tick, new RVP_HitReplay.Point(tick, projectile.m_20182_())); } }

    public static S2CRvpHitIndicator attach(S2CRvpHitIndicator packet, ServerPlayer shooter, Entity rawHit, Projectile projectile) {
        // Hits on non-vehicles, or on vehicles whose vehicle id is null, return the packet
        // unchanged.
        if (!(rawHit instanceof AbstractVehicle target) || target.getVehicleId() == null) return packet;
        long t = target.m_9236_().m_46467_();
        RVP_HitReplay.Window<RVP_HitReplay.Frame> frames = VEHICLES.computeIfAbsent(target, v -> new RVP_HitReplay.Window<>());
        // Capturing at the hit tick ensures the clip ends on the pose at the moment of the hit,
        // even before this tick's END sampling.
        frames.put(t, RVP_ReplayPose.capture(target, t));
        Cursor old = SENT.get(shooter);
        // Send the whole history on a new target or a stale cursor, otherwise only the frames since the last clip.
        boolean full = old == null || old.target() != target || t - old.tick() > 60L || t < old.tick();
        List<RVP_HitReplay.Frame> selected = full ? frames.all() : frames.after(old.tick() - 1L);
        RVP_HitReplay.Window<RVP_HitReplay.Point> projectileWindow = projectile == null ? null : PROJECTILES.get(projectile);
        List<RVP_HitReplay.Point> path = new ArrayList<>();
        // Keeps samples from t - 20 onward; for a hit at tick 200 that is ticks 180 to 200.
        if (projectileWindow != null) for (RVP_HitReplay.Point p : projectileWindow.all()) if (p.tick() >= t - 20L) path.add(p);
        // A sample already stored at the hit tick is replaced by the exact hit position added
        // next.
        if (!path.isEmpty() && path.get(path.size() - 1).tick() == t) path.remove(path.size() - 1);
        path.add(new RVP_HitReplay.Point(t, packet.hitPosition));
        // If m_82556_ of the hit vector is not above 1e-8, the fixed direction (0, 0, -1) is used
        // instead of deriving one from a near-zero vector.
        Vec3 travel = packet.hitVector.m_82556_() > 1.0E-8D ? packet.hitVector.m_82541_().m_82490_(-1.0D) : new Vec3(0.0D, 0.0D, -1.0D);
        packet.replay = new RVP_HitReplay.Clip(target.m_20148_(), EntityType.m_20613_(target.m_6095_()), target.getVehicleId(), target.getDisplayId(), t, full, selected, path, RVP_ReplayPose.anchor(target, packet.hitPosition, travel, packet.boneName));
        SENT.put(shooter, new Cursor(target, t));
        return packet;
    }

    /**
     * Clears every entry tied to the unloading level, including cursors whose target lived there.
     */
    @SubscribeEvent
    public static void onUnload(LevelEvent.Unload event) { if (!event.getLevel().m_5776_()) { VEHICLES.keySet().removeIf(v -> v.m_9236_() == event.getLevel()); PROJECTILES.keySet().removeIf(p -> p.m_9236_() == event.getLevel()); SENT.entrySet().removeIf(e -> e.getValue().target().m_9236_() == event.getLevel()); } }
}
