// Stand-in for SimpleBedrockModel's BedrockModelRenderTypes: render types for baked meshes (none here).
package com.github.mcmodderanchor.simplebedrockmodel.v1.client.renderer;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

public final class BedrockModelRenderTypes {
    private BedrockModelRenderTypes() {
    }

    /**
     * Null here; the library builds a RenderType.
     */
    public static RenderType polyMeshCutout(ResourceLocation texture) {
        return null;
    }
}
