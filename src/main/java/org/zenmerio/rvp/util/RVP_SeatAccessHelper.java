package org.zenmerio.rvp.util;

import java.util.List;

import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;

/**
 * Seat authorization helpers.
 */
public final class RVP_SeatAccessHelper {
    private RVP_SeatAccessHelper() { }

    /**
     * Returns -1 when the operator has no identified seat.
     */
    public static int findSeatIndex(AbstractVehicle vehicle, @Nullable LivingEntity operator) {
        if (vehicle == null || operator == null || vehicle.seats == null) return -1;
        for (AbstractVehicle.Seat seat : vehicle.seats) {
            if (seat == null || seat.passengerId == null) continue;
            // The operator is matched by entity id, and the first matching seat wins. A seat
            // without an index gives -1.
            if (seat.passengerId == operator.m_19879_()) return seat.seatIndex == null ? -1 : seat.seatIndex;
        }
        return -1;
    }

    /**
     * No explicit seat list allows only seat 0. A non-empty list allows exactly those seats.
     */
    public static boolean isSeatAllowed(@Nullable List<Integer> allowedSeatIndexes, int seatIndex) {
        // Negative indexes, including the -1 from findSeatIndex, are never allowed.
        if (seatIndex < 0) return false;
        if (allowedSeatIndexes == null || allowedSeatIndexes.isEmpty()) return seatIndex == 0;
        return allowedSeatIndexes.contains(seatIndex);
    }
}
