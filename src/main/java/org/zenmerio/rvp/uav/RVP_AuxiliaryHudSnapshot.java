/*
 * Holds the auxiliary HUD state the server sends to a client for one vehicle, plus helpers that
 * pick a role and count down a received cooldown by the ticks that have passed.
 */
package org.zenmerio.rvp.uav;

import java.util.UUID;

public record RVP_AuxiliaryHudSnapshot(UUID vehicleUuid, Role role, int cooldownTicks,
                                       boolean deployed, boolean deployAllowed, boolean switchAllowed) {
    public enum Role { ORDINARY, PARENT, CHILD }

    public static Role classify(boolean child, boolean configured) {
        // The child flag wins over configuration, so a vehicle that is both child and configured
        // is CHILD.
        return child ? Role.CHILD : configured ? Role.PARENT : Role.ORDINARY;
    }

    /**
     * Takes off the ticks elapsed since receipt and never goes below zero: 40 received at tick 100
     * and read at 130 gives 10, and read at 150 gives 0. A now earlier than the received tick
     * counts as zero elapsed.
     */
    public static int remainingTicks(int receivedRemaining, long receivedTick, long nowTick) {
        long elapsed = Math.max(0L, nowTick - receivedTick);
        return (int) Math.max(0L, Math.max(0, receivedRemaining) - elapsed);
    }

    public RVP_AuxiliaryHudSnapshot elapsed(long receivedTick, long nowTick) {
        return new RVP_AuxiliaryHudSnapshot(vehicleUuid, role,
                remainingTicks(cooldownTicks, receivedTick, nowTick),
                deployed, deployAllowed, switchAllowed);
    }
}
