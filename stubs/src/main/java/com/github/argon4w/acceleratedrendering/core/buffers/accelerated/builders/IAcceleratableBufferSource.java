// Stand-in for Accelerated Rendering's IAcceleratableBufferSource: a buffer source bound to an accelerated one.
package com.github.argon4w.acceleratedrendering.core.buffers.accelerated.builders;

import com.github.argon4w.acceleratedrendering.core.buffers.accelerated.IAcceleratedBufferSource;

import java.util.function.Supplier;

public interface IAcceleratableBufferSource {
    boolean isBufferSourceAcceleratable();

    Supplier<IAcceleratedBufferSource> getBoundAcceleratedBufferSource();

    void bindAcceleratedBufferSource(Supplier<IAcceleratedBufferSource> source);
}
