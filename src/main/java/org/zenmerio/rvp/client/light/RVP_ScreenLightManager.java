/*
 * Client-side registry of dynamic lights, split into transient lights keyed by increasing numeric
 * ids and persistent lights keyed by UUID. Both maps keep insertion order and share a combined cap
 * of 128 entries. Callers set the world and game time through `beginWorld` or `tick` before adding
 * anything; switching worlds or moving time backwards wipes everything. `tick` drops transients
 * whose full lifetime has passed and persistent lights not refreshed within two ticks.
 * `collectVisible` samples every entry at the interpolated time into `RVP_ScreenLight` values,
 * applying tuning, fade curves, halo and sky terms, and hands them to `RVP_ScreenLightBudget` for
 * culling and ranking.
 */
package org.zenmerio.rvp.client.light;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import net.minecraft.world.phys.Vec3;

import org.zenmerio.rvp.light.RVP_LightParameters;
import org.zenmerio.rvp.light.RVP_LightRuntimeTuning;
import org.zenmerio.rvp.light.RVP_TransientLightTimeline;

public final class RVP_ScreenLightManager {
    public static final RVP_ScreenLightManager INSTANCE = new RVP_ScreenLightManager();
    /**
     * This cap covers transient and persistent entries together and is enforced by `reserveSpace`
     * before any new entry is inserted.
     */
    static final int MAX_TRACKED = 128;
    /**
     * Multiplier applied to the sampled halo intensity of EO jammer lights.
     */
    static final float EO_JAMMER_HALO_SCALE = 0.4f;

    /**
     * Multiplier applied to the sampled halo intensity of laser lights.
     */
    static final float LASER_HALO_SCALE = 0.4f;

    /**
     * Order matters here: `reserveSpace` evicts from the front, and merged transients are
     * re-inserted at the back.
     */
    private final Map<Long, Entry> transients = new LinkedHashMap<>();
    private final Map<UUID, Entry> persistent = new LinkedHashMap<>();
    /**
     * Compared by reference in `beginWorld` to detect a world change.
     */
    private Object world;
    private long gameTime;
    /**
     * Ids are pre-incremented, so the first id is 1 and a return of 0 from `addTransient` always
     * means rejected.
     */
    private long nextId;

    public void beginWorld(Object level, long gameTime) {
        // A different level object or a game time lower than the last one resets all lights.
        // `clear()` nulls the world, so it is re-assigned right after.
        if (world != level || gameTime < this.gameTime) {
            clear();
            world = level;
        }
        this.gameTime = gameTime;
    }

    public long addTransient(Vec3 position, RVP_LightSourceType type, Object key,
                             RVP_LightParameters parameters, long start) {
        // A start in the future is treated as starting now.
        start = Math.min(start, gameTime);
        // A light is rejected when there is no world, its parameters are invalid, or it would
        // already be over. For example, gameTime 100 with start 90 and lifetime 8 gives 98 ≤ 100,
        // so it is rejected.
        if (world == null || !valid(position, parameters)
                || start + lifetimeTicks(type, parameters) <= gameTime) {
            return 0L;
        }
        // A new light merges into an existing one of the same type when both share a non-null key,
        // or both are keyless and within min(2, radius/4) blocks. Their starts must also lie
        // within mergeWindowTicks. For example, radius 4 allows 1 block.
        for (var visible : transients.entrySet()) {
            Entry entry = visible.getValue();
            boolean sameObject = key != null && Objects.equals(key, entry.sourceKey);
            boolean closeWithoutKey = key == null && entry.sourceKey == null
                    && entry.position.m_82557_(position) <= Math.pow(Math.min(2.0, parameters.radius() * 0.25), 2.0);
            if (entry.type == type && (sameObject || closeWithoutKey)
                    && Math.abs(start - entry.start) <= parameters.mergeWindowTicks()) {
                entry.position = position;
                entry.start = start;
                entry.expires = start + parameters.durationTicks();
                entry.parameters = parameters;
                // The merged entry is re-inserted under a fresh id, so it moves to the end of the
                // eviction order and the old id stops resolving. The loop returns immediately
                // after this removal, so iteration does not continue over the modified map.
                transients.remove(visible.getKey());
                long mergedId = ++nextId;
                transients.put(mergedId, entry);
                return mergedId;
            }
        }
        // Eviction happens before the new entry is counted, which keeps the total at or below
        // MAX_TRACKED.
        reserveSpace();
        long id = ++nextId;
        transients.put(id, new Entry(position, type, key, null, parameters, start,
                start + parameters.durationTicks(), null));
        return id;
    }

