/*
 * Maps a dimension and server entity id to the last reported motor burn and the game time of that
 * report. accept overwrites an entry, and remove and clear drop entries.
 * getMotorBurnRemainingTicks ages the stored burn by the elapsed game time and discards reports
 * from the future or older than FRESH_TICKS. isMotorBurningFresh is that value tested above 0.
 */
package org.zenmerio.rvp.client.state.remotevisibility;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

/**
 * Motor state of remote ammunition clones, keyed by dimension and server entity id, as of the game
 * time it was reported. A report older than FRESH_TICKS no longer counts.
 */
public final class RVP_ClientRemoteAmmoVisualState {
    public static final long FRESH_TICKS = 20L;
    private static final Map<Key, Entry> ENTRIES = new ConcurrentHashMap<>();

    /**
     * A record key, so equality is by dimension and id together; the same id in two dimensions
     * makes two entries.
     */
    private record Key(ResourceLocation dimension, int entityId) {
    }

    private record Entry(int motorBurnRemainingTicks, long gameTime) {
    }

    private RVP_ClientRemoteAmmoVisualState() {
    }

    public static void accept(ResourceLocation dimension, int entityId, int motorBurnRemainingTicks, long gameTime) {
        // Negative burn is stored as 0.
        ENTRIES.put(new Key(dimension, entityId), new Entry(Math.max(0, motorBurnRemainingTicks), gameTime));
    }

    public static void remove(ResourceLocation dimension, int entityId) {
        ENTRIES.remove(new Key(dimension, entityId));
    }

    public static boolean contains(ResourceLocation dimension, int entityId) {
        // Ignores freshness, so a stale entry still counts until it is removed.
        return ENTRIES.containsKey(new Key(dimension, entityId));
    }

    /** The burn left now: the reported ticks less those elapsed; 0 for a stale or unknown entry. */
    public static int getMotorBurnRemainingTicks(ResourceLocation dimension, int entityId, long gameTime) {
        Entry entry = ENTRIES.get(new Key(dimension, entityId));
        if (entry == null) return 0;
        long elapsed = gameTime - entry.gameTime();
        // A report time later than the given time counts as stale rather than adding burn.
        if (elapsed < 0L || elapsed > FRESH_TICKS) return 0;
        // 30 ticks reported at time 500 and read at 512 gives 18. Read at 521, the report is 21
        // ticks old and gives 0, although 9 would otherwise remain.
        return (int) Math.max(0L, entry.motorBurnRemainingTicks() - elapsed);
    }

    public static boolean isMotorBurningFresh(ResourceLocation dimension, int entityId, long gameTime) {
        return getMotorBurnRemainingTicks(dimension, entityId, gameTime) > 0;
    }

    public static void clear() {
        ENTRIES.clear();
    }
}
