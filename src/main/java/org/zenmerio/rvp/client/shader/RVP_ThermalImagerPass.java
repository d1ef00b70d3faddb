/*
 * Replaces the two passes of a vehicle thermal chain with two passes on one palette program. The
 * first composes the scene from the heat target's colour and depth and gets sun-direction and
 * view-scale uniforms each frame. The second applies the palette chosen for the current weapon
 * station. configure is called per frame: the first call whose chain has the expected shape
 * installs the passes, and later calls only update uniforms. A missing program or a failed
 * construction is recorded for that chain, which is then left unchanged on later calls.
 */
package org.zenmerio.rvp.client.shader;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.shaders.AbstractUniform;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.PostPass;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.Mth;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.zenmerio.rvp.RVP_MOD;
import org.zenmerio.rvp.client.state.RVP_ClientHitlState;
import org.zenmerio.rvp.client.state.RVP_ThermalImagerSelection;
import org.zenmerio.rvp.config.RVP_ThermalImagerType;
import org.zenmerio.vehicle.client.render.util.PostPassesGetter;
import org.zenmerio.vehicle.vehicle.LocalVehiclePlayer;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;

/**
 * 热像仪后处理。
 *
 * 将载具热成像链中的 {@code ywzj_vehicle:thermal} 合成通道与 blit 输出通道
 * 替换为热像调色通道：前者合成场景并写入天空光照，后者按所选热像类型设置调色板。
 */
public final class RVP_ThermalImagerPass extends PostPass {
    /**
     * Held weakly so recording a failure does not keep a discarded chain alive. Only the most
     * recent failed chain is remembered.
     */
    private static WeakReference<PostChain> failedChain = new WeakReference<>(null);

    /**
     * Caches the palette last written, so the Palette uniform is set only when the selection
     * changes.
     */
    private RVP_ThermalImagerType type = RVP_ThermalImagerType.WHITE_HOT;

    private RVP_ThermalImagerPass(PostPass original, boolean composeScene, RenderTarget heat) throws IOException {
        // Keeps the replaced pass's input and output targets so the chain's data flow stays the
        // same.
        super(Minecraft.m_91087_().m_91098_(), "ywzj_rvp:thermal_imager_palette", original.f_110052_, original.f_110053_);
        if (composeScene) {
            // The scene pass also samples the heat target's colour and depth at the heat target's
            // size, and ComposeScene = 1 switches the program into compositing mode.
            m_110069_("ThermalSampler", heat::m_83975_, heat.f_83915_, heat.f_83916_);
            m_110069_("SceneDepth", heat::m_83980_, heat.f_83915_, heat.f_83916_);
            m_110074_().m_108960_("ComposeScene").m_142617_(1);
        }
        // Orthographic projection covering the output target in pixels.
        m_253214_(new Matrix4f().setOrtho(0.0F, f_110053_.f_83915_, 0.0F, f_110053_.f_83916_, 0.1F, 1000.0F));
    }

    public static void configure(PostChain chain, RenderTarget heat, RenderLevelStageEvent event) {
        if (!(chain instanceof PostPassesGetter getter)) {
            return;
        }
        List<PostPass> passes = getter.getPasses();
        // Any chain without exactly two passes, or one already recorded as failed, is left as it
        // is.
        if (passes.size() != 2 || failedChain.get() == chain) {
            return;
        }
        // If the first pass is already a palette pass, install has run for this chain and is not
        // repeated.
        if (!(passes.get(0) instanceof RVP_ThermalImagerPass) && !install(chain, passes, heat)) {
            return;
        }
        RVP_ThermalImagerPass scene = (RVP_ThermalImagerPass) passes.get(0);
        RVP_ThermalImagerPass palette = (RVP_ThermalImagerPass) passes.get(1);
        scene.updateSky(event);
        RVP_ThermalImagerType selected = stationType();
        // The uniform is written only on change; the cached type starts as WHITE_HOT.
        if (palette.type != selected) {
            palette.type = selected;
            palette.m_110074_().m_108960_("Palette").m_142617_(selected.shaderMode);
        }
    }

