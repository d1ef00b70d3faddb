/*
 * Lists the helicopter flight modes; a mode's position in this list is the number sent to clients,
 * so reordering changes what synced values mean.
 */
package org.zenmerio.rvp.event;

/**
 * Flight modes of a helicopter with an auto-collective config: NORMAL flies by hand,
 * AUTO_COLLECTIVE holds the climb rate, HOVER holds the position. The ordinal goes over the wire.
 */
public enum RVP_RotaryFlightMode {
    NORMAL,
    AUTO_COLLECTIVE,
    HOVER
}
