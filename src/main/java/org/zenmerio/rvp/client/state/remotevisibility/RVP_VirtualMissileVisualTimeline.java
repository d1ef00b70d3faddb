/*
 * Reconstructs one virtual missile's pose and effect timing from server snapshots, and filters
 * whole snapshots before they reach it. A timeline keeps the newest entry and, when consecutive
 * cruise samples arrive close enough, the one before it; sample moves a server-time cursor between
 * or past them by client ticks elapsed since receipt. accept decides whether a new entry extends
 * the pair or restarts it, and restore freezes the timeline on a final sample for a short handoff.
 * Freshness, expiry and motor timing all count from the client tick of the last receipt, so
 * callers must pass ticks from one clock.
 */
package org.zenmerio.rvp.client.state.remotevisibility;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.zenmerio.rvp.network.remotevisibility.S2CVirtualMissileVisualSnapshot;
import org.zenmerio.rvp.virtualflight.common.RVP_VirtualFlightPhase;

/**
 * Pure client pose and effect policy for a virtual cruise proxy.
 *
 * <p>Pose reconstruction targets two ticks behind the newest sample and
 * extrapolates at most five ticks past it. Larger or phase-changing gaps
 * replace the pair and hold the newest sample instead of interpolating.
 *
 * <p>Effects are queried at the current animation time: a proxy whose newest
 * packet is older than five ticks emits no new trail fragments, effects stop
 * after ten ticks without a packet, and the whole proxy expires after twenty.
 */
public final class RVP_VirtualMissileVisualTimeline {

    /**
     * Also doubles the jump allowance in accept.
     */
    private static final double BUFFER_TICKS = 2.0D;

    public static final int FREEZE_TICKS = 5;

    public static final int EFFECT_TIMEOUT_TICKS = 10;

    public static final int MODEL_TIMEOUT_TICKS = 20;

    /**
     * A restored timeline expires this many client ticks after restore, sooner than the model
     * timeout.
     */
    public static final int HANDOFF_TICKS = 10;

    public record Pose(Vec3 position, float yaw, float pitch, int flightTick) {
    }

    /**
     * Rejects snapshots from another session and stale or duplicate traffic,
     * tracking sequence and server time per dimension.
     */
    public static final class ReceiptGate {

        /**
         * Latched from the first accepted message; messages from another session are refused until
         * disconnect.
         */
        private UUID session;
        private final Map<ResourceLocation, Long> sequences =
                new HashMap<>();
        private final Map<ResourceLocation, Long> serverTicks =
                new HashMap<>();

        /**
         * Accepts only a message for the given dimension, from the latched session, with a
         * strictly higher sequence and a server time no lower than the last accepted one there;
         * the -1 defaults let sequence 0 and time 0 through first. Equal server times pass, so
         * several messages in one tick can each apply.
         */
        public boolean accept(S2CVirtualMissileVisualSnapshot message, ResourceLocation dimension) {
            if (!dimension.equals(message.dimension())
                    || session != null && !session.equals(message.sessionId())
                    || message.sequence() <= sequences.getOrDefault(dimension, -1L)
                    || message.serverGameTime() < serverTicks.getOrDefault(dimension, -1L)) {
                return false;
            }
            if (session == null) {
                session = message.sessionId();
            }
            sequences.put(dimension, message.sequence());
            serverTicks.put(dimension, message.serverGameTime());
            return true;
        }

        public void disconnect() {
            session = null;
            sequences.clear();
            serverTicks.clear();
        }
    }

    /**
     * previous is read only while paired is true.
     */
    private S2CVirtualMissileVisualSnapshot.Entry previous;
    private S2CVirtualMissileVisualSnapshot.Entry latest;
    private long previousServerTick;
    private long latestServerTick;
    /**
     * Client tick of the last accepted entry or restore; the base of every age check.
     */
    private long receivedTick;
    /**
     * Cursor value at that receipt, from which cursor() advances by elapsed client ticks.
     */
    private double cursorAtReceipt;
    private boolean paired;
    private boolean restored;
    /**
     * Set by the last accept: whether the trail must be cut.
     */
    private boolean breaksTrail;

    /**
     * A new timeline is unpaired, so it holds the first sample until a second one arrives.
     */
    public RVP_VirtualMissileVisualTimeline(S2CVirtualMissileVisualSnapshot.Entry first,
                                            long serverTick,
                                            long clientTick) {
        this.latest = this.previous = first;
        this.latestServerTick = this.previousServerTick = serverTick;
        this.receivedTick = clientTick;
        this.cursorAtReceipt = serverTick;
    }

