// Stand-in for Accelerated Rendering's AcceleratedBufferBuilder: an accelerated vertex consumer (never made here).
package com.github.argon4w.acceleratedrendering.core.buffers.accelerated.builders;

import com.mojang.blaze3d.vertex.VertexConsumer;

public abstract class AcceleratedBufferBuilder implements VertexConsumer, IAcceleratedVertexConsumer {
}
