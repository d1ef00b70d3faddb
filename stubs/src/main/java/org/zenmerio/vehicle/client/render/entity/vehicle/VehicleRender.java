// Stand-in for the vehicle mod's VehicleRender (ywzj_vehicle): the vehicle entity renderer; draws nothing here.
package org.zenmerio.vehicle.client.render.entity.vehicle;

import com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.runtime.BakedModelInstance;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.zenmerio.vehicle.client.resource.ClientAssetsManager;
import org.zenmerio.vehicle.client.resource.vehicle.VehicleDisplay;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;

public class VehicleRender<T extends AbstractVehicle> extends EntityRenderer<T> {
    public VehicleRender(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void m_7392_(T vehicle, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        render(vehicle, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    /** Plain: the vehicle model is not drawn. */
    public void render(T vehicle, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight) { }

    @Override
    public ResourceLocation m_5478_(T vehicle) {
        return ClientAssetsManager.INSTANCE.getVehicleDisplay(vehicle.getDisplayId()).map(VehicleDisplay::getTexture).orElse(null);
    }

    /** Turns the pose into the vehicle body's frame. */
    public static void applyVehicleRotation(AbstractVehicle vehicle, float partialTick, PoseStack poseStack) {
        poseStack.m_252781_(vehicle.rotYXZ(partialTick));
    }

    /** Plain: posing the model from the vehicle's animations is the mod's work; the instance keeps its pose. */
    public static void applyAnimationPose(AbstractVehicle vehicle, float partialTick, BakedModelInstance instance, boolean local) { }
}
