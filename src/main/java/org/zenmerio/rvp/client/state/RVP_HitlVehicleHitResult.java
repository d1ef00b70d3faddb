/*
 * An entity hit on a vehicle that also records the key of the named oriented box struck, using
 * that box hit's point as the hit location.
 */
package org.zenmerio.rvp.client.state;

import net.minecraft.world.phys.EntityHitResult;

import org.zenmerio.rvp.util.RVP_NamedVehicleObbs;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;

public final class RVP_HitlVehicleHitResult extends EntityHitResult {
    private final RVP_NamedVehicleObbs.Key key;

    public RVP_HitlVehicleHitResult(AbstractVehicle vehicle, RVP_NamedVehicleObbs.Hit hit) {
        super(vehicle, hit.point());
        this.key = hit.box().key();
    }

    public RVP_NamedVehicleObbs.Key key() {
        return this.key;
    }
}
