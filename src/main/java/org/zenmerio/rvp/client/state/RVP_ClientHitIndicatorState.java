/*
 * Stores incoming hit reports as a short list, oldest first, under the class lock, so network
 * handling and drawing see a consistent list. accept appends a hit and trims by count, events
 * trims by age and returns a copy, and latest takes the last live entry. A report that carries a
 * replay clip is handed to RVP_ClientHitReplay before the hit is stored.
 */
package org.zenmerio.rvp.client.state;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

import org.zenmerio.rvp.network.S2CRvpHitIndicator;
import org.zenmerio.rvp.replay.RVP_HitReplay;

/**
 * The hits the local player scored, newest last, for the hit indicator. A hit with a replay clip
 * also feeds the replay of the struck vehicle.
 */
public final class RVP_ClientHitIndicatorState {
    /** Hits older than this are dropped; at most MAX_EVENTS are kept. */
    public static final long LIFETIME_MS = 5000L;
    public static final int MAX_EVENTS = 8;
    /**
     * Guarded by the class monitor; every method that touches it is static synchronized.
     */
    private static final List<HitEvent> EVENTS = new ArrayList<>();

    private RVP_ClientHitIndicatorState() {
    }

    public static final class HitEvent {
        public final int targetId;
        public final float damage;
        public final boolean destroyed;
        public final Vec3 position;
        public final String bone;
        public final RVP_HitReplay.Clip replay;
        /** Wall-clock time of arrival in ms. */
        public final long hitTime;

        public HitEvent(int targetId, float damage, boolean destroyed, Vec3 position, String bone,
                        RVP_HitReplay.Clip replay, long hitTime) {
            this.targetId = targetId;
            this.damage = damage;
            this.destroyed = destroyed;
            this.position = position;
            this.bone = bone;
            this.replay = replay;
            this.hitTime = hitTime;
        }
    }

    public static synchronized void accept(S2CRvpHitIndicator message) {
        if (message.replay != null) RVP_ClientHitReplay.accept(message.replay);
        // Trimming after the add keeps the newest MAX_EVENTS: a ninth hit pushes out the oldest.
        EVENTS.add(new HitEvent(message.targetId, message.damage, message.destroyed, message.hitPosition,
                message.boneName, message.replay, System.currentTimeMillis()));
        while (EVENTS.size() > MAX_EVENTS) EVENTS.remove(0);
    }

    /** The live hits, oldest first; expired ones are dropped on the way. */
    public static synchronized List<HitEvent> events() {
        long now = System.currentTimeMillis();
        // Age is checked only when the list is read, so without reads expired hits stay until
        // newer ones push them out; a hit exactly 5000 ms old is still kept.
        EVENTS.removeIf(event -> now - event.hitTime > LIFETIME_MS);
        // A copy, so the caller can iterate over it while new hits arrive.
        return List.copyOf(EVENTS);
    }

    public static synchronized HitEvent latest() {
        // Java monitors are re-entrant, so calling events() under the same lock does not block.
        // Its pruning runs first, so an expired newest hit gives null.
        List<HitEvent> live = events();
        return live.isEmpty() ? null : live.get(live.size() - 1);
    }

    public static synchronized void clear() {
        EVENTS.clear();
    }
}
