/*
 * Holds one static laser white-out window measured in wall-clock milliseconds: blind opens or
 * lengthens it, remainingMs counts it down, and clear ends it.
 */
package org.zenmerio.rvp.client.state;

/**
 * The local player blinded by a laser: how long the white-out lasts and how much of it is left.
 */
public final class RVP_ClientLaserBlindState {
    private static long startMs;
    private static long totalMs;

    private RVP_ClientLaserBlindState() {
    }

    /** Starts a blind of the given length; a longer one already running is kept. */
    public static void blind(long durationMs) {
        // Non-positive lengths are ignored, and a shorter blind never cuts a running one. With 800
        // ms left, blind(500) does nothing, while blind(2000) restarts the window at 2000.
        if (durationMs <= 0L || remainingMs() >= durationMs) return;
        startMs = System.currentTimeMillis();
        totalMs = durationMs;
    }

    public static long remainingMs() {
        if (totalMs <= 0L) return 0L;
        // Never negative; once the window has passed it stays 0 until the next blind.
        return Math.max(0L, totalMs - (System.currentTimeMillis() - startMs));
    }

    public static long totalMs() {
        return totalMs;
    }

    public static void clear() {
        startMs = 0L;
        totalMs = 0L;
    }
}
