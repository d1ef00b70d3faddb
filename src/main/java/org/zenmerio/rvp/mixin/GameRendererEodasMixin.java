/*
 * Hooks the head of GameRenderer.renderLevel so RVP_EodasRenderer.beginFrame runs once for each
 * level render.
 */
package org.zenmerio.rvp.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.zenmerio.rvp.client.shader.RVP_EodasRenderer;

/**
 * 在 renderLevel 头部开始 EODAS 的新一帧，使其在世界渲染之前完成准备。
 */
@Mixin(GameRenderer.class)
public abstract class GameRendererEodasMixin {

    /**
     * The arguments are unused; only the timing of the call matters.
     */
    @Inject(method = "renderLevel", at = @At("HEAD"))
    private void rvp$prepareEodas(float partialTick, long finishTimeNano, PoseStack pose, CallbackInfo ci) {
        RVP_EodasRenderer.beginFrame();
    }
}
