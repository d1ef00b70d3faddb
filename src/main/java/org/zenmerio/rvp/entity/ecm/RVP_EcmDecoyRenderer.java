/*
 * Supplies a renderer that draws nothing for the decoy: m_5523_ returns false for every entity and
 * m_5478_ returns no texture.
 */
package org.zenmerio.rvp.entity.ecm;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public class RVP_EcmDecoyRenderer extends EntityRenderer<Entity> {
    public RVP_EcmDecoyRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    /**
     * Returning false for every entity and frustum means the decoy is never drawn.
     */
    public boolean m_5523_(Entity entity, Frustum frustum, double x, double y, double z) {
        return false;
    }

    public ResourceLocation m_5478_(Entity entity) {
        return null;
    }
}
