// Stand-in for Minecraft's ModelPart (host): a baked model part, known only by its layer.
package net.minecraft.client.model.geom;

/**
 * Holds only a layer location and cannot render, while Minecraft's ModelPart is built from cubes
 * and child parts.
 */
public final class ModelPart {
    private final ModelLayerLocation layer;

    public ModelPart(ModelLayerLocation layer) {
        this.layer = layer;
    }
}
