/*
 * Replaces the vehicle model's special-bone render pass, drawing each baked special bone (muzzle
 * flash, transparent, cockpit) with a render type chosen from the display backend, distance hiding
 * and cockpit depth-fix settings. The method first marks special bones visible, then hides the
 * caller's invisible bones, optionally draws the local passenger, and walks the entries again to
 * pick render types. Ordinary bones go through the buffer source, while cockpit-screen bones are
 * drawn immediately with the screen's render-target texture, with GL state saved and restored
 * around that draw. When diagnostics are enabled, one summary line per second is built in a shared
 * static buffer and logged at the end.
 */
package org.zenmerio.rvp.mixin;

import com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.baked.BakedBedrockModel;
import com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.baked.BakedGeometryChunk;
import com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.runtime.BakedModelInstance;
import com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.runtime.BoneState;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.renderer.RenderType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;
import org.zenmerio.rvp.client.cockpit.RVP_CockpitScreenManager;
import org.zenmerio.rvp.client.render.RVP_CockpitPassengerRenderContext;
import org.zenmerio.rvp.client.render.RVP_CockpitPassengerRenderer;
import org.zenmerio.rvp.client.render.RVP_DistanceBoneHider;
import org.zenmerio.rvp.client.render.RVP_RenderTypes;
import org.zenmerio.rvp.client.resource.RVP_DisplayTransparentModeManager;
import org.zenmerio.rvp.client.resource.vehicle.RVP_DisplayBackendUtil;
import org.zenmerio.vehicle.client.render.ModRenderTypes;
import org.zenmerio.vehicle.client.resource.vehicle.SpecialBoneEffect;
import org.zenmerio.vehicle.client.resource.vehicle.VehicleBedrockModel;
import org.zenmerio.vehicle.vehicle.LocalVehiclePlayer;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;

/**
 * Applied to VehicleBedrockModel with remap disabled, so the shadowed members and the overwritten
 * method must match the target's names exactly.
 */
@Mixin(value = VehicleBedrockModel.class, remap = false)
public abstract class VehicleBedrockModelCockpitRenderMixin {

    /**
     * Each entry pairs a bone index with its SpecialBoneEffect, and both passes in
     * renderSpecialBones walk this list in the same order.
     */
    @Shadow(remap = false)
    private List<VehicleBedrockModel.BakedSpecialBoneEntry> bakedSpecialBoneEntries;

    /**
     * A null result makes renderSpecialBones return before touching any bone state.
     */
    @Shadow(remap = false)
    public abstract BakedBedrockModel getBakedModel();

    // 诊断日志节流时间戳（跨实例共享，毫秒）
    private static long lastRenderDiagMs = 0;

    // 诊断日志行缓冲（复用避免每帧GC）
    private static final StringBuilder diagLine = new StringBuilder();

