/*
 * Accepts fire-support requests and runs them as missions on server ticks. submit checks a request
 * step by step, builds a Mission and stores it in MISSIONS. onServerTick then advances every
 * mission at the end of each server tick. When tick returns an end reason, the mission is removed
 * and end releases its chunk tickets and messages the caller. MISSIONS and LAST_REQUEST_TICK are
 * static state shared by these calls, and both are emptied when the server stops.
 */
package org.zenmerio.rvp.firesupport.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.rvp.firesupport.api.RVP_FireSupportDelivery;
import org.zenmerio.rvp.firesupport.api.RVP_FireSupportDeliveryFactory;
import org.zenmerio.rvp.firesupport.config.RVP_FireSupportProfileManager;
import org.zenmerio.rvp.firesupport.data.RVP_FireSupportProfile;
import org.zenmerio.rvp.firesupport.data.RVP_FireSupportRequest;
import org.zenmerio.rvp.firesupport.delivery.RVP_FireSupportDeliveryTypes;
import org.zenmerio.rvp.weapon.core.RVP_ProjectileEntityFactory;
import org.zenmerio.rvp.weapon.data.RVP_WeaponData;
import org.zenmerio.vehicle.custom.CommonAssetsManager;

/**
 * Runs fire-support missions on the server. A request is checked against its profile and the
 * limits; an accepted mission first calls (the profile's call stage), then strikes: its phases
 * fire their rounds one after the other, each round aimed by the pattern around the target,
 * delivered by a weapon of the munition, once the chunks of its aim and launch points are loaded.
 * The mission ends with a reason, which the caller is told.
 */
