/*
 * Wires the performance recorder into Forge on the client. Render-tick START and END events
 * bracket each frame with beginFrame and endFrame. The rvprenderperf command tree exposes on, off,
 * status, interval and mark. A JVM shutdown hook registered when the class loads flushes the last
 * log on exit.
 */
package org.zenmerio.rvp.client.performance;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "ywzj_rvp", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RVP_RenderPerformanceClient {
    static {
        // Registered in the static initializer, so it is added exactly once per class load.
        Runtime.getRuntime().addShutdownHook(new Thread(RVP_RenderPerformance::flushOnExit, "RVP-performance-log-exit"));
    }

    private RVP_RenderPerformanceClient() {
    }

    /**
     * HIGHEST priority opens the frame before other START handlers run; the END handler below uses
     * LOWEST so the frame closes after them.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onFrameStart(TickEvent.RenderTickEvent event) {
        if (event.phase == TickEvent.Phase.START) {
            RVP_RenderPerformance.beginFrame();
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onFrameEnd(TickEvent.RenderTickEvent event) {
        if (event.phase == TickEvent.Phase.END) {
            RVP_RenderPerformance.endFrame();
        }
    }

    @SubscribeEvent
    public static void register(RegisterClientCommandsEvent event) {
        // The bare command and "status" both report status. The interval argument enforces the
        // same 1–30 range that setInterval checks. Mark's greedy string takes the rest of the
        // line, spaces included.
        event.getDispatcher().register(
                Commands.m_82127_("rvprenderperf")
                        .executes(context -> reply(context.getSource(), RVP_RenderPerformance.status()))
                        .then(Commands.m_82127_("on").executes(context -> reply(context.getSource(), RVP_RenderPerformance.start())))
                        .then(Commands.m_82127_("off").executes(context -> reply(context.getSource(), RVP_RenderPerformance.stop())))
                        .then(Commands.m_82127_("status").executes(context -> reply(context.getSource(), RVP_RenderPerformance.status())))
                        .then(Commands.m_82127_("interval")
                                .then(Commands.m_82129_("seconds", DoubleArgumentType.doubleArg(1.0, 30.0))
                                        .executes(context -> {
                                            RVP_RenderPerformance.setInterval(DoubleArgumentType.getDouble(context, "seconds"));
                                            return reply(context.getSource(), "性能统计间隔已修改；" + RVP_RenderPerformance.status());
                                        })))
                        .then(Commands.m_82127_("mark")
                                .then(Commands.m_82129_("text", StringArgumentType.greedyString()).executes(context -> {
                                    RVP_RenderPerformance.mark(StringArgumentType.getString(context, "text"));
                                    // The reply depends on enabled(), but the mark is still
                                    // forwarded whenever a recorder exists.
                                    return reply(context.getSource(), RVP_RenderPerformance.enabled() ? "已添加性能场景标记。" : "性能记录尚未开启。");
                                }))));
    }

    /**
     * Returns 1 as the command's result for every branch.
     */
    private static int reply(CommandSourceStack source, String message) {
        source.m_288197_(() -> Component.m_237113_(message), false);
        return 1;
    }
}
