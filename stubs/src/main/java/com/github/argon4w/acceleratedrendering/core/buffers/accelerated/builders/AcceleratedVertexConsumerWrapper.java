// Stand-in for Accelerated Rendering's AcceleratedVertexConsumerWrapper: base of consumer decorators (plain here).
package com.github.argon4w.acceleratedrendering.core.buffers.accelerated.builders;

import com.github.argon4w.acceleratedrendering.core.buffers.accelerated.renderers.IAcceleratedRenderer;
import com.github.argon4w.acceleratedrendering.core.meshes.ServerMesh;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public abstract class AcceleratedVertexConsumerWrapper {
    protected abstract VertexConsumer getDelegate();

    public abstract VertexConsumer decorate(VertexConsumer buffer);

    /** Null in the stand-in: no render type is bound. */
    public RenderType getRenderType() {
        return null;
    }

    /**
     * Draws nothing in this stub; the library's wrapper renders the renderer's context into
     * accelerated buffers.
     */
    public <T> void doRender(IAcceleratedRenderer<T> renderer, T context, Matrix4f transform, Matrix3f normal,
                             int light, int overlay, int color) {
    }

    public void addServerMesh(ServerMesh mesh, int color, int light, int overlay) {
    }
}
