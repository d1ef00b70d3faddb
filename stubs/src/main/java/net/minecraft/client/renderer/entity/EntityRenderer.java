// Stand-in for Minecraft's EntityRenderer (host): draws one kind of entity; drawing does nothing.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public abstract class EntityRenderer<T extends Entity> {
    protected final EntityRenderDispatcher f_114476_;

    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.f_114476_ = context.m_174022_();
    }

    /** shouldRender: an entity close enough to be drawn whose box (grown by half a block) is in the frustum */
    public boolean m_5523_(T entity, Frustum frustum, double camX, double camY, double camZ) {
        // Unlike the game's check, an entity marked noCulling gets no pass, and an empty box is
        // tested as it is rather than swapped for one around the position.
        return entity.m_6000_(camX, camY, camZ) && frustum.m_113029_(entity.m_20191_().m_82400_(0.5D));
    }

    /** render */
    public void m_7392_(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
    }

    /** getTextureLocation */
    public abstract ResourceLocation m_5478_(T entity);

    /** shouldShowName */
    protected boolean m_6512_(T entity) {
        return false;
    }

    /** getBlockLightLevel: no light is modelled, so 0 */
    protected int m_6086_(T entity, BlockPos pos) {
        return 0;
    }
}
