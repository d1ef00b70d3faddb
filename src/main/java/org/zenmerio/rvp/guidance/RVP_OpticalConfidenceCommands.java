/*
 * Adds a command tree, "rvp optical formula", that shows, replaces, resets and tries out the
 * optical confidence formula held by the server runtime, and keeps clients in step with it. A
 * successful set or reset stores the formula on the server, sends its source text to all players,
 * then reports it back to the sender. Players who log in later get the current source sent to them
 * alone. When the server stops, the stored formula goes back to the default, so the next server
 * run starts from it.
 */
package org.zenmerio.rvp.guidance;

import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

import org.zenmerio.rvp.network.RVP_Network;
import org.zenmerio.rvp.network.S2COpticalConfidenceFormula;

@Mod.EventBusSubscriber(modid = "ywzj_rvp")
public final class RVP_OpticalConfidenceCommands {
    private RVP_OpticalConfidenceCommands() { }

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // Each of v, s and l is limited to 0..1 by its argument type, so the parser rejects values
        // outside that range before test runs; this branch hangs under "formula" and needs no
        // permission level.
        LiteralArgumentBuilder<CommandSourceStack> trial = Commands.m_82127_("test")
                .then(Commands.m_82129_("v", FloatArgumentType.floatArg(0.0F, 1.0F)).then(
                        Commands.m_82129_("s", FloatArgumentType.floatArg(0.0F, 1.0F)).then(
                                Commands.m_82129_("l", FloatArgumentType.floatArg(0.0F, 1.0F)).executes(RVP_OpticalConfidenceCommands::test))));
        LiteralArgumentBuilder<CommandSourceStack> formula = Commands.m_82127_("formula")
                .executes(context -> show(context.getSource(), RVP_OpticalConfidenceRuntime.server()))
                .then(Commands.m_82127_("set").requires(source -> source.m_6761_(2))
                        .then(Commands.m_82129_("expression", StringArgumentType.greedyString()).executes(RVP_OpticalConfidenceCommands::set)))
                .then(Commands.m_82127_("reset").requires(source -> source.m_6761_(2))
                        .executes(context -> apply(context.getSource(), RVP_OpticalConfidenceFormula.DEFAULT)))
                .then(trial);

        event.getDispatcher().register(Commands.m_82127_("rvp").then(Commands.m_82127_("optical").then(formula)));
    }

    private static int set(CommandContext<CommandSourceStack> context) {
        try {
            // If compile throws IllegalArgumentException, apply is never reached, so neither the
            // server formula nor any client changes; returning 0 marks the command as failed.
            RVP_OpticalConfidenceFormula candidate = RVP_OpticalConfidenceFormula.compile(
                    StringArgumentType.getString(context, "expression"));
            return apply(context.getSource(), candidate);
        } catch (IllegalArgumentException error) {
            context.getSource().m_81352_(Component.m_237113_("公式无效。" + error.getMessage()));
            return 0;
        }
    }

    private static int apply(CommandSourceStack source, RVP_OpticalConfidenceFormula formula) {
        // The server copy is updated before the broadcast, so a player who logs in during this
        // call is still sent the new source.
        RVP_OpticalConfidenceRuntime.setServer(formula);
        // Only the source text travels in the packet, not the compiled formula object.
        RVP_Network.CHANNEL.send(PacketDistributor.ALL.noArg(),
                new S2COpticalConfidenceFormula(formula.source()));
        return show(source, formula);
    }

    private static int show(CommandSourceStack source, RVP_OpticalConfidenceFormula formula) {
        // Passing false keeps the feedback from being echoed to other operators.
        source.m_288197_(() -> Component.m_237113_("当前图像识别公式为 " + formula.source()), false);
        return 1;
    }

    private static int test(CommandContext<CommandSourceStack> context) {
        float v = FloatArgumentType.getFloat(context, "v");
        float s = FloatArgumentType.getFloat(context, "s");
        float l = FloatArgumentType.getFloat(context, "l");
        // The score comes from the server's formula. RVP_OpticalTargeting.canDisplay then decides
        // whether the reply says the box is shown or hidden.
        float score = RVP_OpticalConfidenceRuntime.server().score(v, s, l);
        context.getSource().m_288197_(() -> Component.m_237113_(String.format(Locale.ROOT,
                "V=%.3f S=%.3f L=%.3f 得分 %.3f，%s", v, s, l, score,
                RVP_OpticalTargeting.canDisplay(score) ? "显示识别框" : "隐藏识别框")), false);
        return 1;
    }

    @SubscribeEvent
    public static void onPlayerJoined(PlayerEvent.PlayerLoggedInEvent event) {
        // The event entity is checked to be a ServerPlayer, since a packet can only be addressed
        // to a ServerPlayer.
        if (event.getEntity() instanceof ServerPlayer player) {
            RVP_Network.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    new S2COpticalConfidenceFormula(RVP_OpticalConfidenceRuntime.server().source()));
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Without this reset, a formula set during one server run would carry over into the next.
        RVP_OpticalConfidenceRuntime.setServer(RVP_OpticalConfidenceFormula.DEFAULT);
    }
}
