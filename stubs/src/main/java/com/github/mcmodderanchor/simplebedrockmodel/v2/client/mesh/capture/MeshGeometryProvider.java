// Stand-in for SimpleBedrockModel's MeshGeometryProvider: writes a mesh's geometry when asked.
package com.github.mcmodderanchor.simplebedrockmodel.v2.client.mesh.capture;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.RenderType;

@FunctionalInterface
public interface MeshGeometryProvider {
    /** Returns whether geometry was written. */
    boolean write(Collector collector);

    interface Collector {
        VertexConsumer buffer(RenderType type, VertexFormat.Mode mode);
    }
}
