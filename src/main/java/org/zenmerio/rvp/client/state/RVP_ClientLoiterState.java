/*
 * Keeps a concurrent set of the vehicle entity ids the server reported as loitering. set adds or
 * removes one id, isVehicleLoitering tests membership and clear empties the whole set.
 */
package org.zenmerio.rvp.client.state;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Which vehicles (client entity ids) the server reports as loitering. */
public final class RVP_ClientLoiterState {
    /**
     * A concurrent key set, so adds, removes and reads need no extra locking.
     */
    private static final Set<Integer> LOITERING = ConcurrentHashMap.newKeySet();

    private RVP_ClientLoiterState() {
    }

    public static void set(int vehicleEntityId, boolean loitering) {
        if (loitering) LOITERING.add(vehicleEntityId);
        else LOITERING.remove(vehicleEntityId);
    }

    public static boolean isVehicleLoitering(int vehicleEntityId) {
        return LOITERING.contains(vehicleEntityId);
    }

    public static void clear() {
        LOITERING.clear();
    }
}
