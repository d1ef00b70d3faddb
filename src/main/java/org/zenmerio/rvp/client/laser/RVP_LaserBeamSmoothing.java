/*
 * Smooths laser beam endpoints between frames. For each key it stores the last start and end that
 * were drawn, and forRender moves from those toward the beam's new points. clear drops a key, so
 * the next call passes that beam through unchanged.
 */
package org.zenmerio.rvp.client.laser;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.zenmerio.rvp.weapon.laser.RVP_LaserBeam;

public final class RVP_LaserBeamSmoothing {
    private static final Map<RVP_ClientLaserState.LaserBeamKey, Vec3> LAST_START = new ConcurrentHashMap<>();
    private static final Map<RVP_ClientLaserState.LaserBeamKey, Vec3> LAST_END = new ConcurrentHashMap<>();

    private RVP_LaserBeamSmoothing() {
    }

    public static RVP_LaserBeam forRender(RVP_ClientLaserState.LaserBeamKey key, RVP_LaserBeam beam, float partialTick) {
        Vec3 targetStart = beam.renderStart();
        Vec3 targetEnd = beam.renderEnd();
        Vec3 prevStart = LAST_START.get(key);
        Vec3 prevEnd = LAST_END.get(key);
        // Beams that hit something, beams that cannot be drawn, and keys with no history pass
        // through unchanged. Their points become the base for the next blend.
        if (beam.hitSomething() || !beam.isDrawable() || prevStart == null || prevEnd == null) {
            remember(key, targetStart, targetEnd);
            return beam;
        }
        // The raw factor runs from 0.55 at partialTick 0 to 0.90 at partialTick 1, which stays
        // inside the 0.55 and 0.95 bounds given.
        float blend = Mth.m_14036_(0.55F + partialTick * 0.35F, 0.55F, 0.95F);
        Vec3 start = prevStart.m_165921_(targetStart, blend);
        Vec3 end = prevEnd.m_165921_(targetEnd, blend);
        remember(key, start, end);
        // The smoothed beam keeps the muzzle and impact point but passes false and null for every
        // other field.
        return new RVP_LaserBeam(beam.muzzle(), start, end, beam.impactPoint(), false, null, null, false, null);
    }

    public static void clear(RVP_ClientLaserState.LaserBeamKey key) {
        LAST_START.remove(key);
        LAST_END.remove(key);
    }

    private static void remember(RVP_ClientLaserState.LaserBeamKey key, Vec3 start, Vec3 end) {
        LAST_START.put(key, start);
        LAST_END.put(key, end);
    }
}
