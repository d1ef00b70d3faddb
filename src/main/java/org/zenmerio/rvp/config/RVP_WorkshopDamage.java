/*
 * Turns a projectile definition into damage scenarios for tables. `read` picks the trigger
 * contexts the weapon data allows, such as fuses, submunition triggers and underwater blasts. For
 * each context, `readShot` walks the projectile and its submunition payloads through `collect` and
 * `collectPayloads`, adding one `Stage` per projectile type it visits. `Shot` then combines those
 * stages into per-target power, radius and distance- and angle-decayed impact damage. Child
 * projectiles come from the caller's lookup function, and `read` caches those results across all
 * contexts of one call.
 */
package org.zenmerio.rvp.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;

import org.zenmerio.rvp.guidance.RVP_EnumGuidanceType;
import org.zenmerio.rvp.weapon.data.RVP_CollisionData;
import org.zenmerio.rvp.weapon.data.RVP_DamageDecayRuleData;
import org.zenmerio.rvp.weapon.data.RVP_DamageFactor;
import org.zenmerio.rvp.weapon.data.RVP_DetonateData;
import org.zenmerio.rvp.weapon.data.RVP_EnumSubmunitionParentAction;
import org.zenmerio.rvp.weapon.data.RVP_EnumSubmunitionPayloadKind;
import org.zenmerio.rvp.weapon.data.RVP_EnumSubmunitionTrigger;
import org.zenmerio.rvp.weapon.data.RVP_EnumWeaponKind;
import org.zenmerio.rvp.weapon.data.RVP_Explosion;
import org.zenmerio.rvp.weapon.data.RVP_FireData;
import org.zenmerio.rvp.weapon.data.RVP_FuseData;
import org.zenmerio.rvp.weapon.data.RVP_GuidanceData;
import org.zenmerio.rvp.weapon.data.RVP_Range;
import org.zenmerio.rvp.weapon.data.RVP_SubmunitionPayloadData;
import org.zenmerio.rvp.weapon.data.RVP_SubmunitionReleaseData;
import org.zenmerio.rvp.weapon.data.RVP_TerminalGuidanceData;
import org.zenmerio.rvp.weapon.data.RVP_WeaponData;
import org.zenmerio.rvp.weapon.util.RVP_DamageDecayUtil;

public final class RVP_WorkshopDamage {
    /**
     * Target keys; `isVehicle` treats any other string, including `DEFAULT_VEHICLE` and
     * per-vehicle type keys, as a vehicle.
     */
    public static final String DEFAULT_VEHICLE = "vehicle_default";
    public static final String PLAYER = "player";
    public static final String LIVING = "living";
    public static final String BLOCK = "block";

    private RVP_WorkshopDamage() {
    }

    /**
     * `stage` reads damage numbers from `raw` and fuse, explosion and collision objects from
     * `resolved`; child payloads missing either are skipped.
     */
    public record Projectile(JsonObject raw, RVP_WeaponData resolved) {
    }

    /**
     * Ways a shot can end, each producing its own `Shot` through different submunition triggers
     * and damage sources.
     */
    public enum Context {
        IMPACT,
        BLOCK_HIT,
        PENETRATE,
        AIRBURST,
        DELAY,
        DISTANCE,
        BOUNCE_DELAY,
        INTERCEPT,
        GROUND_PROXIMITY,
        PROXIMITY,
        NORMAL_BLAST,
        UNDERWATER;

        /**
         * Contexts in which a contact hit deals the projectile's direct damage.
         */
        private boolean impact() {
            return this == IMPACT || this == NORMAL_BLAST || this == UNDERWATER;
        }

        /**
         * Lowercase enum name, for example `BOUNCE_DELAY` gives "bounce_delay".
         */
        public String key() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Labels where a stage came from: the fired projectile, depth-one in-flight or terminal
     * releases, deeper releases, or proximity-fuse damage.
     */
    public enum Source {
        ROOT,
        FLIGHT_HEAD,
        AMMUNITION,
        NESTED,
        FOLLOWUP,
        PROXIMITY;

        public String key() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** @param threshold trigger value for delay, distance and bounce-delay contexts; null otherwise */
    public record Scenario(Context context, Shot shot, Double threshold) {
    }