    private static boolean install(PostChain chain, List<PostPass> passes, RenderTarget heat) {
        PostPass composite = passes.get(0);
        PostPass output = passes.get(1);
        RenderTarget main = Minecraft.m_91087_().m_91385_();
        RenderTarget swap = chain.m_110036_("swap");
        // Installs only on the expected shape: a pass named ywzj_vehicle:thermal from main to
        // swap, then a blit from swap back to main.
        if (!"ywzj_vehicle:thermal".equals(composite.m_173046_()) || composite.f_110052_ != main
                || composite.f_110053_ != swap || (!"blit".equals(output.m_173046_())
                && !"minecraft:blit".equals(output.m_173046_())) || output.f_110052_ != swap
                || output.f_110053_ != main) return false;
        ResourceManager resources = Minecraft.m_91087_().m_91098_();
        // A missing program resource is recorded as a failure without attempting construction.
        if (resources.m_213713_(RVP_MOD.modLocation("shaders/program/thermal_imager_palette.json")).isEmpty()) {
            failedChain = new WeakReference<>(chain);
            return false;
        }
        RVP_ThermalImagerPass scene = null;
        RVP_ThermalImagerPass palette;
        try {
            scene = new RVP_ThermalImagerPass(composite, true, heat);
            palette = new RVP_ThermalImagerPass(output, false, heat);
        } catch (IOException | RuntimeException e) {
            // If only the palette pass failed, the already built scene pass is closed.
            if (scene != null) scene.close();
            failedChain = new WeakReference<>(chain);
            // 加载失败时保留原有的热像通道。
            LogUtils.getLogger().warn("[RVP] 热像调色加载失败，继续使用本体热像", e);
            return false;
        }
        // Both replacements go into the list before the originals are closed.
        passes.set(0, scene);
        passes.set(1, palette);
        composite.close();
        output.close();
        return true;
    }

    private void updateSky(RenderLevelStageEvent event) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        AbstractUniform sky = m_110074_().m_108960_("SkyLight");
        // Dimensions without a normal sky get an all-zero SkyLight.
        if (level == null || level.m_104583_().m_108883_() != DimensionSpecialEffects.SkyType.NORMAL) {
            sky.m_5805_(0.0F, 0.0F, 0.0F, 0.0F);
            return;
        }
        float partialTick = event.getPartialTick();
        // The sun angle is the day fraction times 2π. A fraction of 0.25 gives π/2 and a sun
        // direction of (-1, 0, 0) before the view transform.
        float angle = level.m_46942_(partialTick) * 6.2831855F;
        Vector3f solar = new Vector3f(-Mth.m_14031_(angle), Mth.m_14089_(angle), 0.0F);
        // Rotates the sun direction into view space using the current pose matrix.
        event.getPoseStack().m_85850_().m_252922_().transformDirection(solar).normalize();
        // The w component fades from 1 toward 0 as the rain level rises.
        sky.m_5805_(solar.x, solar.y, solar.z, 1.0F - level.m_46722_(partialTick));
        Matrix4f projection = event.getProjectionMatrix();
        // The inverse projection scales let the shader turn screen coordinates into view-space ray
        // directions.
        m_110074_().m_108960_("ViewScale").m_7971_(1.0F / projection.m00(), 1.0F / projection.m11());
    }

    private static RVP_ThermalImagerType stationType() {
        LocalVehiclePlayer player = LocalVehiclePlayer.instance;
        // Falls back to WHITE_HOT unless the local player is on a vehicle in scope view and HITL
        // is inactive.
        if (player == null || player.viewType != LocalVehiclePlayer.ViewType.SCOPE
                || !player.onVehicle() || RVP_ClientHitlState.isActive()) {
            return RVP_ThermalImagerType.WHITE_HOT;
        }
        WeaponUnit station = player.getWeaponUnit();
        // A station without a thermal imager also gets WHITE_HOT.
        return station != null && station.withThermalImager()
                ? RVP_ThermalImagerSelection.selected(station)
                : RVP_ThermalImagerType.WHITE_HOT;
    }
}
