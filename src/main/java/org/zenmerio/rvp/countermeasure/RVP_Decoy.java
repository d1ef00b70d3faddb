/*
 * Marks entities that seekers may treat as decoys and reports which kind each one is.
 */
package org.zenmerio.rvp.countermeasure;

/**
 * An entity seekers may take for a target: a flare or a chaff cloud.
 */
public interface RVP_Decoy {
    RVP_EnumCountermeasureType rvp$decoyType();
}
