package org.zenmerio.rvp.ext;

/**
 * RVP keys of a radar part's data.
 */
public interface RadarUnitDataExt {
    /** How the radar's scan is animated; "phase" marks a phased-array radar. Null when unset. */
    String ywzj_rvp$getScanAnimationMode();

    /** rvp_vehicle_only: the radar sees vehicles only (no rounds or creatures). */
    boolean ywzj_rvp$isVehicleOnly();
}
