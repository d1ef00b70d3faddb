/*
 * Plays back a recorded hit clip on the client by posing a locally built vehicle entity from
 * interpolated frames. accept merges each clip's frames into a tick-ordered map, trims old ones
 * and restarts the playback clock when the target, level or reset flag changes. clock turns wall
 * time since that restart into fractional ticks. entity samples the frames at that time, capped at
 * impact, and creates the proxy vehicle on first use. beginRender passes the sampled frame's
 * inactive flag to bone state, and a level unload clears everything.
 */
package org.zenmerio.rvp.client.state;

import java.util.List;
import java.util.NavigableMap;
import java.util.TreeMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.zenmerio.rvp.replay.RVP_HitReplay;
import org.zenmerio.rvp.replay.RVP_ReplayPose;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;

@Mod.EventBusSubscriber(modid = "ywzj_rvp", value = Dist.CLIENT)
public final class RVP_ClientHitReplay {
    private static final NavigableMap<Long, RVP_HitReplay.Frame> FRAMES = new TreeMap<>();
    private static List<RVP_HitReplay.Frame> samples = List.of();
    private static RVP_HitReplay.Clip metadata;
    private static Object world;
    private static AbstractVehicle proxy;
    private static double startTick;
    private static long startNanos;
    private static RVP_HitReplay.Frame rendered;

    private RVP_ClientHitReplay() {}

    public static void accept(final RVP_HitReplay.Clip clip) {
        if (clip == null) {
            clear();
            return;
        }
        final Object level = Minecraft.m_91087_().f_91073_;
        // Any change of target, of level object, or a clip flagged reset starts a fresh replay;
        // otherwise frames accumulate on the current one.
        final boolean reset = metadata == null || !metadata.target().equals(clip.target()) || level != world || clip.reset();
        if (reset) {
            clear();
            world = level;
        }
        // Frames with a tick already present overwrite the older frame for that tick.
        clip.frames().forEach(frame -> FRAMES.put(frame.tick(), frame));
        // drop frames older than 60 ticks before impact
        FRAMES.headMap(clip.impactTick() - 60L, false).clear();
        // An immutable sorted copy is what entity samples from.
        samples = List.copyOf(FRAMES.values());
        if (reset) {
            // playback starts 20 ticks before impact
            startTick = clip.impactTick() - 20.0;
            startNanos = System.nanoTime();
        }
        // A change of vehicle or display id drops the proxy so the next entity call rebuilds it
        // with the new ids.
        if (metadata != null && (!metadata.vehicleId().equals(clip.vehicleId()) || !metadata.displayId().equals(clip.displayId()))) {
            proxy = null;
        }
        metadata = clip;
    }

    // replay time in ticks (50 ms per tick)
    public static double clock() {
        // One second of wall time is 1e9 ns / 5e7 = 20 ticks, so playback starting at impact minus
        // 20 reaches impact after one second.
        return startTick + (System.nanoTime() - startNanos) / 50_000_000.0D;
    }

    public static boolean matches(final RVP_HitReplay.Clip clip) {
        return clip != null && metadata != null && metadata.target().equals(clip.target());
    }

    /**
     * Returns milliseconds. For a matching replay, impact maps to 1000 and playback start (impact
     * minus 20 ticks) maps to (-20 * 50) + 1000 = 0. Otherwise it is wall time since the hit.
     */
    public static long elapsed(final RVP_ClientHitIndicatorState.HitEvent event) {
        return matches(event.replay)
                ? Math.round((clock() - event.replay.impactTick()) * 50.0D) + 1000L
                : System.currentTimeMillis() - event.hitTime;
    }

    public static Entity entity(final int entityId) {
        final ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (metadata == null || level == null || world != level || samples.isEmpty()) return null;
        // Capping at impact freezes the replay on the impact pose once the clock passes it.
        rendered = RVP_HitReplay.sample(samples, Math.min(clock(), metadata.impactTick()));
        // A destroyed proxy is rebuilt when the current frame is not destroyed, so an earlier
        // frame shows intact again.
        if (proxy != null && proxy.isDestroyed() && !rendered.destroyed()) proxy = null;
        if (proxy == null) {
            final EntityType<?> type = BuiltInRegistries.f_256780_.m_6612_(metadata.entityType()).orElse(null);
            // An unknown entity type, or one that is not an AbstractVehicle, yields no proxy.
            if (type == null || !(type.m_20615_(level) instanceof AbstractVehicle created)) return null;
            proxy = created;
            proxy.m_20234_(entityId);
            proxy.m_20084_(metadata.target());
            proxy.setVehicleId(metadata.vehicleId());
            proxy.setDisplayId(metadata.displayId());
            proxy.remote=true;
            proxy.initData();
            // If this check is true on the new proxy, it is discarded and the next call tries
            // again.
            if (proxy.m_213877_()) {
                proxy = null;
                return null;
            }
            // The proxy is posed from the earliest frame before its display data is set up, then
            // from the current frame below.
            RVP_ReplayPose.apply(proxy, samples.get(0));
            proxy.initDisplayData();
        }
        RVP_ReplayPose.apply(proxy, rendered);
        // The clamped clock becomes an int; clock 1000.7 gives 1000, and a negative clock gives 0.
        proxy.f_19797_ = (int) Math.min(Integer.MAX_VALUE, Math.max(0.0D, Math.min(clock(), metadata.impactTick())));
        return proxy;
    }

    public static boolean isProxy(final Entity entity) {
        return proxy != null && entity == proxy;
    }

    public static void beginRender(final Entity entity) {
        if (isProxy(entity) && rendered != null) RVP_ClientBoneModuleState.setReplayState(entity.m_19879_(), rendered.inactive());
    }

    @SubscribeEvent
    public static void onUnload(final LevelEvent.Unload event) {
        // Hit indicator state is cleared too, so its events no longer refer to the dropped clip.
        if (event.getLevel().m_5776_()) {
            clear();
            RVP_ClientHitIndicatorState.clear();
        }
    }

    /**
     * startTick and startNanos are left as they are; the next accept resets them, since metadata
     * is now null.
     */
    public static void clear() {
        FRAMES.clear();
        samples = List.of();
        metadata = null;
        world = null;
        proxy = null;
        rendered = null;
    }
}
