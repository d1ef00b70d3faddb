/*
 * Draws DIRCM beams once entities have rendered. For each vehicle in the client DIRCM HUD state,
 * each irradiating channel gets a beam from the vehicle part named by the channel's bone to its
 * target entity. Each beam first refreshes its dynamic lights through RVP_LaserBeamLights. It is
 * then drawn as one camera-relative quad, with blending on and culling off.
 */
package org.zenmerio.rvp.client.laser.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.zenmerio.rvp.client.state.RVP_DircmHudState;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.vehicle.part.PartUnit;

/** 客户端渲染：DIRCM 扫射光束。 */
@Mod.EventBusSubscriber(value = Dist.CLIENT, modid = "ywzj_rvp", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RVP_DircmBeamRenderer {
    private RVP_DircmBeamRenderer() {
    }

    @SubscribeEvent
    public static void onRenderWorld(RenderLevelStageEvent event) {
        // Only the AFTER_ENTITIES stage draws, so beams are emitted once per frame rather than
        // once per stage.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        Level level = mc.f_91073_;
        if (level == null) {
            return;
        }

        Vec3 cameraPos = event.getCamera().m_90583_();
        long worldTime = level.m_46467_();
        for (int vehicleId : RVP_DircmHudState.vehicleIds()) {
            RVP_DircmHudState.Snapshot state = RVP_DircmHudState.get(vehicleId);
            // A vehicle is skipped when its snapshot or channel list is missing, or when its id no
            // longer maps to an AbstractVehicle in this level.
            if (state == null || state.channels() == null) {
                continue;
            }
            Entity vehicle = level.m_6815_(vehicleId);
            if (!(vehicle instanceof AbstractVehicle rvpVehicle)) {
                continue;
            }
            for (RVP_DircmHudState.ChannelSnapshot channel : state.channels()) {
                if (!channel.irradiating()) {
                    continue;
                }
                Vec3 start = resolveLaserPartPos(rvpVehicle, channel.boneName());
                Entity target = level.m_6815_(channel.targetId());
                // A missing part, a missing target, or a target that fails m_6084_ skips only this
                // channel.
                if (start == null || target == null || !target.m_6084_()) {
                    continue;
                }
                Vec3 end = target.m_20191_().m_82399_();
                // Endpoints that nearly coincide are dropped before any light is updated.
                if (start.m_82557_(end) < 1.0E-4) {
                    continue;
                }
                RVP_LaserBeamLights.updateDircm(vehicleId, channel.boneName(), rvpVehicle.m_20148_(), start, end);
                // Subtracting the camera position keeps vertex coordinates small and matches the
                // camera-relative pose stack.
                drawBeam(event, start.m_82546_(cameraPos), end.m_82546_(cameraPos), worldTime);
            }
        }
    }

    private static Vec3 resolveLaserPartPos(AbstractVehicle vehicle, String partId) {
        if (vehicle == null) {
            return null;
        }
        Optional<PartUnit<?>> opt = vehicle.getPartUnit(partId);
        if (opt.isEmpty()) {
            return null;
        }
        return opt.get().worldPivotPosition();
    }

    private static void drawBeam(RenderLevelStageEvent event, Vec3 startRel, Vec3 endRel, long worldTime) {
        Vec3 delta = endRel.m_82546_(startRel);
        double length = delta.m_82553_();
        if (length < 1.0E-4) {
            return;
        }

        // The pulse swings between 0.5 and 1.0. At 1.0 the half-width is 0.18 and alpha is 220; at
        // 0.5 they are 0.09 and 110.
        float pulse = (float) (0.75 + 0.25 * Math.sin((worldTime + Minecraft.m_91087_().m_91296_()) * 0.35));
        float halfWidth = 0.18F * pulse;
        int alpha = (int) (220 * pulse);

        // 光束为一条垂直于光束方向的四边形
        Vec3 dir = delta.m_82541_();
        // A reference axis nearly parallel to the beam would give a degenerate side vector, so x
        // replaces up once the beam's y component reaches 0.9.
        Vec3 up = Math.abs(dir.f_82480_) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 side = up.m_82537_(dir).m_82541_().m_82490_(halfWidth);

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Culling is off so the flat quad shows from either face. Cull is re-enabled and blend
        // disabled afterwards.
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::m_172811_);

        Matrix4f mat = event.getPoseStack().m_85850_().m_252922_();
        BufferBuilder bb = Tesselator.m_85913_().m_85915_();
        bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);

        // The corners run around the quad's edge in order (start minus side, start plus side, end
        // plus side, end minus side), so the quad does not twist.
        Vec3 a = startRel.m_82546_(side);
        Vec3 b = startRel.m_82549_(side);
        Vec3 c = endRel.m_82549_(side);
        Vec3 d = endRel.m_82546_(side);
        float r = 1.0F;
        float g = 0.35F;
        float bl = 0.1F;
        // The colour is a fixed orange-red, with alpha scaled to 0–1; for example, 165 becomes
        // about 0.65.
        float af = alpha / 255.0F;
        bb.m_252986_(mat, (float) a.f_82479_, (float) a.f_82480_, (float) a.f_82481_).m_85950_(r, g, bl, af).m_5752_();
        bb.m_252986_(mat, (float) b.f_82479_, (float) b.f_82480_, (float) b.f_82481_).m_85950_(r, g, bl, af).m_5752_();
        bb.m_252986_(mat, (float) c.f_82479_, (float) c.f_82480_, (float) c.f_82481_).m_85950_(r, g, bl, af).m_5752_();
        bb.m_252986_(mat, (float) d.f_82479_, (float) d.f_82480_, (float) d.f_82481_).m_85950_(r, g, bl, af).m_5752_();

        Tesselator.m_85913_().m_85914_();
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
    }
}
