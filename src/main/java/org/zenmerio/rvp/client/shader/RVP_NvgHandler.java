/*
 * Owns the night-vision post chain: an active flag toggled by setActive, a PostChain built lazily
 * and resized to the window, and a failure flag that stops further rebuild attempts. At each
 * AFTER_LEVEL stage while active, onRenderLevel builds or resizes the chain, pushes per-pass
 * uniforms, runs it through the performance wrapper and rebinds the main target. It then hands the
 * same event to RVP_NvgGlowPass. cleanup closes the chain and clears the failure flag, so the next
 * frame rebuilds it; it runs on deactivation and, through the reload listeners, after resource
 * reloads.
 */
package org.zenmerio.rvp.client.shader;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.EffectInstance;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.PostPass;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.zenmerio.rvp.RVP_MOD;
import org.zenmerio.rvp.client.performance.RVP_RenderPerformance;
import org.zenmerio.rvp.client.performance.RVP_RenderStage;
import org.zenmerio.vehicle.client.render.util.PostPassesGetter;

/**
 * 夜视模式处理器。
 *
 * 管理夜视（NVG）后处理链：通过 setActive() 开关效果，
 * 在场景渲染后（RenderLevelStageEvent）应用后处理并设置各遍 uniform。
 */
@Mod.EventBusSubscriber(value = Dist.CLIENT, modid = "ywzj_rvp", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class RVP_NvgHandler implements ResourceManagerReloadListener {
    /** 夜视效果着色器 JSON 资源路径 */
    private static final ResourceLocation NVG_EFFECT = RVP_MOD.resourceLocation("ywzj_rvp:shaders/post/night_vision.json");
    /** 标准模糊扩散系数 */
    private static final float BLUR_SPREAD = 1.0F;
    /** 宽范围模糊扩散系数 */
    private static final float BLUR_SPREAD_WIDE = 8.0F;

    /** 当前加载的后处理链实例 */
    private static PostChain postChain;
    /** 上次渲染的屏幕宽度 */
    private static int lastWidth;
    /** 上次渲染的屏幕高度 */
    private static int lastHeight;
    /** 夜视是否激活 */
    private static boolean active;
    /** 后处理链加载是否失败（避免重复尝试） */
    private static boolean postChainFailed;

    /**
     * 设置夜视是否激活。关闭时清理后处理资源。
     *
     * @param value true 开启夜视
     */
    public static void setActive(boolean value) {
        // Only changes of state act. Turning on builds nothing at once; the chain is created on
        // the next rendered frame.
        if (active != value) {
            active = value;
            if (!value) {
                cleanup();
            }
        }
    }

    /**
     * 查询夜视是否激活。
     *
     * @return true 表示夜视已开启
     */
    public static boolean isActive() {
        return active;
    }

    /**
     * 查询夜视是否处于回退模式（后处理链失败时）。
     *
     * @return true 表示使用回退模式
     */
    public static boolean isFallbackActive() {
        // True after a build or post failure, until cleanup clears the flag on deactivation or
        // reload.
        return active && postChainFailed;
    }

    @Override
    public void m_6213_(ResourceManager resourceManager) {
        // Deferred through the client's executor so the chain is closed on the client thread.
        Minecraft.m_91087_().execute(RVP_NvgHandler::cleanup);
    }

    @Mod.EventBusSubscriber(value = Dist.CLIENT, modid = "ywzj_rvp", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static class ClientReloadRegistration {
        @SubscribeEvent
        public static void onRegisterClientReloadListeners(RegisterClientReloadListenersEvent event) {
            // Registered as a client resource reload listener, so resource-pack reloads discard
            // the chain.
            event.registerReloadListener(new RVP_NvgHandler());
        }
    }

    @SubscribeEvent
    public static void onAddReloadListener(AddReloadListenerEvent event) {
        // Also added for data-pack reloads, which likewise schedule cleanup.
        event.addListener(new RVP_NvgHandler());
    }

    /**
     * 在场景渲染后应用夜视后处理链，并触发光斑渲染。
     *
     * @param event 渲染关卡事件
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Registered at LOWEST priority, so it runs after other handlers at this stage.
        if (!active || event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        // When no chain is available the post step is skipped, but the glow pass below still runs.
        if (ensureChain(minecraft)) {
            applyUniforms(minecraft, event.getPartialTick());
            try {
                RVP_RenderPerformance.post(RVP_RenderStage.NIGHT_VISION,
                        postChain, event.getPartialTick(), lastWidth, lastHeight);

                // The post chain leaves another target bound, so the main target is rebound for
                // later rendering.
                minecraft.m_91385_().m_83947_(true);
            } catch (Exception exception) {
                exception.printStackTrace();
                cleanup();
                // The flag is set after cleanup because cleanup resets it. In the other order, the
                // chain would be rebuilt and fail again every frame.
                postChainFailed = true;
            }
        }

        // The glow pass runs after post-processing, so the glow lands on top of the processed
        // image instead of being blurred by it.
        RVP_NvgGlowPass.render(event);
    }

    /**
     * 将每遍效果的 uniform 参数逐遍应用到对应着色器实例上。
     *
     * @param minecraft     Minecraft 实例
     * @param partialTick   局部刻时间
     */
    private static void applyUniforms(Minecraft minecraft, float partialTick) {
        float width = minecraft.m_91268_().m_85441_();
        float height = minecraft.m_91268_().m_85442_();
        // Game time in seconds. Tick 1200 with partial 0.5 gives 1200.5 / 20 = 60.025. Without a
        // level, time is 0.
        float time = minecraft.f_91073_ == null ? 0.0F : (minecraft.f_91073_.m_46467_() + partialTick) / 20.0F;
        // Passes are reachable only when the chain implements PostPassesGetter; otherwise no
        // uniforms are set.
        if (postChain instanceof PostPassesGetter getter) {
            for (PostPass pass : getter.getPasses()) {
                EffectInstance effect = pass.m_110074_();
                if (effect == null) {
                    continue;
                }
                String name = pass.m_173046_();
                if (name == null) {
                    continue;
                }

                if (effect.m_108960_("Resolution") != null) {
                    effect.m_108960_("Resolution").m_7971_(width, height);
                }
                // Matching is by name suffix. Horizontal passes get (spread, 0) and vertical ones
                // (0, spread), with a spread of 8 for the wide pair and 1 for the standard pair.
                if (name.endsWith("nvg_blur_wide_h") && effect.m_108960_("BlurDir") != null) {
                    effect.m_108960_("BlurDir").m_7971_(BLUR_SPREAD_WIDE, 0.0F);
                }
                if (name.endsWith("nvg_blur_wide_v") && effect.m_108960_("BlurDir") != null) {
                    effect.m_108960_("BlurDir").m_7971_(0.0F, BLUR_SPREAD_WIDE);
                }
                if (name.endsWith("nvg_blur_h") && effect.m_108960_("BlurDir") != null) {
                    effect.m_108960_("BlurDir").m_7971_(BLUR_SPREAD, 0.0F);
                }
                if (name.endsWith("nvg_blur_v") && effect.m_108960_("BlurDir") != null) {
                    effect.m_108960_("BlurDir").m_7971_(0.0F, BLUR_SPREAD);
                }
                if (name.endsWith("nvg_composite") && effect.m_108960_("Time") != null) {
                    effect.m_108960_("Time").m_5985_(time);
                }
            }
        }
    }

    private static boolean ensureChain(Minecraft minecraft) {
        // Once a failure is recorded, nothing is retried until cleanup clears the flag.
        if (postChainFailed) {
            return false;
        }

        if (postChain == null) {
            try {
                postChain = new PostChain(minecraft.m_91097_(), minecraft.m_91098_(), minecraft.m_91385_(), NVG_EFFECT);
                // Sizes the new chain's targets to the current window and records that size for
                // later comparison.
                postChain.m_110025_(minecraft.m_91268_().m_85441_(), minecraft.m_91268_().m_85442_());
                lastWidth = minecraft.m_91268_().m_85441_();
                lastHeight = minecraft.m_91268_().m_85442_();
            } catch (Exception exception) {
                exception.printStackTrace();
                // Clears any partial state before setting the flag, which cleanup would otherwise
                // reset.
                cleanup();
                postChainFailed = true;
                return false;
            }
        }

        // Resizes only when the window size has changed since the last build or resize.
        if (lastWidth != minecraft.m_91268_().m_85441_() || lastHeight != minecraft.m_91268_().m_85442_()) {
            lastWidth = minecraft.m_91268_().m_85441_();
            lastHeight = minecraft.m_91268_().m_85442_();
            postChain.m_110025_(lastWidth, lastHeight);
        }

        return true;
    }

    private static void cleanup() {
        if (postChain != null) {
            postChain.close();
            postChain = null;
        }
        // Clearing the flag lets a later frame try to build the chain again.
        postChainFailed = false;
    }
}