    /**
     * Refuses restored timelines, older server ticks and entries for another flight, entity or
     * weapon. The cursor is read before any field changes so the new cursor can continue from the
     * old position.
     */
    public boolean accept(S2CVirtualMissileVisualSnapshot.Entry entry,
                          long serverTick,
                          long clientTick) {
        if (restored
                || serverTick < latestServerTick
                || !entry.flightUuid().equals(latest.flightUuid())
                || entry.entityId() != latest.entityId()
                || !entry.weaponId().equals(latest.weaponId())) {
            return false;
        }
        double cursor = cursor(clientTick);
        // Allowed jump is the newest speed times (server-tick gap plus five) times two, but at
        // least 64 blocks. Example: speed 10 and gap 1 give 10 × 6 × 2 = 120; speed 3 and gap 2
        // give 42, raised to 64.
        double maxJump = Math.max(
                64.0D,
                latest.velocity().length()
                        * (Math.max(0L, serverTick - latestServerTick)
                        + FREEZE_TICKS)
                        * BUFFER_TICKS);
        // More than five client ticks since the last receipt is a discontinuity even when the
        // position fits.
        boolean discontinuity = clientTick - receivedTick > FREEZE_TICKS
                || entry.position().distanceToSqr(latest.position())
                > maxJump * maxJump;
        breaksTrail = discontinuity || paused(latest) || paused(entry);
        // A newer, continuous cruise sample moves the old newest into previous and pairs them; a
        // break or non-cruise phase restarts with the entry alone; an equal server tick with
        // neither replaces only latest and keeps the pairing as it was.
        if (serverTick > latestServerTick && !discontinuity
                && !paused(latest) && !paused(entry)) {
            previous = latest;
            previousServerTick = latestServerTick;
            paired = true;
        } else if (discontinuity || paused(latest) || paused(entry)) {
            previous = entry;
            previousServerTick = serverTick;
            paired = false;
        }
        latest = entry;
        latestServerTick = serverTick;
        receivedTick = clientTick;
        // When paired the cursor never steps back and lags the newest sample by two ticks: cursor
        // 101.0 with a new sample at 104 gives 102.0; unpaired, it sits on the newest tick.
        this.cursorAtReceipt = paired
                ? Math.max(cursor, serverTick - BUFFER_TICKS)
                : serverTick;
        return true;
    }

    /**
     * After this, accept refuses entries, sample holds the final sample, effects are not fresh,
     * and expired turns true HANDOFF_TICKS after this client tick.
     */
    public void restore(S2CVirtualMissileVisualSnapshot.Entry finalSample,
                        long serverTick,
                        long clientTick) {
        latest = finalSample;
        previous = finalSample;
        latestServerTick = previousServerTick = serverTick;
        receivedTick = clientTick;
        cursorAtReceipt = serverTick;
        paired = false;
        restored = true;
    }

    /**
     * Holds the newest sample when unpaired, outside cruise or restored; otherwise interpolates
     * the pair while the cursor is not past the newest tick, else extrapolates along the newest
     * velocity for at most five ticks. Example: pair at server ticks 100 and 104 with cursor 102
     * gives the midpoint, fraction 0.5.
     */
    public Pose sample(double clientTick) {
        double cursor = cursor(clientTick);
        Vec3 position;
        float yaw;
        float pitch;
        double flight;
        if (!paired || paused(latest) || restored) {
            position = latest.position();
            yaw = latest.yaw();
            pitch = latest.pitch();
            flight = latest.flightTick();
        } else if (cursor <= latestServerTick && latestServerTick > previousServerTick) {
            double fraction = Mth.clamp(
                    (cursor - previousServerTick) / (double) (latestServerTick - previousServerTick),
                    0.0D,
                    1.0D);
            position = previous.position().lerp(latest.position(), fraction);
            yaw = Mth.rotLerp((float) fraction, previous.yaw(), latest.yaw());
            pitch = Mth.rotLerp((float) fraction, previous.pitch(), latest.pitch());
            flight = Mth.lerp(fraction, previous.flightTick(), latest.flightTick());
        } else {
            double extrapolation = Mth.clamp(cursor - latestServerTick, 0.0D, FREEZE_TICKS);
            position = latest.position().add(latest.velocity().scale(extrapolation));
            yaw = latest.yaw();
            pitch = latest.pitch();
            flight = latest.flightTick() + extrapolation;
        }
        // The flight tick is clamped to 0..Integer.MAX_VALUE and truncated toward zero.
        return new Pose(position, yaw, pitch,
                (int) Math.min(Integer.MAX_VALUE, Math.max(0.0D, flight)));
    }

