/*
 * Keeps, per vehicle, the last smoothed impact point together with the weapon id and tick it came
 * from. Each smooth call does one of four things: moves that point part of the way to the raw hit,
 * restarts at the raw hit, holds the point briefly when the solver gives null, or forgets it.
 */
package org.zenmerio.rvp.client.state;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/**
 * Smooths the rocket CCIP impact point of each vehicle from tick to tick, so the solver's jitter
 * does not shake the pipper. A new weapon or a jump of more than SNAP_DISTANCE restarts at the raw
 * point; a missing solution keeps the last point for HOLD_TICKS.
 */
public final class RVP_RocketCcipState {
    static final double SNAP_DISTANCE = 32.0D;
    static final int HOLD_TICKS = 5;
    static final double FOLLOW = 0.35D;
    private static final Map<Integer, Entry> ENTRIES = new ConcurrentHashMap<>();

    private record Entry(ResourceLocation weaponId, int tick, Vec3 point) {
    }

    private RVP_RocketCcipState() {
    }

    public static Vec3 smooth(int vehicleId, ResourceLocation weaponId, int tick, Vec3 rawHit) {
        Entry last = ENTRIES.get(vehicleId);
        // The chain breaks on a different weapon id or on a tick earlier than the stored one.
        boolean sameChain = last != null && last.weaponId().equals(weaponId) && tick >= last.tick();
        if (rawHit == null) {
            // With the last point stored at tick 100, a null at tick 105 still returns it; at tick
            // 106 the entry is removed and null is returned.
            if (sameChain && tick - last.tick() <= HOLD_TICKS) return last.point();
            ENTRIES.remove(vehicleId);
            return null;
        }
        // The squared distance is compared with 32 squared, so a larger jump snaps to the raw hit.
        // Otherwise the point moves 35% of the way, so a stored x of 0 and a raw x of 10 give 3.5.
        Vec3 point = !sameChain || last.point().m_82557_(rawHit) > SNAP_DISTANCE * SNAP_DISTANCE
                ? rawHit
                : last.point().m_82549_(rawHit.m_82546_(last.point()).m_82490_(FOLLOW));
        // Held results are not stored, so the hold counts from the tick of the last real solution.
        ENTRIES.put(vehicleId, new Entry(weaponId, tick, point));
        return point;
    }

    public static void clear(int vehicleId) {
        ENTRIES.remove(vehicleId);
    }
}
