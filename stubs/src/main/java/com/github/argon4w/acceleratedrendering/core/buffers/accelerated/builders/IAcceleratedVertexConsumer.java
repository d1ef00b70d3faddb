// Stand-in for Accelerated Rendering's IAcceleratedVertexConsumer: a consumer that may be accelerated.
package com.github.argon4w.acceleratedrendering.core.buffers.accelerated.builders;

public interface IAcceleratedVertexConsumer {
    boolean isAccelerated();
}
