// Stand-in for Accelerated Rendering's IAccelerationHolder: a consumer holding an accelerated builder.
package com.github.argon4w.acceleratedrendering.core.buffers.accelerated;

import com.github.argon4w.acceleratedrendering.core.buffers.accelerated.builders.AcceleratedBufferBuilder;

public interface IAccelerationHolder {
    AcceleratedBufferBuilder getAccelerated();
}