    /**
     * One projectile type's contribution: `count` instances, which stage index must have hit first
     * (-1 for none), and whether it spawns at the impact point so range decay does not apply.
     */
    public record Stage(
            BigInteger count,
            int requiredHit,
            boolean afterImpact,
            Source source,
            Double direct,
            Double explosion,
            Double radius,
            RVP_CollisionData collision,
            RVP_DamageFactor blastFactor,
            boolean fixedBlastDamage,
            Double blockRadius
    ) {
        public boolean hasDamage() {
            return direct != null || explosion != null;
        }

        /**
         * Scales direct damage by the collision's direct-damage factor; no collision means factor
         * 1, for example 40 against a player factor of 0.5 gives 20.
         */
        public double directFor(String target) {
            return direct == null ? 0.0D : direct
                    * factor(collision == null ? null : collision.getDirectDamageFactor(), target);
        }

        /**
         * The blast factor is applied only to vehicle targets; players, living targets and blocks
         * take the raw explosion value.
         */
        public double explosionFor(String target) {
            return explosion == null ? 0.0D : explosion
                    * (isVehicle(target) ? factor(blastFactor, target) : 1.0D);
        }

        /**
         * Proximity-fuse damage is stored as direct damage but is not treated as a contact hit.
         */
        private boolean hasImpact() {
            return direct != null && source != Source.PROXIMITY;
        }
    }

    /**
     * Stages are in collection order, so the parent always precedes its released children; record
     * equality lets `read` drop duplicate shots.
     */
    public record Shot(List<Stage> stages, List<String> effects, boolean airOnly) {
        public Shot(List<Stage> stages, List<String> effects) {
            this(stages, effects, false);
        }

        public boolean hasPower() {
            return stages.stream().anyMatch(Stage::hasDamage);
        }

        public boolean hasDirect() {
            return stages.stream().anyMatch(Stage::hasImpact);
        }

        /**
         * Entries without any impact or explosion produce no useful table.
         */
        public boolean hasTableDamage() {
            return hasTableDamage(false);
        }

        /**
         * Air-only missiles produce a table only when launched from the air.
         */
        public boolean hasTableDamage(boolean airLaunched) {
            return (!airOnly || airLaunched)
                    && (hasDirect() || stages.stream().anyMatch(stage -> stage.explosion() != null));
        }

        /**
         * Undecayed total ignoring hit gating, for example count 3 with direct 10 and explosion 5
         * gives 45.
         */
        public double power(String target) {
            return stages.stream()
                    .mapToDouble(stage -> stage.count().doubleValue()
                            * (stage.directFor(target) + stage.explosionFor(target)))
                    .sum();
        }

        /**
         * Largest blast radius of any stage, or null when no stage explodes.
         */
        public Double radius() {
            return stages.stream().map(Stage::radius).filter(Objects::nonNull)
                    .max(Double::compare).orElse(null);
        }

        /**
         * Block targets use the block-destruction radius instead of the blast radius.
         */
        public Double radius(String target) {
            return BLOCK.equals(target)
                    ? stages.stream().map(Stage::blockRadius).filter(Objects::nonNull)
                    .max(Double::compare).orElse(null)
                    : radius();
        }

        /**
         * `TreeSet` yields the union of vehicle keys in sorted order.
         */
        public Set<String> vehicleTypes() {
            Set<String> types = new TreeSet<>();
            for (Stage stage : stages) {
                if (stage.collision() != null) types.addAll(
                        stage.collision().getDirectDamageFactor().getVehicles().keySet());
                if (stage.blastFactor() != null) types.addAll(stage.blastFactor().getVehicles().keySet());
            }
            return types;
        }

