/*
 * Keeps a stack of buffer sources that hit-panel geometry goes to, held in one static field and
 * linked through Scope objects. open calls m_109911_ on the new source, remembers the old active
 * source in a Scope and makes the new one active. Closing the Scope calls m_109911_ again and
 * restores the earlier source, so nested scopes unwind correctly only when closed in reverse
 * order. accepts lets callers ask whether a given source belongs to the open panel.
 */
package org.zenmerio.rvp.client.render;

import net.minecraft.client.renderer.MultiBufferSource;

import org.zenmerio.rvp.client.compat.acceleratedrendering.RVP_AcceleratedMeshCompat;

public final class RVP_HitPanelMesh {
    private static MultiBufferSource.BufferSource active;

    private RVP_HitPanelMesh() {}

    public static Scope open(MultiBufferSource.BufferSource source) {
        source.m_109911_();
        Scope scope = new Scope(active, source);
        active = source;
        return scope;
    }

    /**
     * False whenever no scope is open. Otherwise a source matches by identity, or when the compat
     * check links it to the active one.
     */
    public static boolean accepts(MultiBufferSource source) {
        return active != null && (source == active
                || RVP_AcceleratedMeshCompat.isPanelSource(source, active));
    }

    public static void flush() {
        if (active != null) {
            active.m_109911_();
        }
    }

    public static final class Scope implements AutoCloseable {
        private final MultiBufferSource.BufferSource previous;
        private final MultiBufferSource.BufferSource source;

        private Scope(MultiBufferSource.BufferSource previous,
                      MultiBufferSource.BufferSource source) {
            this.previous = previous;
            this.source = source;
        }

        @Override
        public void close() {
            // The finally restores the previous source even if m_109911_ throws, so a failure
            // can't leave a closed source active.
            try {
                source.m_109911_();
            } finally {
                active = previous;
            }
        }
    }
}
