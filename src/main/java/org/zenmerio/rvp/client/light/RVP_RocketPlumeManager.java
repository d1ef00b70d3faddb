/*
 * Keeps a bounded, per-world table of rocket exhaust plumes keyed by UUID and turns it into
 * per-frame render samples. Callers run beginWorld each tick to set the clock, wipe the table when
 * the world changes or time runs backwards, and drop ended entries. The upsert variants then add
 * or refresh plumes, which lapse two ticks after their last refresh unless they are previews.
 * collect interpolates to the partial tick, applies the preview fade and the burn transition,
 * filters by the caller's visibility test and returns the 128 nearest to the camera.
 */
package org.zenmerio.rvp.client.light;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.world.phys.Vec3;

import org.zenmerio.rvp.client.state.RVP_ClientHitlState;
import org.zenmerio.rvp.light.RVP_LightParameters;
import org.zenmerio.rvp.light.RVP_LightRuntimeTuning;
import org.zenmerio.rvp.light.RVP_RocketPlumeParameters;
import org.zenmerio.rvp.light.RVP_RocketPlumeRuntimeTuning;

public final class RVP_RocketPlumeManager {

    /**
     * Single shared instance with no synchronization around its map or clock.
     */
    public static final RVP_RocketPlumeManager INSTANCE = new RVP_RocketPlumeManager();
    private static final int MAX_PLUMES = 256;
    private static final float RENDER_GROWTH = 40.0f;

    /**
     * Insertion-ordered, so the first key is the earliest inserted; re-upserting an existing key
     * keeps its position, so eviction drops the earliest-inserted plume rather than the least
     * recently refreshed one.
     */
    private final Map<UUID, Tracked> entries = new LinkedHashMap<>();
    /**
     * Compared by identity only; while it is null every upsert is rejected and removes its key.
     */
    private Object world;
    private long gameTime;

    public void beginWorld(Object currentWorld, long currentTime) {
        // A new world object or a clock that went backwards (e.g. tick 1000 after 1200) makes
        // every stored start and expiry tick meaningless, so the table is wiped.
        if (world != currentWorld || currentTime < gameTime) {
            entries.clear();
            world = currentWorld;
        }
        gameTime = currentTime;
        // Ended entries are pruned only here, so hasActive and size can still count plumes that
        // collect already skips.
        entries.values().removeIf(entry -> endTime(entry) <= currentTime);
    }

    public void upsert(
        UUID key,
        Vec3 center,
        Vec3 direction,
        Float scale,
        float caliberMm,
        float strength,
        boolean static_preview) {
        upsert(key, center, direction, scale, caliberMm, strength, static_preview, -1);
    }

    public void upsert(
        UUID key,
        Vec3 center,
        Vec3 direction,
        Float scale,
        float caliberMm,
        float strength,
        boolean static_preview,
        int owner_entity_id) {
        upsert(key, center, direction, scale, caliberMm, strength, static_preview, owner_entity_id, Double.NaN);
    }

    public void upsertEngine(
        UUID key,
        Vec3 center,
        Vec3 direction,
        Float scale,
        float caliberMm,
        float strength,
        int owner_entity_id,
        int remainingBurnTicks) {
        // A negative count gives an infinite burn end, leaving only the two-tick expiry to end the
        // plume; remainingBurnTicks 30 at tick 500 ends the burn at 530.
        upsert(key, center, direction, scale, caliberMm, strength, false, owner_entity_id,
            remainingBurnTicks < 0 ? Double.POSITIVE_INFINITY : gameTime + remainingBurnTicks);
    }

    public void upsertEnginePreview(
        UUID key,
        Vec3 center,
        Vec3 direction,
        Float scale,
        float caliberMm) {
        // Marked as a preview but given a finite burn end, so collect treats it like a burning
        // engine (transition applied, no growth fade) lasting at most 40 ticks.
        upsert(key, center, direction, scale, caliberMm, 1.0f, true, -1, gameTime + 40.0d);
    }

    private void upsert(
        UUID key,
        Vec3 center,
        Vec3 direction,
        Float scale,
        float caliberMm,
        float strength,
        boolean static_preview,
        int owner_entity_id,
        double burnEndTime) {
        // Unusable input (no world yet, null key, non-finite vectors, a direction whose squared
        // length is non-finite or below 1e-12, or a non-positive strength) deletes any existing
        // entry instead of leaving a stale plume.
        if (world == null
            || key == null
            || !finite(center)
            || !finite(direction)
            || !Double.isFinite(direction.m_82556_())
            || direction.m_82556_() < 1.0E-12D
            || !Float.isFinite(strength)
            || strength <= 0.0f) {
            remove(key);
            return;
        }
        float safeScale = RVP_RocketPlumeParameters.scale(scale);
        // Stable per-plume noise seed in [0, 1) derived from the key.
        float seed = (key.getLeastSignificantBits() & 0xffffL) / 65536.0f;
        // Base dimensions are 10 and 1.5 times the sanitized scale (scale 2 gives 20 and 3), with
        // a caliber-derived engine radius and a strength capped at 1; the direction is stored
        // normalized so collect can offset along it directly.
        RVP_RocketPlume plume = new RVP_RocketPlume(
            center,
            direction.m_82541_(),
            10.0f * safeScale,
            1.5f * safeScale,
            RVP_LightParameters.engineRadius(caliberMm),
            Math.min(1.0f, strength),
            seed);
        // Evict the oldest entry when the table is full.
        if (!entries.containsKey(key) && entries.size() >= MAX_PLUMES) {
            entries.remove(entries.keySet().iterator().next());
        }
        Tracked previous = entries.get(key);
        // A burning plume keeps its earlier start tick only if the previous entry was also burning
        // and had not yet expired, so refreshes do not restart its ignition transition; after a
        // gap longer than the expiry, the start resets to now.
        long start = !Double.isNaN(burnEndTime)
            && previous != null
            && !Double.isNaN(previous.burnEnd)
            && previous.expires > gameTime
            ? previous.start : gameTime;
        // Live plumes expire two ticks after the latest upsert, so they must be refreshed about
        // every tick; previews get 40 ticks.
        entries.put(key, new Tracked(plume, start, gameTime + (static_preview ? 40 : 2), static_preview,
            owner_entity_id, burnEndTime));
    }