        /**
         * Walks the stages in order, recording in `hits` which stages landed; `requiredHit` always
         * points to an earlier index because a parent stage is added before its children.
         */
        public Double impact(String target, int distance, int angle) {
            boolean vehicle = isVehicle(target);
            boolean[] hits = new boolean[stages.size()];
            boolean directHit = false;
            Double total = null;
            for (int i = 0; i < stages.size(); i++) {
                Stage stage = stages.get(i);
                if (stage.requiredHit() >= 0 && !hits[stage.requiredHit()]) continue;
                RVP_CollisionData collision = stage.collision();
                // A non-proximity stage that bounces off vehicles at or above the incidence angle
                // ricochets: it deals nothing and is not marked hit, so its follow-ups are skipped
                // too.
                if (vehicle && stage.source() != Source.PROXIMITY && collision != null
                        && collision.isBounceOnVehicle() && collision.getBounce() > 0
                        && angle >= collision.getBounceIncidenceAngle()) continue;
                // A stage with no damage still counts as hit so its children can apply.
                hits[i] = true;
                boolean direct = stage.hasImpact();
                if (!direct && stage.explosion() == null) continue;
                List<RVP_DamageDecayRuleData> rules = collision == null ? List.of()
                        : collision.getDamageDecayRules();
                // Stages spawned at the impact point ignore distance decay.
                double rangeFactor = stage.afterImpact() ? 1.0D
                        : RVP_DamageDecayUtil.distanceFactor(rules, distance);
                double count = stage.count().doubleValue();
                // Fixed underwater blast damage is not range-scaled; for example count 2,
                // explosion 10, range 0.5 gives 10 before direct damage.
                double value = count * stage.explosionFor(target)
                        * (stage.fixedBlastDamage() ? 1.0D : rangeFactor);
                if (direct) {
                    directHit = true;
                    double hit = count * stage.directFor(target) * rangeFactor;
                    // Angle decay is applied only to direct hits on vehicles.
                    if (vehicle) hit *= RVP_DamageDecayUtil.angleFactor(rules, angle);
                    value += hit;
                }
                total = total == null ? value : total + value;
            }
            // Null means the shot has a contact stage but none landed, which differs from zero
            // damage; total is also null when no stage contributed.
            return !directHit && hasDirect() ? null : total;
        }
    }

    public static List<Scenario> read(
            ResourceLocation id,
            Projectile projectile,
            Function<ResourceLocation, Projectile> lookup) {
        // Non-block variant.
        return read(id, projectile, lookup, false);
    }

    public static List<Scenario> read(
            ResourceLocation id,
            Projectile projectile,
            Function<ResourceLocation, Projectile> lookup,
            boolean block) {
        RVP_WeaponData data = projectile.resolved();
        RVP_Explosion blast = data == null ? null : data.getExplosionData();
        boolean underwater = blast != null && blast.explode
                && (blast.getDamageInWater() != null || blast.getRadiusInWater() != null);
        // The first context is always present: `BLOCK_HIT` in block mode, `NORMAL_BLAST` when the
        // blast has underwater values, else `IMPACT`.
        ArrayList<Context> contexts = new ArrayList<>(List.of(
                block ? Context.BLOCK_HIT : underwater ? Context.NORMAL_BLAST : Context.IMPACT));
        Double timer = null;
        Double distance = null;
        Double bounce = null;
        if (data != null) {
            RVP_FuseData fuse = data.getFuseData();
            List<RVP_SubmunitionReleaseData> releases = data.getSubmunitionData().getReleases();
            if (block && data.getWallPenetration() > 0 && releases.stream().anyMatch(
                    r -> r.getTriggers().contains(RVP_EnumSubmunitionTrigger.ON_PENETRATE)))
                contexts.add(Context.PENETRATE);
            if (fuse.isProgrammableAirburst()) contexts.add(Context.AIRBURST);
            // Ticks become seconds at 20 per second, for example life 100 gives 5.0.
            if (fuse.isDetonateOnLifeEnd()) timer = Math.max(0, data.getLife()) / 20.0D;
            // A delay fuse only counts when it fires within the lifetime, and the earlier of the
            // two timers wins, for example life 100 and delay 60 give 3.0.
            if (data.getDelayFuse() > 0 && data.getDelayFuse() <= lifetime(data)) {
                double delay = data.getDelayFuse() / 20.0D;
                timer = timer == null ? delay : Math.min(timer, delay);
            }
            if (timer != null) contexts.add(Context.DELAY);
            double limit = data.getProjectileData().resolveSelfDestructDistance(data.getWeaponKind());
            if (limit > 0.0D && data.getProjectileData().isSelfDestructExplode()) {
                distance = limit;
                contexts.add(Context.DISTANCE);
            }
            if (data.getBounce() > 0 && data.getBounceFuseTick() > 0) {
                bounce = data.getBounceFuseTick() / 20.0D;
                contexts.add(Context.BOUNCE_DELAY);
            }
            if (releases.stream().anyMatch(
                    r -> r.getTriggers().contains(RVP_EnumSubmunitionTrigger.ON_APS_INTERCEPT)))
                contexts.add(Context.INTERCEPT);
            // Ground proximity needs the fuse to arm before the parent is discarded; for example
            // flight 100 with a discard at tick 30 allows 29 ticks, too few for an arm tick of 40.
            long available = flightWindow(data);
            if (fuse.getGroundProximityFuseDistance() > 0.0F
                    && Math.min(available, data.getSubmunitionData().getReleases().stream()
                    .filter(release -> release.resolveReleaseEvents() > 0)
                    .mapToLong(RVP_WorkshopDamage::discardTick).min().orElse(Long.MAX_VALUE) - 1L)
                    >= Math.max(1, Math.max(fuse.getGroundProximityFuseArmTick(),
                    data.getProjectileData().getBlockCollisionSafeTick())))
                contexts.add(Context.GROUND_PROXIMITY);
            // Proximity and top-attack fuses need the flight window to outlast their arm tick.
            boolean near = data.getProximityFuseDist() > 0.0F
                    && available > Math.max(0, fuse.getProximityFuseTick());
            boolean topAttack = fuse.isTopAttackFuseEnabled()
                    && fuse.getTopAttackFuseDistance() > 0.0F
                    && available > fuse.getTopAttackFuseArmTick();
            // Block mode never adds `PROXIMITY`.
            if (!block && (near || topAttack)) {
                contexts.add(Context.PROXIMITY);
            }
        }
        if (underwater) contexts.add(Context.UNDERWATER);

        // Shared by every context of this call, so each child id is looked up at most once.
        HashMap<ResourceLocation, Projectile> cached = new HashMap<>();
        LinkedHashSet<Shot> seen = new LinkedHashSet<>();
        ArrayList<Scenario> scenarios = new ArrayList<>();
        // Computed once because it depends only on the root weapon data.
        boolean airOnly = isAirOnlyMissile(data);
        for (Context context : contexts) {
            // Lookups are cached, including missing (null) results.
            Shot shot = readShot(id, projectile, childId -> {
                if (!cached.containsKey(childId)) cached.put(childId, lookup.apply(childId));
                return cached.get(childId);
            }, context, airOnly, block);
            Double threshold = switch (context) {
                case DELAY -> timer;
                case DISTANCE -> distance;
                case BOUNCE_DELAY -> bounce;
                default -> null;
            };
            // `BLOCK_HIT` is always kept; other contexts need some damage, radius or effect, and
            // must be new or carry a threshold or be `INTERCEPT` or `PENETRATE`.
            boolean distinct = seen.add(shot);
            if (context == Context.BLOCK_HIT
                    || (shot.hasPower() || shot.radius() != null || !shot.effects().isEmpty())
                    && (distinct || threshold != null || context == Context.INTERCEPT
                    || context == Context.PENETRATE))
                scenarios.add(new Scenario(context, shot, threshold));
        }
        return List.copyOf(scenarios);
    }

