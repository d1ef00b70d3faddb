// Stand-in for Minecraft's MultiBufferSource (host): hands out vertex consumers per render type; drawing does nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    /** getBuffer */
    VertexConsumer m_6299_(RenderType type);

    /** immediate */
    static BufferSource m_109898_(BufferBuilder builder) {
        return new BufferSource(builder);
    }

    class BufferSource implements MultiBufferSource {
        private final BufferBuilder builder;

        protected BufferSource(BufferBuilder builder) {
            this.builder = builder;
        }

        @Override
        public VertexConsumer m_6299_(RenderType type) {
            // One builder serves every render type, and a change of type does not end the previous
            // batch as the game's immediate source does.
            return builder;
        }

        /** endBatch */
        public void m_109911_() {
        }

        /** endBatch(type) */
        public void m_109912_(RenderType type) {
        }
    }
}