    public List<RVP_RocketPlume> collect(Vec3 camera, float partialTick, Predicate<RVP_RocketPlume> visible) {
        // The partial tick is clamped to [0, 1], with NaN or infinity counted as 0, so now lies
        // between this tick and the next.
        double now = gameTime + Math.max(0.0f, Math.min(1.0f, Float.isFinite(partialTick) ? partialTick : 0.0f));
        List<RVP_RocketPlume> plumes = new ArrayList<>();
        for (Tracked tracked : entries.values()) {
            // Plumes whose owner RVP_ClientHitlState reports as hidden, and plumes ending before
            // the interpolated time, are skipped but stay in the table.
            if (RVP_ClientHitlState.shouldHideActiveMissileVfx(tracked.owner_entity_id) || endTime(tracked) <= now) {
                continue;
            }
            boolean staticPreview = tracked.preview && Double.isNaN(tracked.burnEnd);
            // Only previews without a burn end fade: strength falls linearly over 40 ticks, so 10
            // ticks after start gives 1 - 10/40 = 0.75.
            float appear = staticPreview
                ? (float) Math.max(0.0d, 1.0d - (now - tracked.start) / RENDER_GROWTH)
                : 1.0f;
            float haloAppear = staticPreview
                ? RVP_LightRuntimeTuning.haloFade(
                    RVP_LightRuntimeTuning.Group.engine, now - tracked.start, RENDER_GROWTH, appear)
                : 1.0f;
            // Without a burn end the factor is 1; otherwise it depends on the time since start and
            // the time left in the burn, and it scales length, width and brightness through their
            // response exponents.
            float transition = Double.isNaN(tracked.burnEnd)
                ? 1.0f
                : RVP_RocketPlumeParameters.transition(now - tracked.start, tracked.burnEnd - now);
            RVP_RocketPlume source = tracked.plume;
            RVP_RocketPlume sample = new RVP_RocketPlume(
                source.position().m_82549_(
                    source.direction().m_82490_(RVP_RocketPlumeRuntimeTuning.Parameter.AXIAL_OFFSET.value())),
                source.direction(),
                source.length()
                    * RVP_RocketPlumeRuntimeTuning.Parameter.LENGTH_SCALE.value()
                    * (float) Math.pow(transition,
                        RVP_RocketPlumeRuntimeTuning.Parameter.LENGTH_RESPONSE.value()),
                source.radius()
                    * RVP_RocketPlumeRuntimeTuning.Parameter.WIDTH_SCALE.value()
                    * (float) Math.pow(transition,
                        RVP_RocketPlumeRuntimeTuning.Parameter.WIDTH_RESPONSE.value()),
                RVP_LightRuntimeTuning.haloRadius(RVP_LightRuntimeTuning.Group.engine, source.haloRadius()),
                source.strength() * appear,
                source.seed(),
                source.strength() * haloAppear,
                (float) Math.pow(transition,
                    RVP_RocketPlumeRuntimeTuning.Parameter.BRIGHTNESS_RESPONSE.value()));
            // Fully collapsed or dark samples are dropped before the caller's visibility test
            // runs.
            if (transition > 0.0f
                && (sample.strength() > 0.0f || sample.haloStrength() > 0.0f)
                && visible.test(sample)) {
                plumes.add(sample);
            }
        }
        // Keeps the 128 samples nearest the camera by squared distance from the sample centre; the
        // rest are not drawn this frame.
        return plumes.stream()
            .sorted(Comparator.comparingDouble(plume -> plume.center().m_82557_(camera)))
            .limit(128L)
            .toList();
    }

    public void remove(UUID key) {
        entries.remove(key);
    }

    public boolean hasActive() {
        return !entries.isEmpty();
    }

    public int size() {
        return entries.size();
    }

    /**
     * Also resets world to null, so upserts are rejected until beginWorld runs again.
     */
    public void clear() {
        entries.clear();
        world = null;
        gameTime = 0L;
    }

    /**
     * Burning plumes end at whichever comes first, expiry or burn end; static previews end once
     * both the 40-tick growth and the engine halo duration have passed since start; others end at
     * expiry.
     */
    private static double endTime(Tracked tracked) {
        if (!Double.isNaN(tracked.burnEnd)) {
            return Math.min(tracked.expires, tracked.burnEnd);
        }
        return tracked.preview
            ? tracked.start + Math.max(RENDER_GROWTH, RVP_LightRuntimeTuning.haloDurationTicks(
                RVP_LightRuntimeTuning.Group.engine, RENDER_GROWTH))
            : tracked.expires;
    }

    /**
     * Null counts as not finite, so a missing vector is rejected just like a NaN one.
     */
    private static boolean finite(Vec3 value) {
        return value != null
            && Double.isFinite(value.f_82479_)
            && Double.isFinite(value.f_82480_)
            && Double.isFinite(value.f_82481_);
    }

    /**
     * start drives growth and transition timing, expires is the refresh deadline, and burnEnd is
     * NaN for plain upserts that have no burn cutoff.
     */
    private record Tracked(
        RVP_RocketPlume plume,
        long start,
        long expires,
        boolean preview,
        int owner_entity_id,
        double burnEnd) {
    }
}
