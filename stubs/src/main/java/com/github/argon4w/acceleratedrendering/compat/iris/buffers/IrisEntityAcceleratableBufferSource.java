// Stand-in for Accelerated Rendering's IrisEntityAcceleratableBufferSource: an Iris entity source over an original one.
package com.github.argon4w.acceleratedrendering.compat.iris.buffers;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

public class IrisEntityAcceleratableBufferSource implements MultiBufferSource {
    private final MultiBufferSource original;
    private final MultiBufferSource wrapped;

    public IrisEntityAcceleratableBufferSource(MultiBufferSource original, MultiBufferSource wrapped) {
        this.original = original;
        this.wrapped = wrapped;
    }

    public MultiBufferSource original() {
        return original;
    }

    public MultiBufferSource wrapped() {
        return wrapped;
    }

    @Override
    public VertexConsumer m_6299_(RenderType renderType) {
        return wrapped.m_6299_(renderType);
    }
}