    /**
     * Idle once effects are stale or the newest sample is idle; otherwise the phase lasts as many
     * client ticks after receipt as the burn had left, with no elapsed time outside cruise.
     * Example: 3 burn ticks left and 4 ticks since receipt give IDLE.
     */
    public S2CVirtualMissileVisualSnapshot.MotorPhase motorPhase(long clientTick) {
        if (!effectsFresh(clientTick)
                || latest.motorPhase() == S2CVirtualMissileVisualSnapshot.MotorPhase.IDLE) {
            return S2CVirtualMissileVisualSnapshot.MotorPhase.IDLE;
        }
        long elapsed = paused(latest) ? 0L : Math.max(0L, clientTick - receivedTick);
        return elapsed <= latest.motorBurnRemainingTicks() ? latest.motorPhase()
                : S2CVirtualMissileVisualSnapshot.MotorPhase.IDLE;
    }

    public int motorRemaining(long clientTick) {
        return remaining(latest.motorBurnRemainingTicks(), clientTick);
    }

    public int trailHoldRemaining(long clientTick) {
        return remaining(latest.trailHoldRemainingTicks(), clientTick);
    }

    /**
     * True after more than twenty ticks without a packet, or at ten ticks once restored.
     */
    public boolean expired(long clientTick) {
        return clientTick - receivedTick > MODEL_TIMEOUT_TICKS
                || restored && clientTick - receivedTick >= HANDOFF_TICKS;
    }

    /**
     * A client tick earlier than the receipt tick also counts as not fresh.
     */
    public boolean effectsFresh(long clientTick) {
        return !restored && clientTick >= receivedTick
                && clientTick - receivedTick <= EFFECT_TIMEOUT_TICKS;
    }

    /**
     * The motor check also requires fresh effects, through motorPhase.
     */
    public boolean canEmitTrail(long clientTick) {
        return !paused(latest) && clientTick - receivedTick <= FREEZE_TICKS
                && motorPhase(clientTick)
                != S2CVirtualMissileVisualSnapshot.MotorPhase.IDLE;
    }

    public S2CVirtualMissileVisualSnapshot.Entry latest() {
        return latest;
    }

    public boolean restored() {
        return restored;
    }

    public boolean stale(long clientTick) {
        return clientTick - receivedTick > FREEZE_TICKS;
    }

    public boolean breaksTrail() {
        return breaksTrail;
    }

    /**
     * Applies the elapsed/remaining burn ratio to the configured boost.
     *
     * <p>A sample at the first flight tick therefore starts at the full
     * configured multiplier, while a later snapshot that is already inside the
     * burn starts partway down the remaining curve.
     */
    public float launchBoostFactor(float configuredBoost, double clientTick) {
        // Only the primary phase boosts, and endTick is at least 1 so the division is defined.
        // Example: newest flight tick 20 with 20 burn ticks left gives endTick 40; a sampled
        // flight tick of 30 leaves fade 0.25, so a boost of 3 yields 1 + 2 × 0.25 = 1.5.
        if (latest.motorPhase() != S2CVirtualMissileVisualSnapshot.MotorPhase.PRIMARY
                || configuredBoost == 1.0F) {
            return 1.0F;
        }
        long endTick = Math.max(1L, (long) latest.flightTick()
                + latest.motorBurnRemainingTicks());
        float fade = Mth.clamp(
                1.0F - (float) sample(clientTick).flightTick() / endTick,
                0.0F,
                1.0F);
        return 1.0F + (configuredBoost - 1.0F) * fade;
    }

    /**
     * Unpaired, non-cruise or restored timelines pin the cursor to the newest server tick;
     * otherwise it advances one server tick per client tick since receipt, at most five, and never
     * past five ticks beyond the newest sample. Example: 102 at receipt, three ticks later 105,
     * one tick past a newest tick of 104.
     */
    private double cursor(double clientTick) {
        if (!paired || paused(latest) || restored) {
            return latestServerTick;
        }
        return Math.min(
                latestServerTick + FREEZE_TICKS,
                cursorAtReceipt
                        + Mth.clamp(clientTick - receivedTick, 0.0D, FREEZE_TICKS));
    }

    /**
     * Counts down from the newest sample's value by client ticks since receipt, never below zero;
     * outside cruise it does not count down.
     */
    private int remaining(int ticks, long clientTick) {
        long elapsed = paused(latest) ? 0L : Math.max(0L, clientTick - receivedTick);
        return (int) Math.max(0L, ticks - elapsed);
    }

    /**
     * Any phase other than virtual cruise counts as paused.
     */
    private static boolean paused(S2CVirtualMissileVisualSnapshot.Entry entry) {
        return entry.phase() != RVP_VirtualFlightPhase.VIRTUAL_CRUISE;
    }
}
