/*
 * Keeps one wall-clock deadline for an ECM fake lock; each report can only move it later, and
 * isLocked compares the current millisecond clock against it.
 */
package org.zenmerio.rvp.client.state;

/** Whether the local vehicle is under an ECM fake radar lock, for a while after the last report. */
public final class RVP_ClientEcmVictimState {
    private static long lockedUntilMs;

    private RVP_ClientEcmVictimState() {
    }

    public static void lock(long durationMs) {
        // Negative durations count as zero, so a report never shortens a lock already running.
        lockedUntilMs = Math.max(lockedUntilMs, System.currentTimeMillis() + Math.max(0L, durationMs));
    }

    public static boolean isLocked() {
        return System.currentTimeMillis() < lockedUntilMs;
    }

    public static void clear() {
        lockedUntilMs = 0L;
    }
}