    /**
     * True only for a missile whose altitude ranges, fuses and seekers all exclude surface
     * targets.
     */
    public static boolean isAirOnlyMissile(RVP_WeaponData data) {
        if (data == null || data.getWeaponKind() != RVP_EnumWeaponKind.MISSILE) return false;
        RVP_GuidanceData guidance = data.getGuidanceData();
        RVP_Range<Float> launchAltitude = guidance.getLockAltitudeRange();
        RVP_Range<Float> mainAltitude = guidance.getGuidanceAltitudeRange();
        RVP_TerminalGuidanceData terminal = guidance.getTerminalGuidance();
        RVP_Range<Float> terminalAltitude =
                terminal == null ? null : terminal.getGuidanceAltitudeRange();
        RVP_FuseData fuse = data.getFuseData();
        // Any altitude range reaching the ground, a ground proximity fuse or a top-attack fuse
        // allows surface targets.
        if (allowsSurfaceTargets(launchAltitude) || allowsSurfaceTargets(mainAltitude)
                || allowsSurfaceTargets(terminalAltitude) || fuse.getGroundProximityFuseDistance() > 0.0F
                || fuse.isTopAttackFuseEnabled()) return false;
        if (terminal != null) {
            // Only IR, AIR, ARH and SARH terminal seekers keep the missile air-only.
            switch (terminal.getGuidanceType()) {
                case IR, AIR, ARH, SARH -> {
                }
                default -> {
                    return false;
                }
            }
        }
        boolean airProximityFuse = !fuse.isProximityFuseAntiTorpedo()
                && fuse.getProximityFuseHeight() > 0 && data.getProximityFuseDist() > 0.0F;
        // Seeker-locked missiles need some altitude limit or an air proximity fuse; other missiles
        // must be SACLOS with a terminal altitude range and an air proximity fuse.
        if (data.launchPhaseRequiresSeekerLock())
            return launchAltitude != null || mainAltitude != null || terminalAltitude != null
                    || airProximityFuse;
        return guidance.getGuidanceType() == RVP_EnumGuidanceType.SACLOS
                && terminalAltitude != null && airProximityFuse;
    }

