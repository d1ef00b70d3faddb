/*
 * Only states in VIRTUAL_CRUISE are flown each tick. Because the ordinal is sent, the order of
 * these constants must stay fixed.
 */
package org.zenmerio.rvp.virtualflight.common;

/**
 * Where a server-simulated missile is in its virtual flight: REAL while it flies as an entity,
 * VIRTUAL_CRUISE while only its kinematics are flown beyond loaded chunks, RESTORE_REQUESTED once
 * it is due to become an entity again. The ordinal goes over the wire.
 */
public enum RVP_VirtualFlightPhase {
    REAL,
    VIRTUAL_CRUISE,
    RESTORE_REQUESTED
}
