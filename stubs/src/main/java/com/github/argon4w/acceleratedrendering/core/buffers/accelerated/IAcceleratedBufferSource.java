// Stand-in for Accelerated Rendering's IAcceleratedBufferSource: hands out builders per render type and layer.
package com.github.argon4w.acceleratedrendering.core.buffers.accelerated;

import com.github.argon4w.acceleratedrendering.core.buffers.accelerated.builders.AcceleratedBufferBuilder;

import net.minecraft.client.renderer.RenderType;

@FunctionalInterface
public interface IAcceleratedBufferSource {
    AcceleratedBufferBuilder getBuffer(RenderType renderType, Runnable before, Runnable after, int layer);
}
