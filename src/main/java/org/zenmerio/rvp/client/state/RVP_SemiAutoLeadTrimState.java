/*
 * Collects the gunner's latest requested pitch and yaw per WeaponUnit between fire-control ticks.
 * Each record method updates one axis and keeps the other. RVP_FireControlStabilizerState reads
 * the Trim with get and then removes it with clear.
 */
package org.zenmerio.rvp.client.state;

import java.util.Map;
import java.util.WeakHashMap;

import org.zenmerio.vehicle.vehicle.part.WeaponUnit;

/**
 * In SEMI_AUTO fire control the gunner's own aim input trims the computed lead. Each station keeps
 * the last manual pitch and yaw it was asked for, until the fire-control tick takes them as its trim.
 */
public final class RVP_SemiAutoLeadTrimState {
    /**
     * Weak keys, so pending input for a discarded station does not keep that station reachable.
     */
    private static final Map<WeaponUnit, Trim> TRIMS = new WeakHashMap<>();

    /** NaN where no input of that axis was recorded. */
    public record Trim(float pitch, float yaw) {
    }

    private RVP_SemiAutoLeadTrimState() {
    }

    public static void recordPitchInput(WeaponUnit unit, float requested) {
        // Null units and NaN or infinite requests are ignored, so each stored axis is either
        // finite or NaN.
        if (unit == null || !Float.isFinite(requested)) return;
        Trim trim = TRIMS.get(unit);
        // Keeps any yaw already recorded; a first pitch input leaves yaw NaN, which the
        // fire-control reader treats as no change on that axis.
        TRIMS.put(unit, new Trim(requested, trim == null ? Float.NaN : trim.yaw()));
    }

    public static void recordYawInput(WeaponUnit unit, float requested) {
        if (unit == null || !Float.isFinite(requested)) return;
        Trim trim = TRIMS.get(unit);
        TRIMS.put(unit, new Trim(trim == null ? Float.NaN : trim.pitch(), requested));
    }

    public static Trim get(WeaponUnit unit) {
        return unit == null ? null : TRIMS.get(unit);
    }

    public static void clear(WeaponUnit unit) {
        TRIMS.remove(unit);
    }
}
