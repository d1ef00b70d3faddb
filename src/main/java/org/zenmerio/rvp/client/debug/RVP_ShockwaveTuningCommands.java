/*
 * Registers a client-only debug command, /rvpshockwave, for adjusting shockwave visual tuning
 * during a local session and for showing a test effect. build() assembles the command tree once
 * per registration event. It walks the tuning groups and parameters so that each group receives
 * its own set, status and reset branch. Values are written to and read from the shared
 * RVP_ShockwaveRuntimeTuning state. The preview path builds a visual effect event at ground level
 * ahead of the player and passes it to the local dispatcher.
 */
package org.zenmerio.rvp.client.debug;

import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.Collections;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.zenmerio.rvp.client.visual.RVP_ClientVisualEffectDispatcher;
import org.zenmerio.rvp.client.visual.RVP_WilsonMachEffectFactory;
import org.zenmerio.rvp.weapon.visual.RVP_ShockwaveRuntimeTuning;
import org.zenmerio.rvp.weapon.visual.api.RVP_ShockwaveProfile;
import org.zenmerio.rvp.weapon.visual.api.RVP_VisualEffectEvent;

/**
 * Subscribes on the Forge bus for the client distribution only, so the command exists only in the
 * client's own command dispatcher.
 */
@Mod.EventBusSubscriber(value = Dist.CLIENT, modid = "ywzj_rvp", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RVP_ShockwaveTuningCommands {
    private RVP_ShockwaveTuningCommands() {
    }

    @SubscribeEvent
    public static void register(RegisterClientCommandsEvent event) {
        // Builds a fresh tree on every registration event, so a re-fired event gets new nodes from
        // the current enum contents.
        event.getDispatcher().register(build());
    }

    /**
     * The nodes under set, status and reset come from the Group and Parameter enums, so adding an
     * enum constant adds its subcommands without editing this method.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> build() {
        // Running the bare root command prints the help text.
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.<CommandSourceStack>m_82127_("rvpshockwave")
                .executes(context -> help(context.getSource()));
        LiteralArgumentBuilder<CommandSourceStack> set = Commands.m_82127_("set");
        // With no group argument, status lists every group in enum order and always reports
        // success.
        LiteralArgumentBuilder<CommandSourceStack> status = Commands.<CommandSourceStack>m_82127_("status")
                .executes(context -> {
                    for (RVP_ShockwaveRuntimeTuning.Group group : RVP_ShockwaveRuntimeTuning.Group.values()) {
                        show(context.getSource(), group);
                    }
                    return 1;
                });
        // With no group argument, reset restores defaults for every group at once.
        LiteralArgumentBuilder<CommandSourceStack> reset = Commands.<CommandSourceStack>m_82127_("reset")
                .executes(context -> {
                    RVP_ShockwaveRuntimeTuning.reset();
                    send(context.getSource(), "三组参数已恢复默认；从下一次爆炸或 preview 生效。");
                    return 1;
                });
        for (RVP_ShockwaveRuntimeTuning.Group group : RVP_ShockwaveRuntimeTuning.Group.values()) {
            LiteralArgumentBuilder<CommandSourceStack> groupNode = Commands.m_82127_(group.name());
            for (RVP_ShockwaveRuntimeTuning.Parameter parameter : RVP_ShockwaveRuntimeTuning.Parameter.values()) {
                // A parameter a group does not support gets no node, so typing that combination
                // fails to parse and never reaches the tuning code.
                if (!parameter.supports(group)) {
                    continue;
                }
                // The float argument is bounded by the parameter's own min and max, so
                // out-of-range numbers are rejected while parsing, before the executes lambda
                // runs.
                groupNode.then(Commands.m_82127_(parameter.name()).then(
                        Commands.m_82129_("value", FloatArgumentType.floatArg(parameter.min, parameter.max))
                                .executes(context -> {
                                    float value = FloatArgumentType.getFloat(context, "value");
                                    // set can still throw IllegalArgumentException despite the
                                    // parse bounds. Its message is shown as an error, and
                                    // returning 0 marks the command as failed with nothing
                                    // confirmed.
                                    try {
                                        RVP_ShockwaveRuntimeTuning.set(group, parameter, value);
                                    } catch (IllegalArgumentException exception) {
                                        context.getSource().m_81352_(Component.m_237113_(exception.getMessage()));
                                        return 0;
                                    }
                                    // The value is stored even for a disabled group. The
                                    // confirmation's final sentence says whether it shows on the
                                    // next explosion or preview, or not at all.
                                    send(context.getSource(), group + "." + parameter + "=" + value
                                            + "；" + parameter.description + "。"
                                            + (RVP_ShockwaveRuntimeTuning.enabled(group)
                                            ? "下一次爆炸或 preview 生效。"
                                            : "参数已保存，但该组件已在代码中暂时关闭，不会显示。"));
                                    return 1;
                                })));
            }
            set.then(groupNode);
            // status <group> and reset <group> are per-group variants of the bare status and reset
            // commands above.
            status.then(Commands.m_82127_(group.name()).executes(context -> show(context.getSource(), group)));
            reset.then(Commands.m_82127_(group.name()).executes(context -> {
                RVP_ShockwaveRuntimeTuning.reset(group);
                send(context.getSource(), group + " 已恢复默认；下一次爆炸或 preview 生效。");
                return 1;
            }));
        }
        // preview takes a radius from 0.1 to 512 and an optional height from -64 to 256. When the
        // height is omitted, 0.0 is passed, placing the effect on the ground surface.
        return root
                .then(Commands.<CommandSourceStack>m_82127_("help").executes(context -> help(context.getSource())))
                .then(set)
                .then(status)
                .then(reset)
                .then(Commands.<CommandSourceStack>m_82127_("preview").then(Commands.m_82129_("radius",
                                FloatArgumentType.floatArg(0.1F, 512.0F))
                        .executes(context -> preview(context.getSource(), FloatArgumentType.getFloat(context, "radius"), 0.0F))
                        .then(Commands.m_82129_("height", FloatArgumentType.floatArg(-64.0F, 256.0F))
                                .executes(context -> preview(context.getSource(), FloatArgumentType.getFloat(context, "radius"),
                                        FloatArgumentType.getFloat(context, "height"))))));
    }

    /**
     * Prints a fixed sequence of help lines and always returns 1.
     */
    private static int help(CommandSourceStack source) {
        send(source, "本地会话调参：sphere=球形，ring=地面环，mach=马赫杆墙；退出游戏恢复默认。");
        send(source, "当前压力波正面中心通透，白雾内浓外淡，外层保留空气扭曲；地面环和马赫杆仍在代码中关闭。");
        send(source, "sphere brightness 调白雾，refraction 调背景扭曲，thickness 调空气层厚度基数（最终最多占半径0.6）。");
        send(source, "pressureStrength 调最外侧透明波前的力量，默认1；0关闭加力层，白雾和扩张范围不变。");
        send(source, "initialThicknessRatio/finalThicknessRatio 调初末厚度，compressionPower 调压薄曲线；dispersion 调轻微边缘色散。");
        send(source, "/rvpshockwave set <组> <参数> <值>；status [组] 查看数值/单位/范围；reset [组] 恢复默认。");
        send(source, "speed 整体提速且范围不变；expansionSpeed 只加快扩张；radiusScale 调范围。20 tick=1秒。");
        send(source, "球体范围、时间与压薄曲线沿用 0.2.2；空气层用独立程序合成，读取完整世界颜色与深度。");
        send(source, "时间基准为原事件220tick；自定义事件时长仍同比缩放。扩张与淡出公式见调参文档。");
        send(source, "/rvpshockwave preview <爆炸半径> [离地高度]：在前方20格显示无伤害测试效果。");
        return 1;
    }

    private static int show(CommandSourceStack source, RVP_ShockwaveRuntimeTuning.Group group) {
        // A single snapshot is taken before the loop, so every value listed comes from the same
        // state even if tuning changes meanwhile.
        RVP_ShockwaveRuntimeTuning.Snapshot tuning = RVP_ShockwaveRuntimeTuning.snapshot();
        send(source, group + (RVP_ShockwaveRuntimeTuning.enabled(group)
                ? "（已启用；仅本机，下一次效果生效）"
                : "（代码已暂时关闭；仅保留参数）"));
        // Prints a header with the group's enabled state, then one line per supported parameter
        // with its current value, default, range and description.
        for (RVP_ShockwaveRuntimeTuning.Parameter parameter : RVP_ShockwaveRuntimeTuning.Parameter.values()) {
            if (!parameter.supports(group)) {
                continue;
            }
            send(source, parameter + "=" + tuning.get(group, parameter)
                    + "，默认=" + parameter.defaultValue(group)
                    + "，范围=" + parameter.min + "～" + parameter.max + "；" + parameter.description);
        }
        return 1;
    }

    /**
     * Turns exceptions from previewAtPlayer into red error feedback with result 0, so callers of
     * the public method receive exceptions instead.
     */
    private static int preview(CommandSourceStack source, float radius, float height) {
        try {
            send(source, previewAtPlayer(radius, height));
            return 1;
        } catch (IllegalArgumentException | IllegalStateException failure) {
            source.m_81352_(Component.m_237113_(failure.getMessage()));
            return 0;
        }
    }

    public static String previewAtPlayer(float radius, float height) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) {
            throw new IllegalStateException("需要先进入世界才能预览。");
        }
        // Bounds are rechecked here because this public method can be called without the command
        // parser. Float.isFinite also rejects NaN, which would pass both comparison tests.
        if (!Float.isFinite(radius) || radius < 0.1F || radius > 512.0F
                || !Float.isFinite(height) || height < -64.0F || height > 256.0F) {
            throw new IllegalArgumentException("预览半径允许0.1～512格，离地高度允许-64～256格。");
        }
        // Place the preview 20 blocks ahead of the player on the horizontal plane
        Vec3 forward = minecraft.f_91074_.m_20154_().m_82542_(1.0, 0.0, 1.0).m_82541_();
        Vec3 target = minecraft.f_91074_.m_20182_().m_82549_(forward.m_82490_(20.0));
        // Math.floor keeps negative coordinates on the correct block: -0.5 becomes -1, whereas a
        // plain int cast would give 0.
        int x = (int) Math.floor(target.f_82479_);
        int z = (int) Math.floor(target.f_82481_);
        // Shifting by 4 gives the chunk coordinate, for example x=37 maps to chunk 2 and x=-1 to
        // chunk -1, so the heightmap is read only from a loaded chunk.
        if (!minecraft.f_91073_.m_7232_(x >> 4, z >> 4)) {
            throw new IllegalStateException("前方区块尚未加载，请靠近后重试。");
        }
        // The surface height ignores leaves. The requested height is added to this value to form
        // the effect's Y coordinate.
        double ground = minecraft.f_91073_.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        // The height offset alone selects the hit class, and each class maps to a fixed solidity
        // of 0.1, 0.7 or 1.0.
        RVP_ShockwaveProfile.HitClass hitClass = RVP_ShockwaveProfile.classify(height);
        float solidity = switch (hitClass) {
            case AIR -> 0.1F; case GROUND -> 0.7F; case BURIED -> 1.0F;
        };
        // All eight radius entries hold the same value from visualRadius(radius, 1.0F), giving the
        // profile a uniform shape.
        RVP_ShockwaveProfile profile = new RVP_ShockwaveProfile(hitClass, ground, solidity,
                Collections.nCopies(8,
                        RVP_ShockwaveProfile.visualRadius(radius, 1.0F)));
        // The event keeps the unfloored target X and Z and uses the 220-tick duration that the
        // help text names as the time base. The level's random source supplies the seed, and the
        // current game time is passed as well.
        RVP_VisualEffectEvent visual = new RVP_VisualEffectEvent(RVP_WilsonMachEffectFactory.EFFECT_TYPE,
                ResourceLocation.fromNamespaceAndPath("rvp", "default"), "{}",
                minecraft.f_91073_.m_46472_(), new Vec3(target.f_82479_, ground + height, target.f_82481_),
                radius, 1.0F, 0.0F, 220, 8192.0, minecraft.f_91073_.f_46441_.m_188505_(),
                minecraft.f_91073_.m_46467_(), false, false, false, false, profile);
        RVP_ClientVisualEffectDispatcher.accept(visual);
        return "已显示本地无伤害预览，半径=" + radius + "，离地=" + height
                + "；中心通透，白雾和空气折射按场景深度遮挡。";
    }

    /**
     * Every feedback line gets the same prefix. The component is built inside a supplier rather
     * than eagerly.
     */
    private static void send(CommandSourceStack source, String message) {
        source.m_288197_(() -> Component.m_237113_("[RVP冲击波] " + message), false);
    }
}
