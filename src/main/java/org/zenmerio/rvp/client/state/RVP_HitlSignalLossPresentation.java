/*
 * Times a signal-loss overlay for one client level, which is held only weakly. While the link is
 * blocked, opacity ramps up over 350 ms, and it ramps down once unblocked. SIGNAL_LOSS fades out
 * near the end of a one-second window. DETONATION stays fully opaque for that second. valid()
 * resets everything on a level change, on a clock going backwards or when the window ends.
 */
package org.zenmerio.rvp.client.state;

import java.lang.ref.WeakReference;

public final class RVP_HitlSignalLossPresentation {
    private static final long DURATION_NANOS = 1_000_000_000L;
    private static final long FADE_NANOS = 350_000_000L;

    private enum End { NONE, SIGNAL_LOSS, DETONATION }

    private WeakReference<Object> world = new WeakReference<>(null);
    private long changedAt;
    private float fromOpacity;
    private boolean blocked;
    private End end = End.NONE;
    private long endedAt;

    /** Begins only for the active id that ended, while the view is shown on a vehicle. */
    public static boolean shouldBegin(int activeMissileId, int endedMissileId,
            boolean hitlViewActive, boolean viewedEntityIsVehicle) {
        return activeMissileId >= 0 && activeMissileId == endedMissileId
                && hitlViewActive && viewedEntityIsVehicle;
    }

    public void setBlocked(Object clientLevel, boolean isBlocked, long now) {
        if (!this.valid(clientLevel, now)) {
            // With no valid session, only a block request starts one; unblocking does nothing.
            if (!isBlocked || clientLevel == null) return;
            this.world = new WeakReference<>(clientLevel);
            this.changedAt = now;
        }
        // Once ended, the blocked flag is frozen.
        if (this.blocked == isBlocked || this.end != End.NONE) return;
        // The ramp restarts from the current opacity, so reversing mid-fade does not jump.
        this.fromOpacity = this.linkOpacity(now);
        this.changedAt = now;
        this.blocked = isBlocked;
    }

    public void endLink(Object clientLevel, long now) {
        // Blocks first, so a session exists even if none was running.
        this.setBlocked(clientLevel, true, now);
        if (clientLevel == null) return;
        this.end = End.SIGNAL_LOSS;
        this.endedAt = now;
    }

    public void detonate(Object clientLevel, long now) {
        if (clientLevel == null) return;
        this.world = new WeakReference<>(clientLevel);
        this.changedAt = now;
        this.end = End.DETONATION;
        this.endedAt = now;
    }

    public boolean isVisible(Object clientLevel, long now) {
        return this.valid(clientLevel, now) && this.end != End.NONE;
    }

    public float opacity(Object clientLevel, long now) {
        if (!this.valid(clientLevel, now)) return 0.0F;
        if (this.end == End.DETONATION) return 1.0F;
        float link = this.linkOpacity(now);
        if (this.end == End.SIGNAL_LOSS) {
            // At 800 ms after the end: (1000-800)/350≈0.57, capped by the link ramp.
            return Math.min(link, (DURATION_NANOS - (now - this.endedAt)) / (float) FADE_NANOS);
        }
        // Side effect: a fully faded, unblocked link clears the state.
        if (!this.blocked && link == 0.0F) this.clear();
        return link;
    }

    private float linkOpacity(long now) {
        float progress = (now - this.changedAt) / (float) FADE_NANOS;
        return this.blocked ? Math.min(1.0F, this.fromOpacity + progress)
                : Math.max(0.0F, this.fromOpacity - progress);
    }

    private boolean valid(Object clientLevel, long now) {
        // Any failure here also clears state, so callers see a fresh session next time.
        if (clientLevel == null || clientLevel != this.world.get() || now - this.changedAt < 0L
                || (this.end != End.NONE && (now - this.endedAt < 0L || now - this.endedAt >= DURATION_NANOS))) {
            this.clear();
            return false;
        }
        return true;
    }

    public void clear() {
        this.world.clear();
        this.blocked = false;
        this.fromOpacity = 0.0F;
        this.end = End.NONE;
    }
}