    public void upsertPersistent(UUID id, Vec3 position, RVP_LightParameters parameters) {
        upsertPersistent(id, position, RVP_LightSourceType.ROCKET_ENGINE, parameters, null);
    }

    public void upsertPersistent(UUID id, Vec3 position, RVP_LightSourceType type,
                                 RVP_LightParameters parameters, Vec3 hemisphereAxis) {
        upsertPersistent(id, id, position, type, parameters, hemisphereAxis);
    }

    /**
     * The owner ties extra lights to a parent UUID so they can be removed together; a null owner
     * falls back to the light's own id.
     */
    public void upsertPersistent(UUID id, UUID owner, Vec3 position, RVP_LightSourceType type,
                                 RVP_LightParameters parameters, Vec3 hemisphereAxis) {
        if (type != RVP_LightSourceType.ROCKET_ENGINE
                && type != RVP_LightSourceType.EO_JAMMER
                && type != RVP_LightSourceType.LASER) {
            throw new IllegalArgumentException("持续光只支持发动机、光电干扰机或激光");
        }
        if (hemisphereAxis != null && (!Double.isFinite(hemisphereAxis.m_82556_()) || hemisphereAxis.m_82556_() < 1.0e-12)) {
            throw new IllegalArgumentException("半球光方向必须是非零有限向量");
        }
        // Invalid input removes any existing light under this id instead of updating it.
        if (world == null || id == null || !valid(position, parameters)) {
            removePersistent(id);
            return;
        }
        // Refreshing an existing id never evicts anything; only new ids reserve space.
        if (!persistent.containsKey(id)) {
            reserveSpace();
        }
        // Start is reset on every upsert and expiry is set two ticks ahead, so the light survives
        // only while it keeps being upserted. Re-putting an existing key keeps its original
        // position in the LinkedHashMap.
        persistent.put(id, new Entry(position, type, id, owner == null ? id : owner,
                parameters, gameTime, gameTime + 2L,
                hemisphereAxis == null ? null : hemisphereAxis.m_82541_()));
    }

    public void removePersistent(UUID id) {
        if (id == null) {
            return;
        }
        persistent.remove(id);
        // Also drops every persistent light whose owner is this id.
        persistent.entrySet().removeIf(entry -> id.equals(entry.getValue().owner));
    }

    public void removePersistent(UUID owner, RVP_LightSourceType type) {
        if (owner == null) {
            return;
        }
        // Only lights of the given type are removed, matched either by their own key or by their
        // owner.
        persistent.entrySet().removeIf(entry -> entry.getValue().type == type
                && (owner.equals(entry.getKey()) || owner.equals(entry.getValue().owner)));
    }

    public void removeTransient(long id) {
        transients.remove(id);
    }

    /**
     * Returns false for unknown ids, ids replaced by a merge, and entries past their lifetime that
     * `tick` has not yet removed.
     */
    public boolean hasTransient(long id) {
        Entry entry = transients.get(id);
        return entry != null && !entry.finished(gameTime);
    }

    public void tick(Object level, long gameTime) {
        beginWorld(level, gameTime);
        // Transients end by total lifetime, while persistent lights end by their two-tick refresh
        // expiry.
        transients.values().removeIf(entry -> entry.finished(gameTime));
        persistent.values().removeIf(entry -> entry.expires <= gameTime);
    }

    public List<RVP_ScreenLight> collectVisible(Vec3 camera, float partialTick, double maxDistance,
                                                int limit, Predicate<RVP_ScreenLight> onScreen) {
        return collectVisible(camera, partialTick, maxDistance, limit, onScreen, null);
    }