    /**
     * Only the first interval's lower bound is checked, and a null bound means unbounded below; at
     * least one interval is expected.
     */
    private static boolean allowsSurfaceTargets(RVP_Range<Float> altitude) {
        if (altitude == null) return false;
        Float minimum = altitude.intervals().get(0).lower();
        return minimum == null || minimum <= 0.0F;
    }

    private static Shot readShot(
            ResourceLocation id,
            Projectile projectile,
            Function<ResourceLocation, Projectile> lookup,
            Context context,
            boolean airOnly,
            boolean block) {
        RVP_FireData fire = projectile.resolved() == null ? null : projectile.resolved().getFireData();
        // Root count is canisters times bursts, for example 4 and 3 give 12; no fire data gives 1.
        long count = fire == null ? 1L
                : (long) fire.getCanisterCount() * fire.getCanisterBurstCount();
        List<Stage> stages = new ArrayList<>();
        Set<String> effects = new LinkedHashSet<>();
        collect(stages, effects, lookup, id, projectile, new Spawn(
                        BigInteger.valueOf(count), 0, -1, false, Source.ROOT),
                null, context, block);
        return new Shot(List.copyOf(stages), List.copyOf(effects), airOnly);
    }

    /**
     * Per-recursion state handed from parent to child payloads.
     */
    private record Spawn(
            BigInteger count,
            int depth,
            int requiredHit,
            boolean afterImpact,
            Source source
    ) {
    }

    /**
     * Per release rule: events released during flight and events released when the context
     * triggers.
     */
    private record Wave(
            RVP_SubmunitionReleaseData rule,
            long flight,
            long terminal
    ) {
    }

