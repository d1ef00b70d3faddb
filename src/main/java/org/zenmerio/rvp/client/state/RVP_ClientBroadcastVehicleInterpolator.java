/*
 * At the end of every client tick, records the bounding-box centre of each vehicle in the client
 * level that the local player is not riding, keeping the last MAX_SAMPLES per entity id.
 * resolveTrackingSample turns these into a centre lerped for the current partial tick and an
 * average per-tick velocity. With fewer than two samples it falls back to the entity's own centre
 * and motion. The map is rebuilt every tick from the vehicles still present, and it is wiped when
 * there is no level or player, on client level unload and on logout.
 */
package org.zenmerio.rvp.client.state;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;

/**
 * Vehicles the local player does not drive reach the client as position broadcasts that the
 * client lerps over a few ticks. Their box centre is sampled each client tick so lead can be
 * solved from a steady centre and velocity, with the lerp delay added to the flight time.
 */
@Mod.EventBusSubscriber(modid = "ywzj_rvp", value = Dist.CLIENT)
public final class RVP_ClientBroadcastVehicleInterpolator {
    /** Ticks the client's position lerp lags behind the broadcast (vanilla lerps over 3). */
    public static final int BUFFER_DELAY_TICKS = 3;
    /** Samples kept per vehicle; velocity is averaged over them. */
    static final int MAX_SAMPLES = 4;
    /**
     * A plain HashMap with no locking, so the tick handler and resolveTrackingSample have to run
     * on the same thread.
     */
    private static final Map<Integer, Deque<Sample>> SAMPLES = new HashMap<>();

    private record Sample(long tick, Vec3 center) {
    }

    /** broadcastVehicle false: centre and velocity are the entity's own. */
    public record TargetTrackingSample(boolean broadcastVehicle, Vec3 center, Vec3 velocity, int bufferDelayTicks) {
    }

    private RVP_ClientBroadcastVehicleInterpolator() {
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            SAMPLES.clear();
            return;
        }
        // Each sample is tagged with the level's tick value; when that value has not advanced
        // since the last sample, nothing is added, so one tick never contributes twice.
        long tick = mc.f_91073_.m_46467_();
        // Building a fresh map and swapping it in drops every vehicle not seen this tick,
        // including one the player has just boarded.
        Map<Integer, Deque<Sample>> seen = new HashMap<>();
        for (Entity entity : mc.f_91073_.m_104735_()) {
            if (!(entity instanceof AbstractVehicle vehicle) || !isBroadcast(vehicle)) continue;
            // getOrDefault returns the stored deque itself, so adding to it changes it in place; a
            // vehicle seen for the first time gets a new deque.
            Deque<Sample> samples = SAMPLES.getOrDefault(vehicle.m_19879_(), new ArrayDeque<>());
            if (samples.isEmpty() || samples.peekLast().tick() != tick) samples.addLast(new Sample(tick, vehicle.m_20191_().m_82399_()));
            while (samples.size() > MAX_SAMPLES) samples.removeFirst();
            seen.put(vehicle.m_19879_(), samples);
        }
        SAMPLES.clear();
        SAMPLES.putAll(seen);
    }

    /** A vehicle the local player is not riding. */
    static boolean isBroadcast(AbstractVehicle vehicle) {
        Minecraft mc = Minecraft.m_91087_();
        // This is also true when there is no local player, so every vehicle then counts as
        // broadcast.
        return mc.f_91074_ == null || mc.f_91074_.m_20201_() != vehicle;
    }

    public static TargetTrackingSample resolveTrackingSample(Entity target, float partialTick) {
        // Only non-ridden vehicles have samples; any other entity, or a vehicle with fewer than
        // two samples, gets its live box centre and motion with zero delay.
        Deque<Sample> samples = target instanceof AbstractVehicle vehicle && isBroadcast(vehicle) ? SAMPLES.get(target.m_19879_()) : null;
        if (samples == null || samples.size() < 2) {
            return new TargetTrackingSample(false, target.m_20191_().m_82399_(), target.m_20184_(), 0);
        }
        Sample first = samples.peekFirst();
        Sample last = samples.peekLast();
        // The second-newest sample, which is first itself when exactly two are held.
        Sample previous = samples.stream().skip(samples.size() - 2L).findFirst().orElse(first);
        // The span is clamped to 1 so equal tick tags cannot divide by zero. Example: samples at
        // ticks 100 and 103 with x centres 10 and 16 give a velocity of 2 per tick along x.
        long span = Math.max(1L, last.tick() - first.tick());
        Vec3 velocity = last.center().m_82546_(first.center()).m_82490_(1.0D / span);
        // Lerps from the second-newest centre to the newest by partialTick: with x values 14 and
        // 16 and a partialTick of 0.25, the centre is at x = 14.5.
        Vec3 center = previous.center().m_82549_(last.center().m_82546_(previous.center()).m_82490_(partialTick));
        return new TargetTrackingSample(true, center, velocity, BUFFER_DELAY_TICKS);
    }

    public static void clear() {
        SAMPLES.clear();
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        if (event.getLevel().m_5776_()) clear();
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }
}
