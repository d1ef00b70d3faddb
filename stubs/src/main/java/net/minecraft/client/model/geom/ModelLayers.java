// Stand-in for Minecraft's ModelLayers (host): the vanilla model layers the mod bakes.
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

/**
 * Only the slim player layer is defined here, while Minecraft's ModelLayers declares every vanilla
 * model layer.
 */
public class ModelLayers {
    /** PLAYER_SLIM */
    public static final ModelLayerLocation f_171166_ = new ModelLayerLocation(new ResourceLocation("minecraft", "player_slim"), "main");
}