    /**
     * Adds this projectile's stage and then recurses into its released payloads. Nothing is
     * released at depth 4 or below, or when the payload disallows submunitions.
     */
    private static void collect(
            List<Stage> stages,
            Set<String> effects,
            Function<ResourceLocation, Projectile> lookup,
            ResourceLocation id,
            Projectile projectile,
            Spawn spawn,
            RVP_SubmunitionPayloadData payload,
            Context context,
            boolean block) {
        RVP_WeaponData data = projectile.resolved();
        List<RVP_SubmunitionReleaseData> releases = data == null || spawn.depth() >= 4
                || (payload != null && !payload.isAllowSubmunition())
                ? List.of()
                : data.getSubmunitionData().getReleases().stream()
                .filter(release -> release.resolveReleaseEvents() > 0).toList();
        long flightLimit = data == null ? 0L : flightWindow(data);
        // Earliest tick at which an in-flight release removes the parent, or `Long.MAX_VALUE`.
        long discard = releases.stream()
                .mapToLong(RVP_WorkshopDamage::discardTick).min().orElse(Long.MAX_VALUE);
        boolean flightDiscard = discard <= flightLimit;
        // Fuse contexts are assumed to fire the tick before the discard, so the parent still
        // detonates; otherwise flight runs through the discard and the parent never reaches its
        // terminal event.
        if (flightDiscard && (context == Context.AIRBURST || context == Context.PROXIMITY
                || context == Context.GROUND_PROXIMITY)) {
            flightLimit = discard - 1L;
            flightDiscard = false;
        } else if (flightDiscard) {
            flightLimit = discard;
        }

        List<Wave> waves = new ArrayList<>();
        boolean terminalDiscard = false;
        boolean blockHit = context == Context.BLOCK_HIT || block && context == Context.UNDERWATER;
        // Copy for the lambda, since `flightLimit` is reassigned and lambdas need effectively
        // final captures.
        long beforeHit = flightLimit;
        // A block-hit release that removes the parent and still has events left stops `ON_IMPACT`
        // releases from also matching a block hit.
        boolean blockDiscards = blockHit && releases.stream().anyMatch(r -> r.getTriggers()
                .contains(RVP_EnumSubmunitionTrigger.ON_BLOCK_HIT)
                && r.getParentAction() != RVP_EnumSubmunitionParentAction.CONTINUE
                && flightReleases(r, beforeHit) < r.resolveReleaseEvents());
        for (RVP_SubmunitionReleaseData release : releases) {
            long flight = flightReleases(release, flightLimit);
            long remaining = release.resolveReleaseEvents() - flight;
            Set<RVP_EnumSubmunitionTrigger> triggers = release.getTriggers();
            boolean matches = blockHit
                    ? (triggers.contains(RVP_EnumSubmunitionTrigger.ON_BLOCK_HIT)
                    || !blockDiscards && triggers.contains(RVP_EnumSubmunitionTrigger.ON_IMPACT))
                    : switch (context) {
                case PENETRATE -> triggers.contains(RVP_EnumSubmunitionTrigger.ON_PENETRATE);
                case INTERCEPT -> triggers.contains(RVP_EnumSubmunitionTrigger.ON_APS_INTERCEPT);
                case IMPACT, NORMAL_BLAST, UNDERWATER -> triggers.contains(
                        RVP_EnumSubmunitionTrigger.ON_ENTITY_HIT)
                        || triggers.contains(RVP_EnumSubmunitionTrigger.ON_IMPACT);
                default -> triggers.contains(RVP_EnumSubmunitionTrigger.ON_FUSE);
            };
            // With a nonzero interval, only one batch of up to perTick is released on the trigger.
            // Otherwise every event left after flight is released at once.
            long terminal = !flightDiscard && matches && remaining > 0L
                    ? (release.getIntervalTick() > 0 ? Math.min(release.getPerTick(), remaining) : remaining) : 0L;
            waves.add(new Wave(release, flight, terminal));
            // A terminal release that does not let the parent continue removes it at the trigger.
            terminalDiscard |= terminal > 0L
                    && release.getParentAction() != RVP_EnumSubmunitionParentAction.CONTINUE;
        }

        // The parent blast is dropped when it is discarded in flight, when it penetrates, when a
        // terminal release removes it outside interception, or when its payload suppresses
        // explosions.
        boolean skipBlast = flightDiscard || context == Context.PENETRATE
                || terminalDiscard && context != Context.INTERCEPT
                || payload != null && payload.isSuppressExplosion();
        // This stage's index becomes `requiredHit` for hit-triggered follow-ups.
        int index = stages.size();
        stages.add(stage(projectile, spawn, payload, context,
                flightDiscard, terminalDiscard, skipBlast, blockHit));
        // Detonation effects follow the same rules as the blast, except payload suppression.
        if (data != null && !flightDiscard && context != Context.PENETRATE && (!terminalDiscard || context == Context.INTERCEPT)) {
            RVP_DetonateData detonation = data.getDetonateData();
            if (detonation.hasIgniteEntity()) effects.add("ignite");
            if (detonation.hasPotionCloud()) effects.add("potion_cloud");
            if (detonation.hasLightning()) effects.add("lightning");
        }
        // Flight payloads are collected before terminal ones; children with -1 inherit the
        // parent's hit requirement.
        for (Wave wave : waves) {
            if (wave.flight() > 0L)
                collectPayloads(stages, effects, lookup, id, spawn,
                        wave.rule(), wave.flight(), -1, Source.FLIGHT_HEAD);
        }
        for (Wave wave : waves) {
            if (wave.terminal() > 0L) {
                // Releases triggered by a hit depend on this stage landing; fuse and intercept
                // releases do not.
                boolean hit = context.impact() || context == Context.BLOCK_HIT
                        || context == Context.PENETRATE;
                collectPayloads(stages, effects, lookup, id, spawn, wave.rule(),
                        wave.terminal(), hit ? index : -1,
                        hit ? Source.FOLLOWUP : Source.AMMUNITION);
            }
        }
    }

    /**
     * Events released in flight by tick `limit`, for example delay 9, interval 4, 2 per tick and 7
     * events by tick 20 give min(4, 1+10/5) = 3 batches, so 6 events.
     */
    private static long flightReleases(RVP_SubmunitionReleaseData rule, long limit) {
        long start = rule.getDelayTick() + 1L;
        if (!rule.getTriggers().contains(RVP_EnumSubmunitionTrigger.IN_FLIGHT) || start > limit)
            return 0L;
        if (rule.getIntervalTick() == 0) return rule.resolveReleaseEvents();
        long batches = Math.min(batches(rule), 1L + (limit - start) / (rule.getIntervalTick() + 1L));
        return Math.min(batches * rule.getPerTick(), (long) rule.resolveReleaseEvents());
    }

    /**
     * Ceiling division, for example 7 events at 2 per tick gives 4 batches.
     */
    private static long batches(RVP_SubmunitionReleaseData rule) {
        return ((long) rule.resolveReleaseEvents() + rule.getPerTick() - 1L) / rule.getPerTick();
    }

