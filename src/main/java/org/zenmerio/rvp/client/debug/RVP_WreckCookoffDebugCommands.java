/*
 * Registers a client-only debug command tree under "rvpcookoff" that shows, changes, resets and
 * previews the wreck cook-off settings. Forge calls register once for each
 * RegisterClientCommandsEvent. The bare root, show, reset and every set branch answer through
 * show, which prints the controller's description and a usage hint. The preview branches report
 * through their own feedback lines instead.
 */
package org.zenmerio.rvp.client.debug;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.zenmerio.rvp.client.visual.cookoff.RVP_WreckCookoffController;
import org.zenmerio.rvp.client.visual.cookoff.RVP_WreckCookoffSettings;

@Mod.EventBusSubscriber(modid = "ywzj_rvp", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class RVP_WreckCookoffDebugCommands {
    private RVP_WreckCookoffDebugCommands() {
    }

    @SubscribeEvent
    public static void register(RegisterClientCommandsEvent event) {
        LiteralArgumentBuilder<CommandSourceStack> set = Commands.m_82127_("set");
        // Builds one subcommand per Parameter constant, so a new constant gets a command with no
        // change here. Each value is a double bounded by that parameter's minValue and maxValue,
        // so Brigadier rejects out-of-range input before the lambda runs.
        for (RVP_WreckCookoffSettings.Parameter parameter : RVP_WreckCookoffSettings.Parameter.values()) {
            set.then(Commands.m_82127_(parameter.commandName)
                    .then(Commands.m_82129_("value", DoubleArgumentType.doubleArg(parameter.minValue, parameter.maxValue))
                            .executes(context -> {
                                // Settings.set can still throw IllegalArgumentException. Its
                                // message is sent as an error and the command returns 0 instead of
                                // 1, rather than letting the exception propagate.
                                try {
                                    RVP_WreckCookoffSettings.set(parameter, DoubleArgumentType.getDouble(context, "value"));
                                    return show(context.getSource());
                                } catch (IllegalArgumentException failure) {
                                    context.getSource().m_81352_(Component.m_237113_(failure.getMessage()));
                                    return 0;
                                }
                            })));
        }
        event.getDispatcher().register(Commands.m_82127_("rvpcookoff")
                .executes(context -> show(context.getSource()))
                .then(Commands.m_82127_("show").executes(context -> show(context.getSource())))
                .then(Commands.m_82127_("reset").executes(context -> {
                    // Resets first, so the show call that follows prints the restored values.
                    RVP_WreckCookoffSettings.reset();
                    return show(context.getSource());
                }))
                .then(set)
                .then(Commands.m_82127_("preview")
                        .then(Commands.m_82127_("start").executes(context -> {
                            // previewAtCrosshair reports failure with IllegalStateException. That
                            // message becomes an error result returning 0, while on success the
                            // returned text is echoed with the tag prefix.
                            try {
                                String message = RVP_WreckCookoffController.previewAtCrosshair();
                                context.getSource().m_288197_(() -> Component.m_237113_("[RVP 殉燃] " + message), false);
                                return 1;
                            } catch (IllegalStateException failure) {
                                context.getSource().m_81352_(Component.m_237113_(failure.getMessage()));
                                return 0;
                            }
                        }))
                        .then(Commands.m_82127_("stop").executes(context -> {
                            // Has no failure branch here; it confirms the stop and returns 1.
                            RVP_WreckCookoffController.stopPreview();
                            context.getSource().m_288197_(() -> Component.m_237113_("[RVP 殉燃] 已停止预览"), false);
                            return 1;
                        }))));
    }

    /**
     * Sends two feedback lines and returns 1, so each caller can return its result directly as
     * success.
     */
    private static int show(CommandSourceStack source) {
        source.m_288197_(() -> Component.m_237113_("[RVP 殉燃] " + RVP_WreckCookoffController.describe()), false);
        // The item count is Parameter.values().length, computed on every call.
        source.m_288197_(() -> Component.m_237113_("/rvpcookoff set <参数> <数值>"
                + "（自动补全，速度用格/刻）；reset；preview start|stop；F8 → 载具殉燃可查看全部"
                + RVP_WreckCookoffSettings.Parameter.values().length + "项并保存本地。"), false);
        return 1;
    }
}
