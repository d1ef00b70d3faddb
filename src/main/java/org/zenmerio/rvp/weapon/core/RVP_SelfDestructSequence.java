/*
 * Runs a vehicle's self-destruct steps in a fixed order and refuses a second entry for the same
 * vehicle. execute calls returnPlayers, then commit, then detonate, then finish. A false from
 * either supplier stops the sequence and returns false, and the vehicle's id always leaves the
 * executing set on exit.
 */
package org.zenmerio.rvp.weapon.core;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

final class RVP_SelfDestructSequence {
    /**
     * Holds the ids of vehicles mid-sequence; as a plain HashSet it guards only calls made on one
     * thread.
     */
    private static final Set<UUID> EXECUTING = new HashSet<>();

    private RVP_SelfDestructSequence() {
    }

    static boolean execute(
            UUID vehicle,
            BooleanSupplier returnPlayers,
            BooleanSupplier commit,
            Runnable detonate,
            Runnable finish
    ) {
        // Reentrant calls for a vehicle already in its sequence are rejected.
        if (!EXECUTING.add(vehicle)) {
            return false;
        }
        try {
            if (!returnPlayers.getAsBoolean()) {
                return false;
            }
            if (!commit.getAsBoolean()) {
                return false;
            }
            // finish runs even if detonate throws; the exception still propagates, after the id
            // has been removed.
            try {
                detonate.run();
            } finally {
                finish.run();
            }
            return true;
        } finally {
            EXECUTING.remove(vehicle);
        }
    }
}