@Mod.EventBusSubscriber(modid = "ywzj_rvp", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RVP_FireSupportMissionManager {
    /**
     * Tickets carry the mission's UUID as their key, so end can remove exactly the tickets one
     * mission added.
     */
    private static final TicketType<UUID> TICKET = TicketType.m_9465_("rvp_fire_support", UUID::compareTo, 0);
    /**
     * The same distance must be passed when a ticket is added in hold and when it is removed in
     * end.
     */
    private static final int TICKET_DISTANCE = 2;
    /**
     * Live missions by id. Insertion order means missions tick in the order they were accepted.
     */
    private static final Map<UUID, Mission> MISSIONS = new LinkedHashMap<>();
    /**
     * The game tick of each player's last accepted request. It is written only on acceptance, so
     * refused requests never restart the cooldown.
     */
    private static final Map<UUID, Long> LAST_REQUEST_TICK = new HashMap<>();

    private RVP_FireSupportMissionManager() {
    }

    /**
     * accepted with the mission id, the tick the strike begins and the tick by which the mission
     * must be over; else the reason it was refused.
     */
    public record SubmissionResult(boolean accepted, RVP_FireSupportEndReason reason, @Nullable UUID missionId,
                                   long firstRoundTick, long callDeadlineTick) {
        /**
         * A refusal carries no mission id and zero ticks. Callers should read accepted before
         * using those fields.
         */
        static SubmissionResult rejected(RVP_FireSupportEndReason reason) {
            return new SubmissionResult(false, reason, null, 0L, 0L);
        }
    }

    /**
     * Checks run from cheapest to costliest, and the first failing check decides the reason.
     * Nothing is stored unless every check passes.
     */
    public static SubmissionResult submit(ServerPlayer player, RVP_FireSupportRequest request) {
        if (player == null || request == null || request.hand() == null || request.profileId() == null
                || request.munitionId() == null || request.fireModeId() == null || request.patternId() == null
                || request.parameters() == null || request.nonce() == null || request.source() == null) {
            return SubmissionResult.rejected(RVP_FireSupportEndReason.INVALID_PACKET);
        }
        // A request made against any profile snapshot other than the current one is refused, even
        // when the profile itself has not changed.
        if (request.profileRevision() != RVP_FireSupportProfileManager.INSTANCE.snapshot().revision()) {
            return SubmissionResult.rejected(RVP_FireSupportEndReason.STALE_REVISION);
        }
        RVP_FireSupportProfile profile = RVP_PodFireSupportRegistry.getProfile(request.profileId());
        if (profile == null) {
            return SubmissionResult.rejected(RVP_FireSupportEndReason.PROFILE_NOT_FOUND);
        }
        // Any hand other than MAIN_HAND maps to "off". The holder policy must list that exact
        // string.
        String hand = request.hand() == InteractionHand.MAIN_HAND ? "main" : "off";
        if (!profile.holderPolicy().hands().contains(hand)) {
            return SubmissionResult.rejected(RVP_FireSupportEndReason.TERMINAL_NOT_HELD);
        }
        RVP_FireSupportProfile.Munition munition = profile.munitions().get(request.munitionId());
        RVP_FireSupportProfile.FireMode fireMode = profile.fireModes().get(request.fireModeId());
        RVP_FireSupportProfile.PatternPreset pattern = profile.patterns().get(request.patternId());
        if (munition == null || fireMode == null || pattern == null) {
            return SubmissionResult.rejected(RVP_FireSupportEndReason.SELECTION_NOT_FOUND);
        }
        Map<String, Double> parameters = resolveParameters(pattern, request.parameters());
        if (parameters == null) {
            return SubmissionResult.rejected(RVP_FireSupportEndReason.INVALID_PARAMETERS);
        }

        ServerLevel level = player.m_284548_();
        if (!Double.isFinite(request.targetX()) || !Double.isFinite(request.targetZ())
                || !Double.isFinite(request.patternRotationDegrees()) || !Double.isFinite(request.inboundHeadingDegrees())) {
            return SubmissionResult.rejected(RVP_FireSupportEndReason.INVALID_TARGET);
        }
        // The border test uses the player's own y, because only the target's x and z are given.
        if (!level.m_6857_().m_61937_(BlockPos.m_274561_(request.targetX(), player.m_20186_(), request.targetZ()))) {
            return SubmissionResult.rejected(RVP_FireSupportEndReason.OUTSIDE_WORLD);
        }
        RVP_FireSupportProfile.Limits limits = profile.limits();
        double distance = horizontalDistance(player, request.targetX(), request.targetZ());
        // Both bounds are inclusive. For example, with limits of 10 to 300 m, a distance of
        // exactly 300 passes.
        if (distance < limits.minTargetDistanceM() || distance > limits.maxTargetDistanceM()) {
            return SubmissionResult.rejected(RVP_FireSupportEndReason.TARGET_OUT_OF_RANGE);
        }

        // The schedule: rounds per phase, none empty in total, within the limits, and short enough
        // to end inside the mission's time.
        List<Integer> rounds = new ArrayList<>();
        int totalRounds = 0;
        // The call duration counts toward the schedule. Worked example: call 40, one phase with
        // delay 10, 5 rounds, interval 4 and scale 1.5 gives an interval of round(6.0) = 6, so 40
        // + 10 + 4 × 6 = 74 ticks, which must not exceed maxMissionTicks.
        long scheduleTicks = profile.call().durationTicks();
        for (RVP_FireSupportProfile.Phase phase : fireMode.phases()) {
            // Negative round counts become 0. A phase that resolves to 0 rounds adds only its
            // delay.
            int count = Math.max(0, phase.rounds().resolve(parameters));
            rounds.add(count);
            totalRounds += count;
            scheduleTicks += Math.max(0, phase.delayTicks())
                    + (long) Math.max(0, count - 1) * intervalTicks(phase, fireMode);
        }
        // A total of 0 also covers a fire mode with no phases. That rejection is what lets the
        // Mission constructor read phase 0 safely.
        if (totalRounds <= 0 || totalRounds > limits.maxRounds() || totalRounds > munition.maxRoundsPerCall()
                || scheduleTicks > limits.maxMissionTicks()) {
            return SubmissionResult.rejected(RVP_FireSupportEndReason.INVALID_SCHEDULE);
        }

        List<RVP_FireSupportMissionWeapon> weapons = new ArrayList<>();
        // Every configured weapon must be valid, even one with weight 0. Such a weapon is checked
        // here but never added, so it can never be picked.
        for (RVP_FireSupportProfile.MunitionWeapon configuration : munition.weapons()) {
            RVP_FireSupportDeliveryFactory factory = RVP_FireSupportDeliveryTypes.get(configuration.deliveryType());
            RVP_FireSupportDelivery delivery = factory == null ? null : factory.create(configuration.delivery());
            if (delivery == null) {
                return SubmissionResult.rejected(RVP_FireSupportEndReason.DELIVERY_UNSUPPORTED);
            }
            RVP_WeaponData weaponData = CommonAssetsManager.vehicleWeaponManager().getIndex(configuration.weaponId())
                    .map(index -> index.data() instanceof RVP_WeaponData data ? data : null)
                    .orElse(null);
            // Only weapons that fire a projectile can be delivered.
            if (weaponData == null || !RVP_ProjectileEntityFactory.supports(weaponData.getWeaponKind())) {
                return SubmissionResult.rejected(RVP_FireSupportEndReason.WEAPON_UNAVAILABLE);
            }
            if (configuration.weight() > 0) {
                weapons.add(new RVP_FireSupportMissionWeapon(configuration, delivery, weaponData));
            }
        }
        if (weapons.isEmpty()) {
            return SubmissionResult.rejected(RVP_FireSupportEndReason.WEAPON_UNAVAILABLE);
        }

        // now is the caller's level time. Mission ticks later read the same level, so strikeTick
        // and deadlineTick share that clock.
        long now = level.m_46467_();
        int playerMissions = 0;
        for (Mission mission : MISSIONS.values()) {
            // A nonce is only compared with live missions. Once a mission ends, its nonce can be
            // submitted again.
            if (mission.nonce.equals(request.nonce())) {
                return SubmissionResult.rejected(RVP_FireSupportEndReason.NONCE_CONFLICT);
            }
            if (mission.callerId.equals(player.m_20148_())) {
                playerMissions++;
            }
        }
        if (playerMissions >= limits.maxMissionsPerPlayer()) {
            return SubmissionResult.rejected(RVP_FireSupportEndReason.PLAYER_MISSION_LIMIT);
        }
        if (MISSIONS.size() >= limits.maxMissionsGlobal()) {
            return SubmissionResult.rejected(RVP_FireSupportEndReason.GLOBAL_MISSION_LIMIT);
        }
        Long last = LAST_REQUEST_TICK.get(player.m_20148_());
        // Worked example: last at 1000 and a cooldown of 40. At 1030, 30 < 40, so the request is
        // refused; at 1040 it is accepted.
        if (last != null && now - last < limits.requestCooldownTicks()) {
            return SubmissionResult.rejected(RVP_FireSupportEndReason.REQUEST_COOLDOWN);
        }

        Mission mission = new Mission(player, level, request, profile, munition, fireMode, pattern, parameters,
                weapons, rounds, totalRounds, now);
        MISSIONS.put(mission.id, mission);
        LAST_REQUEST_TICK.put(player.m_20148_(), now);
        return new SubmissionResult(true, RVP_FireSupportEndReason.NONE, mission.id, mission.strikeTick, mission.deadlineTick);
    }

    /** The pattern's parameters: each request value accepted by its spec, defaults for the rest. */
    @Nullable
    private static Map<String, Double> resolveParameters(RVP_FireSupportProfile.PatternPreset pattern, Map<String, Double> requested) {
        // Every requested key must have a spec and a non-null value that spec.accept does not turn
        // into null. Any single failure refuses the whole map.
        Map<String, Double> resolved = new HashMap<>();
        for (Map.Entry<String, Double> entry : requested.entrySet()) {
            RVP_FireSupportProfile.ParameterSpec spec = pattern.parameters().get(entry.getKey());
            Double value = spec == null || entry.getValue() == null ? null : spec.accept(entry.getValue());
            if (value == null) {
                return null;
            }
            resolved.put(entry.getKey(), value);
        }
        // Defaults fill only names the request left out; putIfAbsent keeps accepted values.
        // Example: an empty request with a radius_m spec defaulting to 0 resolves to {radius_m:
        // 0}.
        pattern.parameters().forEach((name, spec) -> resolved.putIfAbsent(name, spec.defaultValue()));
        return Map.copyOf(resolved);
    }

    private static int intervalTicks(RVP_FireSupportProfile.Phase phase, RVP_FireSupportProfile.FireMode fireMode) {
        // The scaled interval is rounded to the nearest tick and clamped at 0. Example: 5 × 0.5 =
        // 2.5 rounds to 3.
        return (int) Math.max(0L, Math.round(phase.intervalTicks() * fireMode.intervalScale()));
    }

    private static double horizontalDistance(ServerPlayer player, double x, double z) {
        // Only x and z are compared, so the caller's height never affects range checks.
        double dx = x - player.m_20185_();
        double dz = z - player.m_20189_();
        return Math.sqrt(dx * dx + dz * dz);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Missions advance once per server tick, in its END phase. The method returns early when
        // no mission is running.
        if (event.phase != TickEvent.Phase.END || MISSIONS.isEmpty()) {
            return;
        }
        MinecraftServer server = event.getServer();
        Iterator<Mission> iterator = MISSIONS.values().iterator();
        while (iterator.hasNext()) {
            Mission mission = iterator.next();
            RVP_FireSupportEndReason reason = mission.tick(server);
            if (reason != RVP_FireSupportEndReason.NONE) {
                // Removing through the iterator avoids a ConcurrentModificationException on
                // MISSIONS. The mission is removed before end is called.
                iterator.remove();
                mission.end(server, reason);
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Both maps are static and would otherwise carry over to a later server started in the
        // same process.
        MISSIONS.clear();
        LAST_REQUEST_TICK.clear();
    }

    private static final class Mission {
        final UUID id = UUID.randomUUID();
        final UUID nonce;
        final UUID callerId;
        final ServerLevel level;
        final RVP_FireSupportRequest request;
        final RVP_FireSupportProfile profile;
        final RVP_FireSupportProfile.Munition munition;
        final RVP_FireSupportProfile.FireMode fireMode;
        final RVP_FireSupportProfile.PatternPreset pattern;
        final Map<String, Double> parameters;
        final List<RVP_FireSupportMissionWeapon> weapons;
        final List<Integer> rounds;
        final int totalRounds;
        final long strikeTick;
        final long deadlineTick;
        /**
         * Chunk keys (m_45588_) this mission holds tickets for. The size of this set is what
         * maxForcedChunks limits.
         */
        final Set<Long> tickets = new HashSet<>();
        RVP_FireSupportMissionState state = RVP_FireSupportMissionState.CALLING;
        /**
         * phase and roundInPhase give the position in the schedule. fired counts delivered rounds
         * across all phases and is the round index passed to the pattern.
         */
        int phase;
        int roundInPhase;
        int fired;
        long nextRoundTick;
        /**
         * The tick at which waiting for chunks began, or -1 when the mission is not waiting.
         */
        long waitingSince = -1L;
        @Nullable
        Vec3 pendingAim;
        @Nullable
        RVP_FireSupportMissionWeapon pendingWeapon;

        Mission(ServerPlayer caller, ServerLevel level, RVP_FireSupportRequest request, RVP_FireSupportProfile profile,
                RVP_FireSupportProfile.Munition munition, RVP_FireSupportProfile.FireMode fireMode,
                RVP_FireSupportProfile.PatternPreset pattern, Map<String, Double> parameters,
                List<RVP_FireSupportMissionWeapon> weapons, List<Integer> rounds, int totalRounds, long now) {
            this.nonce = request.nonce();
            this.callerId = caller.m_20148_();
            this.level = level;
            this.request = request;
            this.profile = profile;
            this.munition = munition;
            this.fireMode = fireMode;
            this.pattern = pattern;
            this.parameters = parameters;
            // The lists are copied, so later changes to the lists submit built cannot alter the
            // schedule.
            this.weapons = List.copyOf(weapons);
            this.rounds = List.copyOf(rounds);
            this.totalRounds = totalRounds;
            this.strikeTick = now + Math.max(0, profile.call().durationTicks());
            // The deadline counts from submission, just as scheduleTicks did, so an accepted
            // schedule fits inside it.
            this.deadlineTick = now + profile.limits().maxMissionTicks();
            // Only the first phase's delay is counted from strikeTick. Later phases count theirs
            // from the tick the previous phase finishes.
            this.nextRoundTick = strikeTick + Math.max(0, fireMode.phases().get(0).delayTicks());
        }

        /** NONE while the mission goes on, else the reason it ends. */
        RVP_FireSupportEndReason tick(MinecraftServer server) {
            long now = level.m_46467_();
            // The deadline is checked first, so it ends a mission in any state, including while it
            // waits for chunks.
            if (now > deadlineTick) {
                return RVP_FireSupportEndReason.CEASED;
            }
            ServerPlayer caller = server.m_6846_().m_11259_(callerId);
            if (state == RVP_FireSupportMissionState.CALLING) {
                RVP_FireSupportEndReason lost = checkCall(caller);
                if (lost != RVP_FireSupportEndReason.NONE) {
                    return lost;
                }
                // The call checks run on every tick until strikeTick. On that tick the state
                // switches to STRIKING and firing can begin within the same tick.
                if (now < strikeTick) {
                    return RVP_FireSupportEndReason.NONE;
                }
                state = RVP_FireSupportMissionState.STRIKING;
            }
            int firedThisTick = 0;
            // At most maxRoundsPerTick rounds fire per tick; rounds already due are left for later
            // ticks. Example: with a limit of 3 and an interval of 0, five due rounds fire as 3
            // now and 2 on the next tick.
            while (firedThisTick < profile.limits().maxRoundsPerTick() && now >= nextRoundTick) {
                if (phase >= rounds.size()) {
                    // Reached once the last phase is used up. nextRoundTick is not changed then,
                    // so the next pass through the loop ends here.
                    return RVP_FireSupportEndReason.COMPLETED;
                }
                RVP_FireSupportProfile.Phase current = fireMode.phases().get(phase);
                if (roundInPhase >= rounds.get(phase)) {
                    phase++;
                    roundInPhase = 0;
                    if (phase < rounds.size()) {
                        // A phase change does not count toward firedThisTick. With a delay of 0,
                        // the next phase can start firing on the same tick.
                        nextRoundTick = now + Math.max(0, fireMode.phases().get(phase).delayTicks());
                    }
                    continue;
                }
                // needsCaller phases also fail when the caller is dead. Every phase fails when the
                // caller is offline.
                if (current.needsCaller()) {
                    if (caller == null) {
                        return RVP_FireSupportEndReason.PLAYER_DISCONNECTED;
                    }
                    if (!caller.m_6084_()) {
                        return RVP_FireSupportEndReason.PLAYER_DIED;
                    }
                }
                if (caller == null) {
                    // Rounds are owned by their caller; without one none can be delivered.
                    return RVP_FireSupportEndReason.PLAYER_DISCONNECTED;
                }
                // A new aim and weapon are drawn only when no round is pending.
                if (pendingAim == null) {
                    pendingWeapon = pickWeapon();
                    pendingAim = aimColumn(current);
                }
                // The launch point is derived from the aim column with y 0, before the ground
                // height is looked up.
                Vec3 launch = pendingWeapon.delivery().launchPoint(pendingAim, request.inboundHeadingDegrees());
                // Both chunks are ticketed before either is tested. A refused ticket ends the
                // mission instead of waiting forever.
                if (!hold(pendingAim) || !hold(launch)) {
                    return RVP_FireSupportEndReason.CHUNK_LIMIT;
                }
                if (!loaded(pendingAim) || !loaded(launch)) {
                    if (waitingSince < 0L) {
                        waitingSince = now;
                    }
                    // The timeout is strict. Example: waiting since 1000 with a timeout of 100,
                    // tick 1100 still waits and tick 1101 fails.
                    if (now - waitingSince > profile.strike().chunkTimeoutTicks()) {
                        return RVP_FireSupportEndReason.CHUNK_TIMEOUT;
                    }
                    // Returning ends this tick's loop; the same round is retried on the next tick.
                    return RVP_FireSupportEndReason.NONE;
                }
                waitingSince = -1L;
                // The aim's y is taken from level.m_6924_ at the floored column, using OCEAN_FLOOR
                // for munitions that ignore fluids and MOTION_BLOCKING otherwise.
                Heightmap.Types ground = munition.ignoreFluids() ? Heightmap.Types.OCEAN_FLOOR : Heightmap.Types.MOTION_BLOCKING;
                Vec3 aim = new Vec3(pendingAim.f_82479_,
                        level.m_6924_(ground, (int) Math.floor(pendingAim.f_82479_), (int) Math.floor(pendingAim.f_82481_)),
                        pendingAim.f_82481_);
                RVP_FireSupportEndReason delivered = pendingWeapon.delivery().deliver(new RVP_FireSupportDelivery.Round(
                        level, caller, pendingWeapon.weaponData(), aim, request.inboundHeadingDegrees()));
                // Any non-NONE reason from the delivery ends the whole mission.
                if (delivered != RVP_FireSupportEndReason.NONE) {
                    return delivered;
                }
                // The pending round is cleared only after a successful delivery, so the next pass
                // draws a fresh aim.
                pendingAim = null;
                pendingWeapon = null;
                roundInPhase++;
                fired++;
                firedThisTick++;
                // The next round is timed from this tick, not from the previous nextRoundTick. A
                // tick delayed by chunk loading therefore pushes all later rounds back.
                nextRoundTick = now + intervalTicks(current, fireMode);
            }
            // Reports completion as soon as every round has fired, even when the loop stopped at
            // the per-tick cap.
            return fired >= totalRounds ? RVP_FireSupportEndReason.COMPLETED : RVP_FireSupportEndReason.NONE;
        }

        /** What ends the mission during the call, by the call stage's rules. */
        private RVP_FireSupportEndReason checkCall(@Nullable ServerPlayer caller) {
            RVP_FireSupportProfile.CallStage call = profile.call();
            if (caller == null) {
                // Without cancelOnDisconnect, an offline caller survives the call stage. The
                // strike still fails if the caller is offline when a round is due.
                return call.cancelOnDisconnect() ? RVP_FireSupportEndReason.PLAYER_DISCONNECTED : RVP_FireSupportEndReason.NONE;
            }
            if (call.cancelOnDeath() && !caller.m_6084_()) {
                return RVP_FireSupportEndReason.PLAYER_DIED;
            }
            if (call.cancelOnDimensionChange() && caller.m_9236_() != level) {
                return RVP_FireSupportEndReason.TERMINAL_LOST;
            }
            // Only the maximum distance is rechecked here; the minimum is not.
            if (call.cancelOnRangeLoss()
                    && horizontalDistance(caller, request.targetX(), request.targetZ()) > profile.limits().maxTargetDistanceM()) {
                return RVP_FireSupportEndReason.TARGET_OUT_OF_RANGE;
            }
            return RVP_FireSupportEndReason.NONE;
        }

        /** A weapon of the munition, by weight. */
        private RVP_FireSupportMissionWeapon pickWeapon() {
            int total = 0;
            for (RVP_FireSupportMissionWeapon weapon : weapons) {
                total += weapon.configuration().weight();
            }
            // The weight total is always positive, because only weapons with weight above 0 were
            // added. Example: weights 3 and 1 with pick 2 give 2 − 3 < 0, so the first weapon;
            // pick 3 gives 0 and then −1, so the second weapon.
            int pick = level.f_46441_.m_188503_(total);
            for (RVP_FireSupportMissionWeapon weapon : weapons) {
                pick -= weapon.configuration().weight();
                if (pick < 0) {
                    return weapon;
                }
            }
            return weapons.get(weapons.size() - 1);
        }

        /** The aim column (y unused) of the next round: the pattern's offset, scaled and rotated. */
        private Vec3 aimColumn(RVP_FireSupportProfile.Phase current) {
            // A phase may name its own pattern. An unknown id falls back to the mission's pattern.
            RVP_FireSupportProfile.PatternPreset preset = current.patternId() == null ? pattern
                    : profile.patterns().getOrDefault(current.patternId(), pattern);
            Vec3 offset = preset.pattern().offset(fired, totalRounds, parameters, level.f_46441_)
                    .m_82490_(fireMode.dispersionScale());
            // The rotation is standard 2D rotation of the offset about the target. Example: offset
            // (2, 0, 0) at 90° gives cos 0 and sin 1, landing at targetX, targetZ + 2.
            double rotation = Math.toRadians(request.patternRotationDegrees());
            double cos = Math.cos(rotation);
            double sin = Math.sin(rotation);
            return new Vec3(request.targetX() + offset.f_82479_ * cos - offset.f_82481_ * sin, 0.0D,
                    request.targetZ() + offset.f_82479_ * sin + offset.f_82481_ * cos);
        }

        /** Keeps the point's chunk loaded for the mission; false when that passes the chunk limit. */
        private boolean hold(Vec3 point) {
            // Flooring before the shift puts negative coordinates in the right chunk. x = −0.5
            // floors to −1, which maps to chunk −1, whereas a plain cast would give chunk 0.
            ChunkPos chunk = new ChunkPos((int) Math.floor(point.f_82479_) >> 4, (int) Math.floor(point.f_82481_) >> 4);
            // A chunk already held costs nothing more and always succeeds.
            if (tickets.contains(chunk.m_45588_())) {
                return true;
            }
            if (tickets.size() >= profile.limits().maxForcedChunks()) {
                return false;
            }
            tickets.add(chunk.m_45588_());
            level.m_7726_().m_8387_(TICKET, chunk, TICKET_DISTANCE, id);
            return true;
        }

        private boolean loaded(Vec3 point) {
            // Only a non-null result from m_7131_ counts as loaded.
            return level.m_7726_().m_7131_((int) Math.floor(point.f_82479_) >> 4, (int) Math.floor(point.f_82481_) >> 4) != null;
        }

        void end(MinecraftServer server, RVP_FireSupportEndReason reason) {
            // Only COMPLETED and CEASED keep their own state; every other reason maps to FAILED.
            state = switch (reason) {
                case COMPLETED -> RVP_FireSupportMissionState.COMPLETED;
                case CEASED -> RVP_FireSupportMissionState.CEASED;
                default -> RVP_FireSupportMissionState.FAILED;
            };
            // Each ticket is removed with the same type, distance and id it was added with.
            // Without this step the mission's chunks would keep their tickets.
            for (long chunk : tickets) {
                level.m_7726_().m_8438_(TICKET, new ChunkPos(chunk), TICKET_DISTANCE, id);
            }
            tickets.clear();
            ServerPlayer caller = server.m_6846_().m_11259_(callerId);
            if (caller != null) {
                // The message key is built from the lowercase reason name. For example,
                // CHUNK_TIMEOUT gives message.ywzj_rvp.fire_support.ended.chunk_timeout. An
                // offline caller gets no message.
                caller.m_5661_(Component.m_237115_("message.ywzj_rvp.fire_support.ended." + reason.name().toLowerCase(Locale.ROOT)), true);
            }
        }
    }
}
