/*
 * Decides each tick which virtual missiles every player in a level should see, and sends each
 * player a snapshot of those missiles plus departure notices for ones dropped since the last send.
 * The server tick handler picks the levels to sync; syncLevel samples every live trajectory entity
 * once, filters candidates per player by range, ownership and radar contacts, ranks them, trims to
 * the packet size limit, then diffs against that player's previous set. Per-player Observer state
 * (dimension, sequence, last sent entries) lives in OBSERVERS and is reset on logout, dimension
 * change and server stop.
 */
package org.zenmerio.rvp.virtualflight.server;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

import org.zenmerio.rvp.entity.projectile.RVP_MissileEntity;
import org.zenmerio.rvp.guidance.trajectorymath.virtualguidance.RVP_VirtualTrajectoryState;
import org.zenmerio.rvp.network.RVP_Network;
import org.zenmerio.rvp.network.remotevisibility.S2CVirtualMissileVisualSnapshot;
import org.zenmerio.rvp.radar.RVP_ExternalRadarLinkHelper;
import org.zenmerio.rvp.virtualflight.common.RVP_VirtualFlightPhase;
import org.zenmerio.rvp.weapon.data.RVP_WeaponData;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.vehicle.part.PartUnit;
import org.zenmerio.vehicle.vehicle.part.RadarUnit;

