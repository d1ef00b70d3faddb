/*
 * Decides whether two vehicles are friendly from identity, UUID and scoreboard teams. Each vehicle
 * contributes its own team and each passenger's team, and any allied pair across the two lists
 * makes the vehicles friendly; DIRCM, active ECM and optical seekers all use these checks.
 */
package org.zenmerio.rvp.ecm;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.scores.Team;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;

/**
 * Identification friend or foe between vehicles: the same vehicle, or teams allied either way
 * (the vehicle's own team, else its crew's).
 */
public final class RVP_EcmIff {
    private RVP_EcmIff() {
    }

    public static boolean areTeamsAllied(@Nullable Team a, @Nullable Team b) {
        // Alliance is tested in both directions, so a one-sided alliance still counts.
        return a != null && b != null && (a.m_83536_(b) || b.m_83536_(a));
    }

    public static boolean areVehiclesFriendly(@Nullable AbstractVehicle a, @Nullable AbstractVehicle b) {
        if (a == null || b == null) {
            return false;
        }
        // The same object or the same UUID is friendly even with no teams at all.
        if (a == b || a.m_20148_().equals(b.m_20148_())) {
            return true;
        }
        // Example: a vehicle with no team whose passenger's team is allied with the other
        // vehicle's own team is friendly through that pair.
        for (Team left : teams(a)) {
            for (Team right : teams(b)) {
                if (areTeamsAllied(left, right)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * An automatic optical seeker skips vehicles friendly to its carrier; without a carrier none is.
     */
    public static boolean isFriendlyOpticalTarget(@Nullable AbstractVehicle carrier, @Nullable AbstractVehicle target) {
        return carrier != null && areVehiclesFriendly(carrier, target);
    }

    private static java.util.List<Team> teams(AbstractVehicle vehicle) {
        java.util.List<Team> teams = new java.util.ArrayList<>();
        // A vehicle with no team and no teamed passengers yields an empty list and so is never
        // friendly by team.
        if (vehicle.m_5647_() != null) {
            teams.add(vehicle.m_5647_());
        }
        for (Entity passenger : vehicle.m_20197_()) {
            if (passenger.m_5647_() != null) {
                teams.add(passenger.m_5647_());
            }
        }
        return teams;
    }
}
