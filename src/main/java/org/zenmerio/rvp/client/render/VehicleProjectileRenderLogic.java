/*
 * Renders a projectile entity with its weapon's display model. The weapon id leads to a display,
 * and the display to a built model and a texture. The model is drawn once under the bullet's yaw
 * and pitch, and its special bones a second time only when the motor-flame check passes. That
 * check feeds the remote-clone flag, the local motor state and, for clones only, the freshness of
 * the client's remote ammo snapshot into one gate.
 */
package org.zenmerio.rvp.client.render;

import com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.runtime.BakedModelInstance;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.zenmerio.rvp.client.resource.vehicle.RVP_BaseDisplay;
import org.zenmerio.rvp.client.resource.vehicle.RVP_DeferredDisplay;
import org.zenmerio.rvp.client.state.remotevisibility.RVP_ClientRemoteAmmoVisualState;
import org.zenmerio.rvp.entity.projectile.RVP_BaseBullet;
import org.zenmerio.vehicle.client.resource.ClientAssetsManager;
import org.zenmerio.vehicle.client.resource.vehicle.BaseDisplay;
import org.zenmerio.vehicle.client.resource.vehicle.VehicleBedrockModel;

/**
 * Draws a projectile with its weapon's display model, turned to its flight direction. The special
 * bones (the motor flame) show only while the motor burns: a remote clone follows the server's
 * snapshot, a local projectile its own motor.
 */
public final class VehicleProjectileRenderLogic {
    private VehicleProjectileRenderLogic() {
    }

    /** Draws nothing when the weapon has no display or its model has not been built. */
    public static void renderBullet(RVP_BaseBullet bullet, float partialTick, PoseStack poseStack,
                                    MultiBufferSource bufferSource, int packedLight) {
        // No weapon id, or an id with no registered display, leaves display null.
        BaseDisplay display = bullet.getWeaponId() == null ? null
                : ClientAssetsManager.INSTANCE.getWeaponDisplay(bullet.getWeaponId()).orElse(null);
        VehicleBedrockModel model = display == null ? null : RVP_DeferredDisplay.loadedModel(display);
        // Only this mod's displays carry a texture here; any other display type ends the render.
        ResourceLocation texture = display instanceof RVP_BaseDisplay rvp ? rvp.getTexture() : null;
        if (model == null || texture == null) {
            return;
        }
        BakedModelInstance instance = model.getDefaultModelInstance();
        // The rotations below apply only between this push and the pop at the end.
        poseStack.m_85836_();
        // The model faces +Z; turn it by the interpolated yaw, then pitch.
        poseStack.m_252781_(Axis.f_252436_.m_252977_(-Mth.m_14189_(partialTick, bullet.f_19859_, bullet.m_146908_())));
        // Applied after the yaw, the pitch turns the model in its already-yawed frame.
        poseStack.m_252781_(Axis.f_252529_.m_252977_(Mth.m_14179_(partialTick, bullet.f_19860_, bullet.m_146909_())));
        model.renderToBuffer(instance, poseStack, bufferSource, texture, packedLight);
        // Special bones are drawn in a second call on the same instance and pose, after the body.
        if (motorFlameShown(bullet)) {
            model.renderSpecialBones(instance, poseStack, bufferSource, texture, packedLight,
                    OverlayTexture.f_118083_, null, false);
        }
        poseStack.m_85849_();
    }

    static boolean motorFlameShown(RVP_BaseBullet bullet) {
        // The snapshot is queried only for remote clones, keyed by dimension id, entity id and the
        // level's current time; for a local projectile that third argument is always false.
        return RVP_MotorFlameRenderGate.shouldRender(bullet.isRemoteVisualClone(), bullet.isMotorBurningNow(),
                bullet.isRemoteVisualClone() && RVP_ClientRemoteAmmoVisualState.isMotorBurningFresh(
                        bullet.m_9236_().m_46472_().m_135782_(), bullet.m_19879_(), bullet.m_9236_().m_46467_()));
    }
}
