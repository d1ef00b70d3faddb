/*
 * Entity renderer for RVP_BulletEntity. m_5523_ decides whether the entity is drawn at all.
 * m_7392_ then shifts the pose stack by the summed visual offsets and hands the bullet to
 * VehicleProjectileRenderLogic, and m_6086_ fixes the light level.
 */
package org.zenmerio.rvp.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.zenmerio.rvp.client.render.remotevisibility.RVP_RemoteAmmoVisualRenderer;
import org.zenmerio.rvp.entity.projectile.RVP_BulletEntity;

/**
 * Bullet entity renderer. Bullets in particle-projectile visual mode are skipped;
 * all others are drawn through {@link VehicleProjectileRenderLogic} with the
 * sight-fire disguise offset and the client render correction applied.
 */
public class RVP_BulletEntityRenderer extends EntityRenderer<RVP_BulletEntity> {

    public RVP_BulletEntityRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void m_7392_(RVP_BulletEntity bullet, float entityYaw, float partialTicks,
                       PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        if (bullet.isParticleProjectileVisual()) return;

        // The disguise offset and the client correction for this partial tick are added into one
        // vector, so a single translate applies both.
        Vec3 visualOffset = RVP_SightFireDisguiseRender.renderOffset(bullet, partialTicks)
                .m_82549_(bullet.getClientRenderCorrection(partialTicks));
        // The translation lands on the caller's pose stack before the shared drawing call, so
        // every vertex that call emits is shifted by it.
        poseStack.m_85837_(visualOffset.f_82479_, visualOffset.f_82480_, visualOffset.f_82481_);
        VehicleProjectileRenderLogic.renderBullet(
                bullet, partialTicks, poseStack, bufferSource, packedLight);
    }

    @Override
    protected int m_6086_(@NotNull RVP_BulletEntity entity, @NotNull BlockPos blockPos) {
        // Returns block light 15 at any position, so bullets are drawn fully lit even in darkness.
        return 15;
    }

    /**
     * Bullets whose visuals are owned by {@code RVP_RemoteAmmoVisualRenderer}
     * are not rendered here.
     */
    @Override
    public boolean m_5523_(RVP_BulletEntity bullet, Frustum camera,
                                   double camX, double camY, double camZ) {
        return !RVP_RemoteAmmoVisualRenderer.ownsLoadedEntity(bullet);
    }

    @Override
    public ResourceLocation m_5478_(@NotNull RVP_BulletEntity entity) {
        // Returns null as the texture; m_7392_ never reads this value.
        return null;
    }
}