    public List<RVP_ScreenLight> collectVisible(Vec3 camera, float partialTick, double maxDistance,
                                                int limit, Predicate<RVP_ScreenLight> onScreen,
                                                BiConsumer<RVP_ScreenLight, String> exclusions) {
        List<RVP_ScreenLight> raw = new ArrayList<>(transients.size() + persistent.size());
        // partialTick is clamped to [0, 1], and NaN or infinity becomes 0. For example, gameTime
        // 200 with partialTick 0.5 samples at 200.5.
        double time = gameTime + Math.max(0.0f, Math.min(1.0f, Float.isFinite(partialTick) ? partialTick : 0.0f));
        // A null key selects the transient path in `sample`, meaning fade curves apply and sky
        // scattering is included.
        transients.values().forEach(entry -> raw.add(entry.sample(time, null)));
        // Persistent lights pass their owner as the key, so they sample at full strength without
        // sky scattering and report the owner as their persistent key.
        persistent.forEach((id, entry) -> raw.add(entry.sample(time, entry.owner)));
        double skyDistance = RVP_LightRuntimeTuning.get(RVP_LightRuntimeTuning.Group.global,
                RVP_LightRuntimeTuning.Parameter.skyDistance);
        return RVP_ScreenLightBudget.collect(
                raw, camera, maxDistance, skyDistance, limit, onScreen, exclusions);
    }

    public boolean hasActiveLights() {
        return !transients.isEmpty() || !persistent.isEmpty();
    }

    public int size() {
        return transients.size() + persistent.size();
    }

    public void clear() {
        transients.clear();
        persistent.clear();
        world = null;
        gameTime = 0L;
    }

    private static boolean valid(Vec3 position, RVP_LightParameters parameters) {
        // Valid means finite coordinates, enabled parameters, and finite, positive radius and
        // intensity.
        return position != null && Double.isFinite(position.f_82479_)
                && Double.isFinite(position.f_82480_) && Double.isFinite(position.f_82481_)
                && parameters != null && parameters.enabled() && Float.isFinite(parameters.radius())
                && parameters.radius() > 0.0f && Float.isFinite(parameters.intensity())
                && parameters.intensity() > 0.0f;
    }

    // EO jammers and lasers have no tuning group
    private static RVP_LightRuntimeTuning.Group group(RVP_LightSourceType type) {
        // A null group makes `sample` use the raw parameters and the plain radius for the halo.
        return switch (type) {
            case EXPLOSION -> RVP_LightRuntimeTuning.Group.explosion;
            case MUZZLE -> RVP_LightRuntimeTuning.Group.muzzle;
            case ROCKET_ENGINE -> RVP_LightRuntimeTuning.Group.engine;
            case EO_JAMMER, LASER -> null;
        };
    }

    private static float lightingLifetimeTicks(RVP_LightSourceType type, RVP_LightParameters parameters) {
        // Engines, jammers and lasers use the raw duration, while explosions and muzzle flashes
        // get a duration stretched by the group's tuned decayScale.
        return type == RVP_LightSourceType.ROCKET_ENGINE
                || type == RVP_LightSourceType.EO_JAMMER
                || type == RVP_LightSourceType.LASER
                ? parameters.durationTicks()
                : RVP_TransientLightTimeline.durationTicks(parameters.durationTicks(),
                RVP_LightRuntimeTuning.get(group(type),
                        RVP_LightRuntimeTuning.Parameter.decayScale));
    }

    private static float lifetimeTicks(RVP_LightSourceType type, RVP_LightParameters parameters) {
        // The total lifetime is the longest of the lighting, halo and sky durations, so an entry
        // lives until all three tails finish.
        float lighting = lightingLifetimeTicks(type, parameters);
        float halo = RVP_LightRuntimeTuning.haloDurationTicks(group(type), lighting);
        float sky = RVP_LightRuntimeTuning.skyDurationTicks(group(type));
        return Math.max(lighting, Math.max(halo, sky));
    }

    private void reserveSpace() {
        // Evicts the oldest transient first, and the oldest persistent light only when no
        // transients remain, repeating until there is room.
        while (size() >= MAX_TRACKED) {
            if (!transients.isEmpty()) {
                transients.remove(transients.keySet().iterator().next());
            } else {
                persistent.remove(persistent.keySet().iterator().next());
            }
        }
    }

    /**
     * Position, parameters, start and expiry are mutable so a merge can update an entry in place.
     */
    private static final class Entry {
        private Vec3 position;
        private final RVP_LightSourceType type;
        private final Object sourceKey;
        private final UUID owner;
        private RVP_LightParameters parameters;
        private long start;
        private long expires;
        private final Vec3 hemisphereAxis;

        private Entry(Vec3 position, RVP_LightSourceType type, Object sourceKey,
                      UUID owner, RVP_LightParameters parameters, long start, long expires,
                      Vec3 hemisphereAxis) {
            this.position = position;
            this.type = type;
            this.sourceKey = sourceKey;
            this.owner = owner;
            this.parameters = parameters;
            this.start = start;
            this.expires = expires;
            this.hemisphereAxis = hemisphereAxis;
        }

