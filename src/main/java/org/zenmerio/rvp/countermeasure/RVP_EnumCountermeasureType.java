/*
 * The countermeasure kinds. Decoys sync a kind by its ordinal and save it by its name.
 */
package org.zenmerio.rvp.countermeasure;

/**
 * Countermeasures a vehicle deploys: a smoke screen against optical sights, flares against
 * infrared seekers, chaff against radar.
 */
public enum RVP_EnumCountermeasureType {
    SMOKE,
    FLARE,
    CHAFF
}