    /**
     * Tick of the first batch, or of the last batch when the parent waits for every batch, for
     * example 10 + 3×5 = 25.
     */
    private static long discardTick(RVP_SubmunitionReleaseData rule) {
        if (!rule.getTriggers().contains(RVP_EnumSubmunitionTrigger.IN_FLIGHT)
                || rule.getParentAction() == RVP_EnumSubmunitionParentAction.CONTINUE)
            return Long.MAX_VALUE;
        long first = rule.getDelayTick() + 1L;
        return rule.getParentAction() == RVP_EnumSubmunitionParentAction.DISCARD_ON_FIRST_SPAWN
                || rule.getIntervalTick() == 0
                ? first
                : first + (batches(rule) - 1L) * (rule.getIntervalTick() + 1L);
    }

    /**
     * Life plus one, never below 1; life 100 gives 101.
     */
    private static long lifetime(RVP_WeaponData data) {
        return Math.max(1L, data.getLife() + 1L);
    }

    /**
     * A delay fuse ends flight the tick before it fires, for example life 100 and delay 60 give
     * 59.
     */
    private static long flightWindow(RVP_WeaponData data) {
        return data.getDelayFuse() > 0
                ? Math.min(lifetime(data), data.getDelayFuse() - 1L)
                : lifetime(data);
    }

    private static void collectPayloads(
            List<Stage> stages,
            Set<String> effects,
            Function<ResourceLocation, Projectile> lookup,
            ResourceLocation id,
            Spawn parent,
            RVP_SubmunitionReleaseData wave,
            long events,
            int requiredHit,
            Source source
    ) {
        // Only weapon payloads with a positive count that resolve to both raw and parsed data are
        // followed.
        for (RVP_SubmunitionPayloadData child : wave.getPayloads()) {
            if (child.getKind() != RVP_EnumSubmunitionPayloadKind.RVP_WEAPON || child.getCount() <= 0)
                continue;
            ResourceLocation childId = child.resolveWeaponId(id);
            Projectile projectile = childId == null ? null : lookup.apply(childId);
            if (projectile == null || projectile.raw() == null || projectile.resolved() == null)
                continue;
            // `BigInteger` keeps nested products exact, for example 12 × 3 × 5 = 180.
            BigInteger count = parent.count().multiply(BigInteger.valueOf(events))
                    .multiply(BigInteger.valueOf(child.getCount()));
            // Only direct children of the root keep their release label; deeper ones are `NESTED`.
            Source label = parent.depth() == 0 ? source : Source.NESTED;
            // Children are always evaluated as `IMPACT` outside block mode; `afterImpact` stays
            // set once any ancestor spawned on a hit.
            collect(stages, effects, lookup, childId, projectile,
                    new Spawn(count, parent.depth() + 1,
                            requiredHit >= 0 ? requiredHit : parent.requiredHit(),
                            parent.afterImpact() || requiredHit >= 0, label),
                    child, Context.IMPACT, false);
        }
    }

