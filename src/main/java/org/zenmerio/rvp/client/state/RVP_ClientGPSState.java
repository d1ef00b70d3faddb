/*
 * Holds the client's GPS mode, an ordered list of marked points and the index of the point the
 * next release uses. mark fills the list according to the mode, nextPoint reads the current
 * target, and advance moves the index after a release. clear empties the list and resets the
 * index, and it runs on every mode change. All of this state is static and has no locking.
 */
package org.zenmerio.rvp.client.state;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/**
 * GPS bomb targeting on the client: the mode the fire-control key cycles and the points the mark
 * key sets. SINGLE keeps one point, MULTI up to MAX_POINTS taken in turn, FAST marks nothing (the
 * release point is the aim), RADAR follows the radar lock.
 */
public final class RVP_ClientGPSState {
    public static final int MAX_POINTS = 8;
    private static final List<Point> POINTS = new ArrayList<>();
    private static Mode mode = Mode.SINGLE;
    /**
     * nextPoint clamps this to the last point, so a stale value never reads past the end of the
     * list.
     */
    private static int nextIndex;

    public enum Mode { SINGLE, MULTI, FAST, RADAR }

    public record Point(Vec3 pos, ResourceLocation dimension) {
    }

    private RVP_ClientGPSState() {
    }

    public static Mode getMode() {
        return mode;
    }

    /** SINGLE, MULTI, FAST, RADAR, then SINGLE; the points are dropped on a change. */
    public static void cycleMode() {
        mode = Mode.values()[(mode.ordinal() + 1) % Mode.values().length];
        clear();
    }

    /** SINGLE replaces its point; MULTI appends, dropping the oldest past MAX_POINTS. */
    public static void mark(Vec3 pos, ResourceLocation dimension) {
        // FAST and RADAR keep no points, so marks are ignored in those modes, as are null inputs.
        if (pos == null || dimension == null || mode == Mode.FAST || mode == Mode.RADAR) return;
        if (mode == Mode.SINGLE) POINTS.clear();
        POINTS.add(new Point(pos, dimension));
        // Each removal shifts the list left, so the index steps back with it and keeps naming the
        // same point; at 0 it stays at 0. Example: a ninth mark with the index at 3 leaves eight
        // points and index 2, which is still the same point.
        while (POINTS.size() > MAX_POINTS) {
            POINTS.remove(0);
            nextIndex = Math.max(0, nextIndex - 1);
        }
    }

    /** The point the next release goes to, or null. */
    public static Point nextPoint() {
        return POINTS.isEmpty() ? null : POINTS.get(Math.min(nextIndex, POINTS.size() - 1));
    }

    /** After a release in MULTI the next point is taken, wrapping round. */
    public static void advance() {
        // With three points the index goes 0, 1, 2, 0; in SINGLE it stays on the one point.
        if (mode == Mode.MULTI && !POINTS.isEmpty()) nextIndex = (nextIndex + 1) % POINTS.size();
    }

    public static boolean isActive() {
        return !POINTS.isEmpty();
    }

    public static List<Point> getPoints() {
        // An immutable copy, so callers cannot change the stored list.
        return List.copyOf(POINTS);
    }

    public static int getPointCount() {
        return POINTS.size();
    }

    public static int getNextIndex() {
        return nextIndex;
    }

    public static void clear() {
        POINTS.clear();
        nextIndex = 0;
    }
}
