/*
 * Smooths, per vehicle id, the rocket CCIP pipper's screen coordinates toward each new raw
 * position, weighted by the time elapsed since the last call. clear forgets a vehicle so that its
 * next call starts from the raw position.
 */
package org.zenmerio.rvp.client.state;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Smooths the rocket CCIP pipper's screen position of each vehicle between frames with an
 * exponential follow of TIME_CONSTANT_NANOS.
 */
public final class RVP_RocketCcipScreenState {
    /**
     * 60 milliseconds expressed in nanoseconds.
     */
    static final double TIME_CONSTANT_NANOS = 60_000_000.0D;
    private static final Map<Integer, Position> POSITIONS = new ConcurrentHashMap<>();

    public record Position(float x, float y, long nanos) {
    }

    private RVP_RocketCcipScreenState() {
    }

    /** The first frame of a vehicle, or a clock that went back, takes the position as given. */
    public static Position smooth(int vehicleId, float x, float y, long nanos) {
        Position last = POSITIONS.get(vehicleId);
        Position next;
        if (last == null || nanos <= last.nanos()) {
            next = new Position(x, y, nanos);
        } else {
            // alpha is 1 - e^(-dt / 60 ms). A 16 ms frame moves about 0.23 of the way to the new
            // point and a 60 ms gap about 0.63, so the follow speed over time does not depend on
            // frame rate.
            double alpha = 1.0D - Math.exp(-(nanos - last.nanos()) / TIME_CONSTANT_NANOS);
            next = new Position((float) (last.x() + (x - last.x()) * alpha), (float) (last.y() + (y - last.y()) * alpha), nanos);
        }
        POSITIONS.put(vehicleId, next);
        return next;
    }

    public static void clear(int vehicleId) {
        POSITIONS.remove(vehicleId);
    }
}