    private static Stage stage(
            Projectile projectile,
            Spawn spawn,
            RVP_SubmunitionPayloadData payload,
            Context context,
            boolean flightDiscard,
            boolean terminalDiscard,
            boolean skipBlast,
            boolean blockHit
    ) {
        JsonObject raw = projectile.raw();
        RVP_WeaponData data = projectile.resolved();
        Double direct = null;
        // Contact damage comes from `collision_data.direct_damage`, falling back to top-level
        // damage.
        if (context.impact() && !blockHit && !flightDiscard) {
            direct = RVP_WorkshopData.number(
                    RVP_WorkshopData.object(raw, "collision_data"), "direct_damage");
            if (direct == null) direct = RVP_WorkshopData.number(raw, "damage");
        } else if (context == Context.PROXIMITY && !flightDiscard && !terminalDiscard) {
            float guaranteed = data.getProximityFuseDirectDamage();
            if (guaranteed <= 0.0F) guaranteed = data.resolveProximityFuseExplosionDamage();
            if (guaranteed <= 0.0F && data.getExplosionData() != null)
                guaranteed = data.getExplosionData().damage;
            if (Float.isFinite(guaranteed) && guaranteed > 0.0F) direct = (double) guaranteed;
        }
        if (direct != null && payload != null && payload.getDamageMultiplier() != null) {
            // The payload multiplier has a floor of 0.01, for example 40 × 0.5 gives 20.
            direct = (double) Math.max(0.01F, direct.floatValue() * payload.getDamageMultiplier().floatValue());
        }

        JsonObject detonate = RVP_WorkshopData.object(raw, "detonate_data");
        JsonObject explosion = RVP_WorkshopData.object(detonate, "explosion_data");
        // The detonate block's explosion takes precedence over a top-level explosion.
        if (explosion == null) explosion = RVP_WorkshopData.object(raw, "explosion");
        Double radius = RVP_WorkshopData.number(explosion, "radius");
        JsonElement flag = explosion == null ? null : explosion.get("explode");
        boolean frag = RVP_WorkshopData.text(raw, "type").equals("ywzj_vehicle:grenade")
                && RVP_WorkshopData.text(raw, "grenade").equalsIgnoreCase("frag");
        // Frag grenades explode whenever the radius is positive; others need a true `explode`
        // flag. A proximity stage never adds a blast because its damage is direct.
        boolean explodes = context != Context.PROXIMITY && !skipBlast && (frag
                ? radius != null && radius > 0.0D
                : flag != null && flag.isJsonPrimitive() && flag.getAsBoolean());
        RVP_Explosion blast = explodes && data != null ? data.getExplosionData() : null;
        Double explosionDamage = explodes ? RVP_WorkshopData.number(explosion, "damage") : null;
        // Underwater blasts with their own damage keep that damage fixed regardless of range.
        boolean fixedBlastDamage = blast != null && context == Context.UNDERWATER
                && blast.getDamageInWater() != null;
        // Overrides that are not finite become null.
        if (blast != null && context == Context.AIRBURST) {
            if (data.getFuseData().hasAirburstExplosionDamageOverride())
                explosionDamage = finite(data.resolveAirburstExplosionDamage());
            if (data.getFuseData().hasAirburstExplosionRadiusOverride())
                radius = finite(data.resolveAirburstExplosionRadius());
        } else if (blast != null && context == Context.UNDERWATER) {
            if (fixedBlastDamage) explosionDamage = finite(blast.getDamageInWater());
            if (blast.getRadiusInWater() != null) radius = finite(blast.getRadiusInWater());
        }
        Source source = context == Context.PROXIMITY && direct != null
                ? Source.PROXIMITY : spawn.source();
        // A flight release carrying only blast damage is labelled `AMMUNITION`.
        if (source == Source.FLIGHT_HEAD && direct == null && explosionDamage != null)
            source = Source.AMMUNITION;
        Double blockRadius = null;
        if (explodes) {
            // Without parsed blast data, the raw `destroy_block` flag decides.
            boolean destroy = blast != null ? blast.destroyBlock
                    : explosion.has("destroy_block") && explosion.get("destroy_block").getAsBoolean();
            blockRadius = destroy ? RVP_WorkshopData.number(explosion, "destroy_radius") : Double.valueOf(0.0D);
            // A missing or negative destroy radius falls back to the blast radius; non-destroying
            // blasts get 0.
            if (blockRadius == null || blockRadius < 0.0D) blockRadius = radius;
        }
        return new Stage(
                spawn.count(), spawn.requiredHit(), spawn.afterImpact(), source,
                direct, explosionDamage, explodes ? radius : null,
                data != null && (context.impact() || source == Source.PROXIMITY)
                        && RVP_WorkshopData.object(raw, "collision_data") != null
                        ? data.getCollisionData() : null,
                blast == null ? null : blast.getExplosionDamageFactor(), fixedBlastDamage,
                blockRadius);
    }

    private static Double finite(float value) {
        // Non-finite values become null so they drop out as missing.
        return Float.isFinite(value) ? (double) value : null;
    }

    private static boolean isVehicle(String target) {
        return !PLAYER.equals(target) && !LIVING.equals(target) && !BLOCK.equals(target);
    }

    /**
     * Vehicle types without an override use the default vehicle factor; non-finite factors become
     * 1 and negative ones 0.
     */
    private static double factor(RVP_DamageFactor factors, String target) {
        if (factors == null || BLOCK.equals(target)) return 1.0D;
        Float override = factors.getVehicles().get(target);
        float value = switch (target) {
            case PLAYER -> factors.getPlayer();
            case LIVING -> factors.getLiving();
            case DEFAULT_VEHICLE -> factors.getVehicleDefault();
            default -> override == null ? factors.getVehicleDefault() : override;
        };
        return Float.isFinite(value) ? Math.max(0.0D, value) : 1.0D;
    }
}
