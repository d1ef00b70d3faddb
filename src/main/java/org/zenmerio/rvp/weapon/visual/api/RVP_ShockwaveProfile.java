package org.zenmerio.rvp.weapon.visual.api;

import java.util.List;
import java.util.Objects;

/**
 * Wavefront data carried by one shockwave.
 *
 * @param hitClass    ground-interaction classification
 * @param groundY     terrain surface height
 * @param solidity    0..1 blocking estimate
 * @param reach       reach per fixed direction (visual radii)
 */
public record RVP_ShockwaveProfile(HitClass hitClass, double groundY,
                                   float solidity, List<Float> reach) {
    public enum HitClass { AIR, GROUND, BURIED }

    public static final int DIRECTION_COUNT = 8;
    public static final float MAX_RADIUS = 2048f;

    public RVP_ShockwaveProfile {
        Objects.requireNonNull(hitClass, "hitClass");
        // Stores an unmodifiable copy, so later changes to the caller's list never reach the
        // profile.
        reach = List.copyOf(reach);
        if (!Double.isFinite(groundY) || !Float.isFinite(solidity) || solidity < 0f || solidity > 1f
            || reach.size() != DIRECTION_COUNT
            || reach.stream().anyMatch(radius -> !Float.isFinite(radius) || radius < 0f || radius > MAX_RADIUS)) {
            throw new IllegalArgumentException("Invalid shockwave profile");
        }
    }

    /** Linearly interpolated reach for a surface angle. */
    public float radiusAt(double angle) {
        if (!Double.isFinite(angle)) throw new IllegalArgumentException("Non-finite shockwave angle");
        // Double modulo maps negative angles into one turn, then scales to 0..8; e.g. -π/2 gives
        // 6.0.
        double position = (angle / (2.0 * Math.PI) % 1.0 + 1.0) % 1.0 * DIRECTION_COUNT;
        int sector = (int) position;
        // Wraps sector 7 back to direction 0 so the reach stays continuous around the circle.
        float next = reach.get((sector + 1) % DIRECTION_COUNT);
        return (float) (reach.get(sector) + (next - reach.get(sector)) * (position - sector));
    }

    /** Air above 2.5 blocks, buried below -1, ground in between. */
    public static HitClass classify(double offsetFromTerrainTop) {
        if (offsetFromTerrainTop > 2.5) return HitClass.AIR;
        if (offsetFromTerrainTop < -1) return HitClass.BURIED;
        return HitClass.GROUND;
    }

    public static float visualRadius(float explosionRadius, float visualScale) {
        // At least 4 before scaling, capped at MAX_RADIUS; e.g. radius 2, scale 1 gives max(4, 5)
        // = 5.
        return (float) Math.min((double) MAX_RADIUS, Math.max(4.0, explosionRadius * 2.5) * visualScale);
    }
}
