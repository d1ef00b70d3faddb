/*
 * Keeps the tuning window's layout and view state for one screen session and turns it into window
 * bounds for the current viewport. Bounds holds the geometry: which edges a point grabs for
 * resizing, fitting a box into a viewport with a 4-pixel margin and a minimum size, and moving
 * grabbed edges by a drag delta. remember stores a validated, immutable Snapshot. windowFor scales
 * that snapshot's bounds by the ratio between the old and new viewport before fitting them, or
 * fits the defaults when nothing has been remembered.
 */
package org.zenmerio.rvp.client.tuning;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/** Screen-session state of the tuning window; it has no Minecraft dependencies. */
public final class RVP_TuningViewState {
    /**
     * Edge flags are distinct bits so they combine with |; for example, RIGHT | BOTTOM is 10.
     */
    public static final int LEFT = 1;
    public static final int RIGHT = 2;
    public static final int TOP = 4;
    public static final int BOTTOM = 8;

    /**
     * The minimums shrink when the viewport itself is smaller. MARGIN is both the gap kept from
     * the viewport's sides and top and the width of each resize strip.
     */
    private static final int MIN_WIDTH = 280;
    private static final int MIN_HEIGHT = 110;
    private static final int MARGIN = 4;

    private Snapshot saved;

    public record Bounds(int left, int top, int width, int height) {
        public int right() { return left + width; }
        public int bottom() { return top + height; }

        /**
         * Returns 0 outside the box. Inside, the 9-pixel square at the bottom right always grabs
         * RIGHT | BOTTOM. Elsewhere, the outer 4 pixels pick LEFT or RIGHT and TOP or BOTTOM, with
         * left and top winning if the strips overlap. For bounds (10,10,300,200), the point
         * (12,12) gives LEFT | TOP and (305,205) gives RIGHT | BOTTOM.
         */
        public int resizeEdges(double x, double y) {
            if (x < left || x >= right() || y < top || y >= bottom()) {
                return 0;
            }
            // The bottom-right corner grip resizes both right and bottom edges.
            if (x >= right() - 9 && y >= bottom() - 9) {
                return RIGHT | BOTTOM;
            }
            int edges = 0;
            if (x < left + MARGIN) {
                edges |= LEFT;
            } else if (x >= right() - MARGIN) {
                edges |= RIGHT;
            }
            if (y < top + MARGIN) {
                edges |= TOP;
            } else if (y >= bottom() - MARGIN) {
                edges |= BOTTOM;
            }
            return edges;
        }

        /**
         * Width may use the viewport minus a margin on each side, but height only loses the top
         * margin, so the window may touch the bottom. In a 320 by 240 viewport, bounds
         * (300,10,400,100) become width 312, height 110 (raised to the minimum), left 4 and top
         * 10.
         */
        public Bounds fit(int viewportWidth, int viewportHeight) {
            int maxWidth = Math.max(1, viewportWidth - MARGIN * 2);
            int maxHeight = Math.max(1, viewportHeight - MARGIN);
            int fittedWidth = clamp(width, Math.min(MIN_WIDTH, maxWidth), maxWidth);
            int fittedHeight = clamp(height, Math.min(MIN_HEIGHT, maxHeight), maxHeight);
            return new Bounds(
                    clamp(left, MARGIN, viewportWidth - fittedWidth - MARGIN),
                    clamp(top, MARGIN, viewportHeight - fittedHeight),
                    fittedWidth,
                    fittedHeight);
        }

        /**
         * Starts from the fitted bounds and moves only the grabbed edges. The opposite edge stays
         * fixed, and the moved edge stops at the minimum size or the viewport limit. LEFT wins
         * over RIGHT and TOP over BOTTOM. With fitted (4,4,300,200) in a 400 by 300 viewport,
         * dragging RIGHT by 200 clamps the right edge from 504 to 396, giving width 392.
         */
        public Bounds resized(int edges, int deltaX, int deltaY, int viewportWidth, int viewportHeight) {
            Bounds base = fit(viewportWidth, viewportHeight);
            int minWidth = Math.min(MIN_WIDTH, Math.max(1, viewportWidth - MARGIN * 2));
            int minHeight = Math.min(MIN_HEIGHT, Math.max(1, viewportHeight - MARGIN));
            int newLeft = base.left;
            int newRight = base.right();
            int newTop = base.top;
            int newBottom = base.bottom();
            if ((edges & LEFT) != 0) {
                newLeft = clamp(newLeft + deltaX, MARGIN, newRight - minWidth);
            } else if ((edges & RIGHT) != 0) {
                newRight = clamp(newRight + deltaX, newLeft + minWidth, viewportWidth - MARGIN);
            }
            if ((edges & TOP) != 0) {
                newTop = clamp(newTop + deltaY, MARGIN, newBottom - minHeight);
            } else if ((edges & BOTTOM) != 0) {
                newBottom = clamp(newBottom + deltaY, newTop + minHeight, viewportHeight);
            }
            return new Bounds(newLeft, newTop, newRight - newLeft, newBottom - newTop);
        }
    }

    /**
     * The compact constructor rejects null bounds, module and query. Set.copyOf makes collapsed
     * unmodifiable and throws on a null set or element. Non-positive viewport sizes and negative
     * or non-finite scroll offsets throw IllegalArgumentException. Requiring a positive viewport
     * keeps the ratio division in windowFor finite.
     */
    public record Snapshot(
            Bounds bounds,
            int viewportWidth,
            int viewportHeight,
            String selectedModule,
            String query,
            Set<String> collapsed,
            double navigationScroll,
            double parameterScroll) {
        public Snapshot {
            Objects.requireNonNull(bounds);
            Objects.requireNonNull(selectedModule);
            Objects.requireNonNull(query);
            collapsed = Set.copyOf(collapsed);
            if (viewportWidth <= 0 || viewportHeight <= 0 || !Double.isFinite(navigationScroll)
                    || !Double.isFinite(parameterScroll) || navigationScroll < 0 || parameterScroll < 0) {
                throw new IllegalArgumentException("无效的调参界面快照");
            }
        }
    }

    /**
     * Replaces any earlier snapshot. Because null is rejected, snapshot() is empty only before the
     * first call.
     */
    public void remember(Snapshot snapshot) {
        this.saved = Objects.requireNonNull(snapshot);
    }

    public Optional<Snapshot> snapshot() {
        return Optional.ofNullable(saved);
    }

    /**
     * Each axis is scaled by new/old viewport size and rounded, then fitted. A saved
     * (40,20,320,160) in 640 by 360, reopened in 320 by 180, scales to (20,10,160,80), which fit
     * raises to width 280 and height 110.
     */
    public Bounds windowFor(int viewportWidth, int viewportHeight, Bounds defaults) {
        if (saved == null) {
            return defaults.fit(viewportWidth, viewportHeight);
        }
        double xRatio = viewportWidth / (double) saved.viewportWidth;
        double yRatio = viewportHeight / (double) saved.viewportHeight;
        Bounds old = saved.bounds;
        return new Bounds(
                (int) Math.round(old.left * xRatio),
                (int) Math.round(old.top * yRatio),
                (int) Math.round(old.width * xRatio),
                (int) Math.round(old.height * yRatio)).fit(viewportWidth, viewportHeight);
    }

    /**
     * max is first raised to min, so an empty range yields min instead of an inverted result; for
     * example, clamp(50, 10, 5) is 10.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(Math.max(min, max), value));
    }
}