    @OnlyIn(Dist.CLIENT)
    @Overwrite(remap = false)
    public void renderSpecialBones(BakedModelInstance instance,
                                   PoseStack poseStack,
                                   net.minecraft.client.renderer.MultiBufferSource bufferSource,
                                   net.minecraft.resources.ResourceLocation textureLocation,
                                   int packedLight,
                                   int packedOverlay,
                                   List<BoneState> invisibleBones,
                                   boolean isLocalPlayerVehicle) {
        BakedBedrockModel baked = this.getBakedModel();
        // 只渲染客户端烘焙后的特殊骨骼。
        if (baked == null || this.bakedSpecialBoneEntries.isEmpty()) return;

        // At runtime the mixin instance is the target model, and the cast through Object gives a
        // typed reference for the RVP helpers.
        VehicleBedrockModel self = (VehicleBedrockModel) (Object) this;
        boolean rvpBackend = RVP_DisplayBackendUtil.isRvpBackend(self);
        // The depth fix can only be true on the RVP backend, so on other backends the passenger
        // pre-pass and the cockpit-transparent render types below never apply.
        boolean hasCockpitDepthFix = rvpBackend && RVP_DisplayTransparentModeManager.INSTANCE.hasCockpitDepthFix(self);

        // 【开镜遮喷口】RVP 后端 + 本地玩家 SCOPE + 当前操作单元为武器且倍率 > 1 → 整次调用不渲染 MUZZLE_FLASH 骨骼。
        boolean hideMuzzleFlashInScope = false;
        if (rvpBackend && isLocalPlayerVehicle) {
            LocalVehiclePlayer local = LocalVehiclePlayer.instance;
            if (local != null && local.vehicle != null
                    && local.viewType == LocalVehiclePlayer.ViewType.SCOPE
                    && local.vehicle.getOwnOperatorUnit(local.getPlayer()) instanceof WeaponUnit station) {
                // Only a zoom above 1.0 hides the flash: a station at 4.0F hides it, while one at
                // exactly 1.0F still shows it.
                hideMuzzleFlashInScope = station.getZoom() > 1.0F;
            }
        }

        // Each special bone that has state is made visible before the invisible list is applied,
        // so a bone hidden on an earlier call does not stay hidden; because of this order, a bone
        // that is also in invisibleBones ends up hidden.
        for (VehicleBedrockModel.BakedSpecialBoneEntry entry : this.bakedSpecialBoneEntries) {
            BoneState bone = instance.getBone(entry.boneIndex());
            if (bone != null) bone.visible = true;
        }
        // 对 invisibleBones 置不可见（动的是 visible 标志）。
        if (invisibleBones != null) {
            invisibleBones.forEach(b -> b.visible = false);
        }

        if (hasCockpitDepthFix) {
            // Runs before the special-bone loop, so the passenger draw comes before every cockpit
            // bone drawn in this call.
            RVP_CockpitPassengerRenderer.renderLocalPassengerBeforeCockpit(self, poseStack, bufferSource, packedLight);
        }

        // 诊断：特殊骨骼渲染情况，每秒记一次。
        boolean diagNow = org.zenmerio.rvp.client.cockpit.RVP_CockpitDiag.isEnabled()
                && System.currentTimeMillis() - lastRenderDiagMs >= 1000;
        // The throttle timestamp is static and shared across model instances, so at most one call
        // per second builds a line; if the last log was at 10000 ms, a call at 10999 skips it and
        // a call at 11000 logs.
        if (diagNow) {
            lastRenderDiagMs = System.currentTimeMillis();
            diagLine.setLength(0);
            diagLine.append("特殊骨渲染 ");
        }

        // The caller's texture is kept here because textureLocation is reassigned per entry below,
        // and each iteration starts from this saved value.
        net.minecraft.resources.ResourceLocation modelTexture = textureLocation;
        for (VehicleBedrockModel.BakedSpecialBoneEntry entry : this.bakedSpecialBoneEntries) {
            // Queried before the type switch so that distance-hidden transparent or cockpit bones
            // can fall back to cutout render types.
            boolean distanceHidden = RVP_DistanceBoneHider.isBoneIndexHidden(instance, entry.boneIndex());

            SpecialBoneEffect effect = entry.effect();

            // 开镜遮喷口。
            if (hideMuzzleFlashInScope && effect.type == SpecialBoneEffect.SpecialBoneEffectType.MUZZLE_FLASH) {
                continue;
            }

            // Appended before the cockpit-view skip and the type switch, so skipped cockpit bones
            // and effect types with no render pass still appear in the log line; scope-hidden
            // muzzle flashes do not.
            if (diagNow) {
                diagLine.append(effect.bone).append("[type=").append(effect.type)
                        .append(" idx=").append(entry.boneIndex());
                // Reads the baked bone tree to report whether it holds any vertices or quads.
                var baked2 = getBakedModel().bones()[entry.boneIndex()];
                diagLine.append(" hasVerts=").append(baked2.hasVerticesInTree())
                        .append(" hasQuads=").append(baked2.hasQuadsInTree());
                BoneState s = instance.getBone(entry.boneIndex());
                diagLine.append(" state=").append(s != null).append(" vis=").append(s != null && s.visible).append(']');
            }

            // In the local player's operator view, cockpit bones are not drawn at all; other views
            // and other players' vehicles still draw them.
            if (effect.type == SpecialBoneEffect.SpecialBoneEffectType.COCKPIT
                    && isLocalPlayerVehicle
                    && LocalVehiclePlayer.instance.viewType == LocalVehiclePlayer.ViewType.OPERATOR) {
                continue;
            }

            textureLocation = modelTexture;
            if (effect.texture != null) {
                // The parameter is overwritten for this entry only; entries without their own
                // texture use the model texture passed in.
                textureLocation = effect.texture;
            }

            RenderType cubeType;
            RenderType meshType;

            // Depth fix per bone: the model must have it, and isCockpitDepthFix must also accept
            // this bone name.
            boolean cockpitDepthFix = hasCockpitDepthFix
                    && RVP_DisplayTransparentModeManager.INSTANCE.isCockpitDepthFix(self, effect.bone);
            // For TRANSPARENT and COCKPIT, the priority is screen type first, then cutout when
            // distance-hidden, then RVP or base transparent types; MUZZLE_FLASH uses the flash
            // type for both cubes and meshes.
            switch (effect.type) {
                case MUZZLE_FLASH -> {
                    cubeType = ModRenderTypes.muzzleFlash(textureLocation);
                    meshType = ModRenderTypes.muzzleFlash(textureLocation);
                }
                case TRANSPARENT, COCKPIT -> {
                    // 座舱屏幕骨骼统一使用不透明屏幕渲染类型。
                    if (RVP_CockpitScreenManager.isCockpitScreenTexture(effect.texture)) {
                        cubeType = RVP_RenderTypes.cubeScreenOpaque(textureLocation);
                        meshType = RVP_RenderTypes.polyMeshScreenOpaque(textureLocation);
                        break;
                    }

                    // Checked after the screen case, so a screen bone keeps its screen type even
                    // when the distance hider reports it.
                    if (distanceHidden) {
                        cubeType = RVP_RenderTypes.cubeCutout(textureLocation);
                        meshType = RVP_RenderTypes.polyMeshCutout(textureLocation);
                        break;
                    }

                    // Cockpit-transparent variants are used only when the depth fix holds for this
                    // bone; the non-RVP backend always uses the base mod's transparent types.
                    if (rvpBackend) {
                        cubeType = cockpitDepthFix
                                ? RVP_RenderTypes.cubeCockpitTransparent(textureLocation)
                                : RVP_RenderTypes.cubeTransparent(textureLocation);
                        meshType = cockpitDepthFix
                                ? RVP_RenderTypes.polyMeshCockpitTransparent(textureLocation)
                                : RVP_RenderTypes.polyMeshTransparent(textureLocation);
                    } else {
                        cubeType = ModRenderTypes.cubeTransparent(textureLocation);
                        meshType = ModRenderTypes.polyMeshTransparent(textureLocation);
                    }
                }
                default -> {
                    // Inside the for loop, this continue skips both the buffered draw and the
                    // screen draw for effect types with no render pass here.
                    continue;
                }
            }

            // 非屏幕骨骼走 BufferSource 逐骨骼渲染；屏幕骨骼改由下方直绘。
            boolean screenBone = RVP_CockpitScreenManager.isCockpitScreenTexture(effect.texture);
            // Non-screen bones are submitted through the buffer source with all four color
            // multipliers at 1.0.
            if (!screenBone) {
                instance.renderSingleBone(poseStack, entry.boneIndex(), bufferSource, cubeType, meshType,
                        packedLight, packedOverlay, 1.0f, 1.0f, 1.0f, 1.0f, false);
            }

            // 座舱屏幕直绘：找到该骨骼对应的烘焙网格 chunk，用屏幕 RT 纹理逐顶点立即提交。
            if (screenBone) {
                {
                    // 当前渲染上下文中的载具不是屏幕渲染目标时跳过。
                    RVP_CockpitPassengerRenderContext.Context rctx = RVP_CockpitPassengerRenderContext.current();
                    // With no current passenger render context the screen is drawn; if a context
                    // exists whose vehicle is not a screen render target, the bone is skipped and
                    // its summary tail is not written.
                    if (rctx != null && !RVP_CockpitScreenManager.isScreenRenderTarget(rctx.vehicle())) {
                        if (diagNow) diagLine.append(" 跳过=距离闸");
                        continue;
                    }
                    // 实例不属于本模型时改用默认模型实例的骨骼状态。
                    BakedModelInstance targetInstance = instance;
                    // Compared by reference, because entry.boneIndex() refers to this model's
                    // bones; an instance built from another baked model has its bone state taken
                    // from this model's default instance instead.
                    boolean cockpitSameModel = instance.baseModel() == getBakedModel();
                    if (!cockpitSameModel) {
                        targetInstance = self.getDefaultModelInstance();
                    }
                    BoneState b = targetInstance.getBone(entry.boneIndex());
                    int cpCount = 0;
                    if (b != null) {
                        // 遍历 chunks：attachBoneIndex 或 sourceBones 匹配此骨骼的第一个 chunk
                        BakedGeometryChunk anyChunk = null;
                        // Null and vertex-less chunks are skipped, and the loop stops at the first
                        // hit, so at most one chunk per screen bone is drawn and cpCount is only
                        // ever 0 or 1.
                        for (var _ch : getBakedModel().meshChunks()) {
                            if (_ch == null || !_ch.hasVertices()) continue;
                            boolean _hit = _ch.attachBoneIndex() == entry.boneIndex();
                            if (!_hit && _ch.sourceBones() != null) {
                                for (String _sb : _ch.sourceBones()) {
                                    if (effect.bone.equals(_sb)) { _hit = true; break; }
                                }
                            }
                            if (_hit) { anyChunk = _ch; break; }
                        }
                        if (anyChunk != null) {
                            cpCount = 1;
                            // The render target is looked up by the bone's texture; a null target
                            // skips the draw, but cpCount stays 1 because a chunk was found. For
                            // the screen key, a path such as cockpit/left gives left, and any
                            // other texture gives its full string.
                            var rt = RVP_CockpitScreenManager.getScreenTarget(effect.texture);
                            // 诊断用屏幕 key：去掉 cockpit/ 前缀的纹理路径。
                            String _screenKey = effect.texture.m_135815_().startsWith("cockpit/")
                                    ? effect.texture.m_135815_().substring("cockpit/".length())
                                    : effect.texture.toString();
                            var _bv = anyChunk.vertices();
                            float[] cpPos = _bv.positions();
                            float[] cpUv = _bv.uvs();
                            int _n = _bv.vertexCount();
                            // Positions are read as three floats per vertex and UVs as two, so the
                            // arrays must hold at least 3n and 2n values for n vertices.
                            if (rt != null && cpPos != null && cpUv != null && _n > 0) {
                                boolean fillUv = RVP_CockpitScreenManager.isFillUvMode(effect.texture);
                                // 铺满模式：预扫 UV 的 min/max，归一到 [0,1]。
                                float minU=Float.MAX_VALUE, minV=Float.MAX_VALUE, maxU=-Float.MAX_VALUE, maxV=-Float.MAX_VALUE;
                                for (int k = 0; k < _n; k++) {
                                    float _u = cpUv[k*2], _v = cpUv[k*2+1];
                                    minU = Math.min(minU, _u); maxU = Math.max(maxU, _u);
                                    minV = Math.min(minV, _v); maxV = Math.max(maxV, _v);
                                }
                                // Spans are clamped to 1e-5 to avoid dividing by zero when all UVs
                                // are equal. Example: with UVs from 0.25 to 0.75 the span is 0.5,
                                // so u = 0.5 maps to (0.5-0.25)/0.5 = 0.5 and u = 0.75 maps to
                                // 1.0. The pre-scan runs even when fill mode is off.
                                float spanU = Math.max(1e-5f, maxU - minU), spanV = Math.max(1e-5f, maxV - minV);
                                poseStack.m_85836_();
                                // Applies the bone's translation, rotation and scale to the pose
                                // stack, so the raw chunk positions are drawn where the bone sits.
                                b.translateAndRotateAndScale(poseStack);
                                // 显式绑定 RT 纹理，并写入着色器采样器槽 0。
                                int cpGlBound = rt.m_83975_();
                                // Bound through raw GL and through GlStateManager so the manager's
                                // cached binding matches the real one, then registered as shader
                                // texture 0.
                                org.lwjgl.opengl.GL11.glBindTexture(org.lwjgl.opengl.GL11.GL_TEXTURE_2D, cpGlBound);
                                com.mojang.blaze3d.platform.GlStateManager._bindTexture(cpGlBound);
                                RenderSystem.setShaderTexture(0, cpGlBound);
                                RenderSystem.setShader(net.minecraft.client.renderer.GameRenderer::m_172817_);
                                // Diagnostics only: captures the framebuffer, viewport, scissor,
                                // depth test, mask and function, and shader color before the draw;
                                // a null shader color is reported as 1.
                                if (diagNow) {
                                    int[] vp = new int[4];
                                    org.lwjgl.opengl.GL11.glGetIntegerv(org.lwjgl.opengl.GL11.GL_VIEWPORT, vp);
                                    boolean scisOn = org.lwjgl.opengl.GL11.glIsEnabled(org.lwjgl.opengl.GL11.GL_SCISSOR_TEST);
                                    boolean dt = org.lwjgl.opengl.GL11.glGetBoolean(org.lwjgl.opengl.GL11.GL_DEPTH_TEST);
                                    boolean dm = org.lwjgl.opengl.GL11.glGetBoolean(org.lwjgl.opengl.GL11.GL_DEPTH_WRITEMASK);
                                    int df = org.lwjgl.opengl.GL11.glGetInteger(org.lwjgl.opengl.GL11.GL_DEPTH_FUNC);
                                    float[] cm = RenderSystem.getShaderColor();
                                    diagLine.append(" 预绘fbo=")
                                            .append(org.lwjgl.opengl.GL11.glGetInteger(org.lwjgl.opengl.GL30.GL_FRAMEBUFFER_BINDING))
                                            .append(" 视口=[").append(vp[0]).append(',').append(vp[1])
                                            .append(',').append(vp[2]).append('x').append(vp[3]).append(']')
                                            .append(scisOn ? " 剪裁开" : " 剪裁关")
                                            .append(" 深度=").append(dt).append('/').append(dm).append('/').append("0x").append(Integer.toHexString(df))
                                            .append(String.format(java.util.Locale.ROOT, " 色调=[%.2f,%.2f,%.2f,%.2f]", cm==null?1f:cm[0], cm==null?1f:cm[1], cm==null?1f:cm[2], cm==null?1f:cm[3]));
                                }
                                // 记录进入时的颜色、深度与剪裁状态，绘制后恢复。
                                float[] _pc = RenderSystem.getShaderColor();
                                boolean savedDt = org.lwjgl.opengl.GL11.glGetBoolean(org.lwjgl.opengl.GL11.GL_DEPTH_TEST);
                                boolean savedDm = org.lwjgl.opengl.GL11.glGetBoolean(org.lwjgl.opengl.GL11.GL_DEPTH_WRITEMASK);
                                int savedDf = org.lwjgl.opengl.GL11.glGetInteger(org.lwjgl.opengl.GL11.GL_DEPTH_FUNC);
                                boolean savedSciss = org.lwjgl.opengl.GL11.glIsEnabled(org.lwjgl.opengl.GL11.GL_SCISSOR_TEST);
                                // Forced to white so the screen texture is drawn untinted; the
                                // previous color is restored afterwards only if it was non-null.
                                RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
                                // 屏幕不透明渲染状态：深度测试开/LEQUAL + 深度写入开。
                                RenderSystem.enableDepthTest(); RenderSystem.depthFunc(org.lwjgl.opengl.GL11.GL_LEQUAL); RenderSystem.depthMask(true);
                                // 关闭剪裁测试。
                                org.lwjgl.opengl.GL11.glDisable(org.lwjgl.opengl.GL11.GL_SCISSOR_TEST);
                                if (diagNow) diagLine.append(" 应用=深度规范");
                                // Blending and culling are turned off for the draw; afterwards
                                // both are re-enabled, not restored to their earlier values.
                                RenderSystem.disableBlend(); RenderSystem.disableCull();
                                com.mojang.blaze3d.vertex.Tesselator tess = com.mojang.blaze3d.vertex.Tesselator.m_85913_();
                                com.mojang.blaze3d.vertex.BufferBuilder buf = tess.m_85915_();
                                // A plain triangle list, so each three consecutive chunk vertices
                                // form one triangle.
                                buf.m_166779_(com.mojang.blaze3d.vertex.VertexFormat.Mode.TRIANGLES,
                                        com.mojang.blaze3d.vertex.DefaultVertexFormat.f_85817_);
                                // Taken after the bone transform; each vertex position is
                                // multiplied by this matrix, and its UV is either the raw chunk UV
                                // or, in fill mode, the normalized one.
                                org.joml.Matrix4f matC = poseStack.m_85850_().m_252922_();
                                for (int vi = 0; vi < _n; vi++) {
                                    float tu = fillUv ? ((cpUv[vi*2] - minU) / spanU) : cpUv[vi*2];
                                    float tv = fillUv ? ((cpUv[vi*2+1] - minV) / spanV) : cpUv[vi*2+1];
                                    buf.m_252986_(matC, cpPos[vi*3], cpPos[vi*3+1], cpPos[vi*3+2]).m_7421_(tu, tv).m_5752_();
                                }
                                tess.m_85914_();
                                // 记录本屏幕骨骼直绘的顶点数，供诊断快照使用。
                                org.zenmerio.rvp.client.cockpit.RVP_CockpitDiag.noteBoneDraw(_screenKey, _n);
                                // Read right after the draw and only reported in diagnostics;
                                // glGetError also clears the error flag it returns.
                                int rvpDrawErr = org.lwjgl.opengl.GL11.glGetError();
                                // Texture unit 0 is made active before reading the 2D binding, so
                                // the diagnostic bind=a/b pair compares the bound texture id with
                                // the render target's id.
                                RenderSystem.activeTexture(org.lwjgl.opengl.GL13.GL_TEXTURE0);
                                int rvpBind = org.lwjgl.opengl.GL11.glGetInteger(org.lwjgl.opengl.GL11.GL_TEXTURE_BINDING_2D);
                                RenderSystem.enableCull(); RenderSystem.enableBlend();
                                if (_pc != null) RenderSystem.setShaderColor(_pc[0], _pc[1], _pc[2], _pc[3]);
                                if (savedSciss) org.lwjgl.opengl.GL11.glEnable(org.lwjgl.opengl.GL11.GL_SCISSOR_TEST);
                                // 恢复直绘前的深度状态。
                                if (savedDt) RenderSystem.enableDepthTest(); else RenderSystem.disableDepthTest();
                                RenderSystem.depthMask(savedDm); RenderSystem.depthFunc(savedDf);
                                poseStack.m_85849_();
                                if (diagNow) diagLine.append(" glErr=0x").append(Integer.toHexString(rvpDrawErr)).append(" bind=").append(rvpBind).append("/").append(cpGlBound);
                                if (diagNow) {
                                    diagLine.append(" 直绘verts=").append(_n);
                                    diagLine.append(String.format(java.util.Locale.ROOT, " uv=%.3f~%.3f/%.3f~%.3f", minU, maxU, minV, maxV)).append(fillUv ? " UV铺满" : " UV模型");
                                }
                            }
                            // Explains why a found chunk was not drawn; a missing render target is
                            // reported ahead of missing vertex data.
                            if (diagNow && (rt == null || cpPos == null || cpUv == null || _n <= 0))
                                diagLine.append(" 跳过=").append(rt == null ? "无RT" : "无顶点");
                        }
                        if (diagNow && anyChunk == null) diagLine.append(" 跳过=无chunk");
                    } else {
                        if (diagNow) diagLine.append(" 跳过=无骨状态");
                    }
                    // Each bone's summary ends with " |" so that bones stay separated in the
                    // single log line.
                    if (diagNow) {
                        diagLine.append(" 直画chunk=").append(cpCount)
                                .append(" sameModel=").append(cockpitSameModel).append(" |");
                    }
                }
            }
        }

        // Non-empty only in a diagnostic frame, because the buffer is cleared when a diagnostic
        // starts and again after logging.
        if (diagLine.length() > 0) {
            // 附加渲染后的 GL 状态快照并写入诊断日志。
            diagLine.append(" 渲染时GL ").append(org.zenmerio.rvp.client.cockpit.RVP_CockpitDiag.glSnapshot());
            org.zenmerio.rvp.client.cockpit.RVP_CockpitDiag.log(diagLine.toString());
            diagLine.setLength(0);
        }
    }
}
