/*
 * Loiter support applies only to fixed-wing vehicles whose vehicle id has a configured entry in
 * the loiter config cache.
 */
package org.zenmerio.rvp.client.state;

import org.zenmerio.rvp.config.RVP_LoiterConfigCache;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.entity.vehicle.FixedWingVehicle;

public final class RVP_ClientLoiterSupport {
    private RVP_ClientLoiterSupport() {
    }

    public static boolean applicable(final AbstractVehicle vehicle) {
        return vehicle instanceof FixedWingVehicle
                && RVP_LoiterConfigCache.get(vehicle.getVehicleId()).isConfigured();
    }
}