@Mod.EventBusSubscriber(modid = "ywzj_rvp", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RVP_VirtualMissileVisualSync {
    /**
     * isVisible compares squared distance against these values squared, so NEAR_RANGE admits any
     * missile within 4096 blocks horizontally and FAR_RANGE caps owned or radar-discovered
     * missiles at 8192 blocks.
     */
    public static final double NEAR_RANGE = 64.0D * 64.0D;
    public static final double FAR_RANGE = 128.0D * 64.0D;

    /**
     * Keyed by player UUID; an entry is created lazily the first time a player is synced and
     * removed on logout.
     */
    private static final Map<UUID, Observer> OBSERVERS = new HashMap<>();
    /**
     * Levels queued by requestSync; each is synced on the next end-of-tick pass, then removed from
     * the set.
     */
    private static final Set<ResourceLocation> DIRTY_LEVELS = new HashSet<>();
    /**
     * Sent in every message and replaced when the server stops, so snapshots from an earlier run
     * carry a different session.
     */
    private static UUID sessionId = UUID.randomUUID();

    private RVP_VirtualMissileVisualSync() {}

    public static void requestSync(ServerLevel level) {
        DIRTY_LEVELS.add(level.m_46472_().m_135782_());
    }

    /**
     * LOWEST priority so other handlers of the tick event run first, letting missile state settled
     * during the tick go out in the same tick.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        for (ServerLevel level : event.getServer().m_129785_()) {
            // remove both tests and clears the flag, so one requestSync causes at most one extra
            // sync.
            boolean dirty = DIRTY_LEVELS.remove(level.m_46472_().m_135782_());
            // Levels without pending changes are only synced every second tick
            if (dirty || event.getServer().m_129921_() % 2 == 0) syncLevel(level);
        }
    }

    public static void syncLevel(ServerLevel level) {
        long start = System.nanoTime();
        List<Candidate> candidates = new ArrayList<>();
        RVP_VirtualMissileSavedData saved = RVP_VirtualMissileSavedData.get(level);
        for (RVP_VirtualMissileState state : saved.states()) {
            RVP_MissileEntity missile = state.trajectoryEntity;
            // Skips states from another dimension and any whose trajectory entity is missing, not
            // m_6084_, or marked invalidated.
            if (!state.dimension.equals(level.m_46472_().m_135782_()) || missile == null
                    || !missile.m_6084_() || state.trajectoryEntityInvalidated) continue;
            // A missile whose sample throws IllegalArgumentException is left out of this pass
            // only; the other candidates are still sent.
            try {
                candidates.add(new Candidate(sample(missile, state.phase), state.ownerUuid,
                        state.shooterVehicleUuid, missile.rvp$isHitlActive()));
            } catch (IllegalArgumentException ignored) { }
        }
        List<Candidate> immutableCandidates = List.copyOf(candidates);
        int sentEntries = 0;
        int sentBytes = 0;
        for (ServerPlayer player : level.m_6907_()) {
            // When the observer last saw a different dimension, its previous set is cleared so no
            // departures are sent for missiles from the old level.
            Observer observer = OBSERVERS.computeIfAbsent(player.m_20148_(), ignored -> new Observer());
            if (!level.m_46472_().m_135782_().equals(observer.dimension)) {
                observer.previous = Map.of();
                observer.dimension = level.m_46472_().m_135782_();
            }
            // Only a player whose m_20202_ entity is an AbstractVehicle gets radar contacts and
            // vehicle ownership.
            AbstractVehicle vehicle = player.m_20202_() instanceof AbstractVehicle current ? current : null;
            Set<UUID> discovered = new HashSet<>();
            Set<UUID> locked = new HashSet<>();
            if (vehicle != null) {
                collectContacts(vehicle, discovered, locked);
                // Contacts from a linked relay vehicle are merged in, so missiles seen by that
                // radar count as discovered here too.
                RVP_ExternalRadarLinkHelper.getLinkedRelayVehicle(vehicle)
                        .ifPresent(relay -> collectContacts(relay, discovered, locked));
            }
            List<Choice> choices = new ArrayList<>();
            for (Candidate candidate : immutableCandidates) {
                S2CVirtualMissileVisualSnapshot.Entry entry = candidate.entry();
                double dx = entry.position().f_82479_ - player.m_20185_();
                double dz = entry.position().f_82481_ - player.m_20189_();
                // Only horizontal distance is used; height difference does not affect visibility
                // or ranking.
                double distanceSquared = dx * dx + dz * dz;
                // A missile counts as owned if this player fired it or the player is in the
                // vehicle that fired it.
                boolean owned = player.m_20148_().equals(candidate.ownerUuid)
                        || vehicle != null && vehicle.m_20148_().equals(candidate.vehicleUuid);
                // The owner always receives a missile while its controlled flag is set, whatever
                // the range.
                if (!isVisible(distanceSquared, owned, discovered.contains(entry.flightUuid()))
                        && !(candidate.controlled && player.m_20148_().equals(candidate.ownerUuid))) continue;
                // retained marks entries sent in the previous message, which select favours to
                // keep the picture stable.
                choices.add(new Choice(entry, owned, locked.contains(entry.flightUuid()),
                        distanceSquared, observer.previous.containsKey(entry.flightUuid())));
            }
            List<S2CVirtualMissileVisualSnapshot.Entry> selected = select(choices);
            // Departures are computed against the trimmed selection, so they must be recomputed
            // each time an entry is dropped.
            List<S2CVirtualMissileVisualSnapshot.Departure> departures =
                    departures(level, saved, observer.previous, selected);
            // Drop the lowest-priority entries until the packet fits the size limit
            while (S2CVirtualMissileVisualSnapshot.encodedSize(observer.dimension, selected, departures) > 65_536
                    && !selected.isEmpty()) {
                // The list is in priority order, so the last element is the least important;
                // dropping it may add a departure for it if it was sent before.
                selected.remove(selected.size() - 1);
                departures = departures(level, saved, observer.previous, selected);
            }
            // Nothing was shown and nothing is shown now, so no message is needed; once a player's
            // set empties, one final message carries the departures and later passes send nothing.
            if (selected.isEmpty() && observer.previous.isEmpty()) continue;
            S2CVirtualMissileVisualSnapshot message = new S2CVirtualMissileVisualSnapshot(
                    observer.dimension, sessionId, ++observer.sequence,
                    level.m_46467_(), selected, departures);
            Map<UUID, S2CVirtualMissileVisualSnapshot.Entry> identities = new LinkedHashMap<>();
            for (S2CVirtualMissileVisualSnapshot.Entry entry : selected) identities.put(entry.flightUuid(), entry);
            // The new previous set keeps only the entries just sent, which is what the next pass
            // diffs against.
            observer.previous = Map.copyOf(identities);
            sentEntries += selected.size();
            sentBytes += S2CVirtualMissileVisualSnapshot.encodedSize(observer.dimension, selected, departures);
            RVP_Network.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), message);
        }
        // With debugging on, one summary line per level every 200 server ticks.
        if (RVP_VirtualMissileDebug.isEnabled()
                && level.m_7654_().m_129921_() % 200 == 0) {
            LogUtils.getLogger().info(
                    "[RVP][VirtualVisual] dimension={} candidates={} entries={} bytes={} nanos={}",
                    level.m_46472_().m_135782_(), candidates.size(), sentEntries, sentBytes,
                    System.nanoTime() - start);
        }
    }

    /**
     * Example: a missile 5000 blocks away is outside 4096 so it is visible only if owned or
     * discovered; at 9000 blocks it is never visible here, though the controlled-owner rule in
     * syncLevel still admits it. NaN or negative inputs are rejected.
     */
    static boolean isVisible(double distanceSquared, boolean owned, boolean discovered) {
        return Double.isFinite(distanceSquared) && distanceSquared >= 0D
                && distanceSquared <= FAR_RANGE * FAR_RANGE
                && (distanceSquared <= NEAR_RANGE * NEAR_RANGE || owned || discovered);
    }

    /**
     * Orders by locked first, owned first, 256-block distance bucket, previously sent first, exact
     * distance, then flight UUID so ties are deterministic; keeps the top 128. Example: missiles
     * at 100 and 200 blocks share bucket 0, so a retained one at 200 precedes a new one at 100,
     * but one at 300 falls in bucket 1 and comes after both.
     */
    static List<S2CVirtualMissileVisualSnapshot.Entry> select(List<Choice> choices) {
        return new ArrayList<>(choices.stream()
                .sorted(Comparator.comparing(Choice::locked).reversed()
                        .thenComparing(Choice::owned, Comparator.reverseOrder())
                        .thenComparingLong(choice -> (long) (Math.sqrt(choice.distanceSquared()) / 256D))
                        .thenComparing(Choice::retained, Comparator.reverseOrder())
                        .thenComparingDouble(Choice::distanceSquared)
                        .thenComparing(choice -> choice.entry().flightUuid()))
                .limit(128).map(Choice::entry).toList());
    }

    /**
     * Builds a wire entry from the missile's midcourse snapshot, with the motor phase chosen as
     * IDLE when not burning, SECOND_PULSE while the second pulse burns, else PRIMARY.
     */
    static S2CVirtualMissileVisualSnapshot.Entry sample(RVP_MissileEntity missile, RVP_VirtualFlightPhase phase) {
        RVP_VirtualMissileSnapshot snapshot = missile.createVirtualMidcourseSnapshot();
        RVP_VirtualTrajectoryState trajectory = snapshot.trajectory();
        RVP_WeaponData data = missile.getRvpData();
        boolean burning = data != null && data.getProjectileData().hasRocketEngine()
                && missile.isMotorBurningNow();
        boolean second = burning && missile.isSecondMotorPulseBurningNow();
        // For a second pulse the end tick is its start tick plus its burn time; otherwise the
        // primary burn end tick.
        long endTick = second
                ? (long) trajectory.secondPulseStartTick() + snapshot.secondPulseBurnTimeTick()
                : snapshot.motorBurnEndTick();
        // Remaining burn is clamped to 0 to 1200 ticks; for example an end tick of 150 at flight
        // tick 100 gives 50, and 0 when not burning.
        int remaining = burning ? (int) Math.max(0L,
                Math.min(1_200L, endTick - trajectory.flightTick())) : 0;
        return new S2CVirtualMissileVisualSnapshot.Entry(missile.m_20148_(), missile.m_19879_(),
                missile.getWeaponId(), trajectory.position(), trajectory.velocity(),
                trajectory.yRot(), trajectory.xRot(), trajectory.flightTick(), phase,
                !burning ? S2CVirtualMissileVisualSnapshot.MotorPhase.IDLE
                        : second ? S2CVirtualMissileVisualSnapshot.MotorPhase.SECOND_PULSE
                        : S2CVirtualMissileVisualSnapshot.MotorPhase.PRIMARY,
                remaining, missile.ticksUntilMotorStopsBurning(), snapshot.guidancePhase());
    }

    /**
     * Adds every m_6084_ radar contact of each switched-on radar to discovered and each radar's
     * locked target to locked; a destroyed or unpowered vehicle contributes nothing.
     */
    private static void collectContacts(AbstractVehicle vehicle, Set<UUID> discovered, Set<UUID> locked) {
        if (vehicle.isDestroyed() || !vehicle.hasPower()) return;
        for (PartUnit<?> part : vehicle.getPartUnits()) {
            if (part instanceof RadarUnit radar && radar.isOn()) {
                for (RadarUnit.DetectedObject contact : radar.getDetectedEntities().values()) {
                    if (contact.entity != null && contact.entity.m_6084_()) discovered.add(contact.entity.m_20148_());
                }
                Entity target = radar.getLockedEntity();
                if (target != null && target.m_6084_()) locked.add(target.m_20148_());
            }
        }
    }

    /**
     * Classifies each previously sent missile missing from the new selection: still in saved data
     * means out of scope; a real missile entity found alive with the same entity id means it was
     * restored and a fresh sample is attached; otherwise terminated.
     */
    private static List<S2CVirtualMissileVisualSnapshot.Departure> departures(ServerLevel level,
            RVP_VirtualMissileSavedData saved,
            Map<UUID, S2CVirtualMissileVisualSnapshot.Entry> previous,
            List<S2CVirtualMissileVisualSnapshot.Entry> selected) {
        Set<UUID> incoming = new HashSet<>();
        for (S2CVirtualMissileVisualSnapshot.Entry entry : selected) incoming.add(entry.flightUuid());
        List<S2CVirtualMissileVisualSnapshot.Departure> result = new ArrayList<>();
        for (S2CVirtualMissileVisualSnapshot.Entry old : previous.values()) {
            if (incoming.contains(old.flightUuid())) continue;
            if (saved.contains(old.flightUuid())) {
                result.add(new S2CVirtualMissileVisualSnapshot.Departure(old.flightUuid(), old.entityId(),
                        S2CVirtualMissileVisualSnapshot.DepartureReason.OUT_OF_SCOPE, null));
                continue;
            }
            Entity real = level.m_8791_(old.flightUuid());
            if (real instanceof RVP_MissileEntity missile && missile.m_6084_()
                    && missile.m_19879_() == old.entityId()) {
                result.add(new S2CVirtualMissileVisualSnapshot.Departure(old.flightUuid(), old.entityId(),
                        S2CVirtualMissileVisualSnapshot.DepartureReason.RESTORED,
                        sample(missile, RVP_VirtualFlightPhase.RESTORE_REQUESTED)));
            } else result.add(new S2CVirtualMissileVisualSnapshot.Departure(old.flightUuid(), old.entityId(),
                    S2CVirtualMissileVisualSnapshot.DepartureReason.TERMINATED, null));
        }
        return result;
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        OBSERVERS.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
        Observer observer = OBSERVERS.get(event.getEntity().m_20148_());
        if (observer != null) {
            observer.previous = Map.of();
            observer.dimension = null;
        }
        // Queue the player's new level so the first snapshot there goes out on the next tick
        // rather than waiting for an even tick.
        if (event.getEntity().m_9236_() instanceof ServerLevel level) requestSync(level);
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        OBSERVERS.clear();
        DIRTY_LEVELS.clear();
        sessionId = UUID.randomUUID();
    }

    /**
     * One sampled missile per pass, shared by all players; controlled comes from rvp$isHitlActive.
     */
    private record Candidate(S2CVirtualMissileVisualSnapshot.Entry entry, UUID ownerUuid,
                             UUID vehicleUuid, boolean controlled) { }

    record Choice(S2CVirtualMissileVisualSnapshot.Entry entry, boolean owned, boolean locked,
                  double distanceSquared, boolean retained) { }

    /**
     * Mutable per-player state, only touched from the server tick and event handlers.
     */
    private static final class Observer {
        private ResourceLocation dimension;
        private long sequence;
        private Map<UUID, S2CVirtualMissileVisualSnapshot.Entry> previous = Map.of();
    }
}
