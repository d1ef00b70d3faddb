package org.zenmerio.rvp.hitl;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import net.minecraft.world.level.ChunkPos;

/** Bounded square chunk window around one remote viewport, ordered ring by ring. */
public record RVP_HitlRemoteWindow(int x, int z, int radius) {
    public RVP_HitlRemoteWindow {
        // Clamps into 0..MAX_RADIUS_CHUNKS, so a negative radius gives only the centre chunk.
        radius = Math.max(0, Math.min(RVP_HitlRemoteLimits.MAX_RADIUS_CHUNKS, radius));
    }

    /** Returns whether this bounded square window contains a chunk. */
    public boolean contains(int chunkX, int chunkZ) {
        // Long arithmetic keeps the subtraction from overflowing near the int limits.
        return Math.abs((long) chunkX - x) <= radius && Math.abs((long) chunkZ - z) <= radius;
    }

    public boolean contains(long key) {
        return contains(ChunkPos.m_45592_(key), ChunkPos.m_45602_(key));
    }

    public List<Long> chunks() {
        List<Long> result = new ArrayList<>((radius * 2 + 1) * (radius * 2 + 1));
        for (int ring = 0; ring <= radius; ring++) {
            for (int dx = -ring; dx <= ring; dx++) {
                for (int dz = -ring; dz <= ring; dz++) {
                    // Keeps only this ring's border cells, so nearer chunks come first; ring 1
                    // adds 8.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) == ring) result.add(ChunkPos.m_45589_(x + dx, z + dz));
                }
            }
        }
        return result;
    }

    /**
     * Returns the window's chunks, followed by the chunks of the same window shifted up to two
     * chunks in the direction of travel when the velocity is finite and non-zero.
     */
    public List<Long> leases(double vx, double vz, int ahead) {
        // The LinkedHashSet drops chunks shared with the shifted window and keeps centre-first
        // order.
        LinkedHashSet<Long> result = new LinkedHashSet<>(chunks());
        int directional = Math.max(0, Math.min(2, ahead));
        if (directional <= 0 || !Double.isFinite(vx) || !Double.isFinite(vz) || vx * vx + vz * vz <= 1.0e-8D) return List.copyOf(result);
        // An axis shifts if its speed is at least half the other's; vx=1, vz=0.6 shifts both.
        int dx = Math.abs(vx) >= Math.abs(vz) * 0.5D ? (vx > 0 ? directional : -directional) : 0;
        int dz = Math.abs(vz) >= Math.abs(vx) * 0.5D ? (vz > 0 ? directional : -directional) : 0;
        result.addAll(new RVP_HitlRemoteWindow(x + dx, z + dz, radius).chunks());
        return List.copyOf(result);
    }
}
