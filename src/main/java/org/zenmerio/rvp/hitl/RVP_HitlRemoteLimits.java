package org.zenmerio.rvp.hitl;

/** Explicit limits for the remote-control chunk route. */
public final class RVP_HitlRemoteLimits {
    /**
     * Every window radius is clamped to this; 32 gives at most 65x65 chunks.
     */
    public static final int MAX_RADIUS_CHUNKS = 32;
    public static final int MAX_LOAD_CHUNKS_PER_TICK = 32;
    public static final int MAX_SEND_CHUNKS_PER_TICK = 32;

    private RVP_HitlRemoteLimits() {
    }
}