        private boolean finished(double now) {
            // Uses the total lifetime, so a halo or sky tail keeps a transient alive after its
            // lighting has ended.
            return now - start >= lifetimeTicks(type, parameters);
        }

        private RVP_ScreenLight sample(double now, UUID key) {
            RVP_LightRuntimeTuning.Group group = group(type);
            RVP_LightParameters configured = group == null
                    ? parameters
                    : RVP_LightRuntimeTuning.apply(group, parameters);
            double age = Math.max(0.0, now - start);
            float lifetime = lightingLifetimeTicks(type, parameters);
            float lifetimeProgress = (float) Math.max(0.0, Math.min(1.0, age / lifetime));
            // Transients fade as (1 − progress)^decay, so progress 0.5 with decay 2 gives 0.25;
            // persistent lights stay at 1.
            float curve = key == null ? (float) Math.pow(1.0f - lifetimeProgress, configured.decay())
                    : 1.0f;
            if (type == RVP_LightSourceType.EXPLOSION || type == RVP_LightSourceType.MUZZLE) {
                // Explosions and muzzle flashes replace that curve with the timeline fade.
                curve = RVP_TransientLightTimeline.fade(age, parameters.durationTicks(),
                        parameters.decay(), RVP_LightRuntimeTuning.get(group,
                                RVP_LightRuntimeTuning.Parameter.decayScale));
            }
            // Transients fade their halo on a separate curve, while persistent lights reuse the
            // main curve.
            float haloCurve = key == null
                    ? RVP_LightRuntimeTuning.haloFade(group, age, lifetime, curve)
                    : curve;
            // Explosion halos take their strength from the tuned worldHaloIntensity rather than
            // the light's own intensity.
            float haloIntensity = (type == RVP_LightSourceType.EXPLOSION
                    ? RVP_LightRuntimeTuning.get(group,
                            RVP_LightRuntimeTuning.Parameter.worldHaloIntensity)
                    : configured.intensity()) * haloCurve;
            if (type == RVP_LightSourceType.EO_JAMMER) {
                haloIntensity *= EO_JAMMER_HALO_SCALE;
            } else if (type == RVP_LightSourceType.LASER) {
                haloIntensity *= LASER_HALO_SCALE;
            }
            float green = configured.green();
            float blue = configured.blue();
            // Explosions shift toward red as they age: by the end, green is scaled by 0.4 and blue
            // by 0.1.
            if (type == RVP_LightSourceType.EXPLOSION) {
                green *= 1.0f - lifetimeProgress * 0.60f;
                blue *= 1.0f - lifetimeProgress * 0.90f;
            }
            // Without bloom, the halo radius is 0, and the halo intensity is also zeroed below.
            float haloRadius = !configured.bloom() ? 0.0f : group == null
                    ? parameters.radius()
                    : RVP_LightRuntimeTuning.sampledHaloRadius(
                            group, parameters.radius(), haloCurve);
            // Only transients scatter into the sky.
            float skyIntensity = key == null
                    ? RVP_LightRuntimeTuning.skyIntensity(group, age) : 0.0f;
            float skySpread = RVP_LightRuntimeTuning.skySpread(group, age);
            // Core emission is produced only for transient explosions.
            RVP_LightParameters.EngineEmission emission = type == RVP_LightSourceType.EXPLOSION
                    && key == null
                    ? RVP_LightRuntimeTuning.coreEmission(
                            group, parameters.radius(), lifetimeProgress, haloCurve)
                    : null;
            // Transient intensity is forced to 0 once the lighting lifetime has passed. Remaining
            // ticks count down the total lifetime for transients and the time to refresh expiry
            // for persistent lights.
            return new RVP_ScreenLight(position, configured.red(), green, blue,
                    configured.radius(), haloRadius,
                    key == null && age >= lifetime ? 0.0f
                            : configured.intensity() * curve,
                    configured.bloom() ? haloIntensity : 0.0f,
                    skyIntensity, skySpread, emission,
                    key == null ? (float) Math.max(
                            0.0, lifetimeTicks(type, parameters) - age)
                            : (float) Math.max(0.0, expires - now),
                    type, key,
                    configured.surfaceWeight(), configured.bloom(),
                    configured.volumetricStrength(), hemisphereAxis);
        }
    }
}
