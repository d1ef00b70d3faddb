/*
 * Registers a client-side /rvplight command tree for inspecting and tuning screen lighting while
 * the game runs, and holds the single-source isolation setting. The tree is built once by build()
 * when Forge fires RegisterClientCommandsEvent. Its set, status and reset branches are generated
 * from every RVP_LightRuntimeTuning group and the parameters each group supports, and they read
 * and write that class's overrides. Other subcommands clear the light, plume and trail managers,
 * toggle sky-scatter tracing, request an occlusion report, print status, or spawn preview lights.
 * isolatedSource is shared static state: the isolate and reset commands write it, and the two
 * package-private diagnostic helpers read it to filter lights and cap their count.
 */
package org.zenmerio.rvp.client.light;

import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.zenmerio.rvp.config.RVP_LightingConfig;
import org.zenmerio.rvp.light.RVP_LightParameters;
import org.zenmerio.rvp.light.RVP_LightRuntimeTuning;

/** 客户端环境照明诊断指令。 */
@Mod.EventBusSubscriber(modid = "ywzj_rvp", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RVP_ScreenLightDebugCommands {
    /** null 为完整环境；非 null 时只由对应来源直接提交一盏光。 */
    private static RVP_LightSourceType isolatedSource;

    private RVP_ScreenLightDebugCommands() {
    }

    /**
     * Passes every light while isolation is off (null); otherwise passes only lights whose type()
     * equals the isolated source type.
     */
    static boolean acceptsForDiagnostics(RVP_ScreenLight light) {
        return isolatedSource == null || isolatedSource == light.type();
    }

    /**
     * Returns the configured limit unchanged when isolation is off; with isolation on it is
     * clamped to at most one, so a configured 16 becomes 1 and a configured 0 stays 0.
     */
    static int limitForDiagnostics(int configured) {
        return isolatedSource == null ? configured : Math.min(configured, 1);
    }

    @SubscribeEvent
    public static void register(RegisterClientCommandsEvent event) {
        // Adds the whole tree from build() to the client dispatcher; register is static so the
        // event-bus subscriber annotation can call it without an instance.
        event.getDispatcher().register(build());
    }

    /**
     * A bare "rvplight" runs the same status() as "status". Most branches hang off root directly,
     * but isolate, skydebug, set, status and reset are built as separate variables first so that
     * loops can add their children before they are attached.
     */
    static LiteralArgumentBuilder<CommandSourceStack> build() {
        var root = Commands.m_82127_("rvplight")
                .executes(context -> status())
                .then(Commands.m_82127_("help").executes(context -> help(context.getSource())))
                .then(Commands.m_82127_("copy").executes(context -> copy(context.getSource())))
                .then(Commands.m_82127_("occlusion").executes(context -> {
                    // Only sets a request; the report is produced later by the occlusion pass and
                    // read back through /rvplight status.
                    RVP_LightOcclusionPass.requestReport();
                    send(context.getSource(),
                            "已请求下一帧表面遮挡统计；会额外绘制/回读一次，随后用 /rvplight status 查看。");
                    return 1;
                }))
                .then(Commands.m_82127_("clear").executes(context -> {
                    // Clears all three managers but leaves tuning overrides and isolatedSource
                    // untouched, which the message that follows also tells the user.
                    RVP_ScreenLightManager.INSTANCE.clear();
                    RVP_RocketPlumeManager.INSTANCE.clear();
                    RVP_RocketTrailManager.INSTANCE.clear();
                    send(context.getSource(), "已清除当前预览与光源；调参值保留，仍在燃烧的发动机会继续更新。");
                    return 1;
                }))
                .then(Commands.m_82127_("preview")
                        .executes(context -> preview(8.0F))
                        .then(Commands.m_82129_("radius", FloatArgumentType.floatArg(0.01F, 8192.0F))
                                .executes(context -> preview(FloatArgumentType.getFloat(context, "radius")))))
                .then(Commands.m_82127_("engine")
                        .executes(context -> preview(0.0F, true))
                        .then(Commands.m_82129_("scale", FloatArgumentType.floatArg(0.001F, 256.0F))
                                .executes(context -> preview(0.0F, true, FloatArgumentType.getFloat(context, "scale")))
                                .then(Commands.m_82129_("caliber", FloatArgumentType.floatArg(0.0F, 1_000_000.0F))
                                        .executes(context -> preview(0.0F, true,
                                                FloatArgumentType.getFloat(context, "scale"),
                                                FloatArgumentType.getFloat(context, "caliber"))))));
        // This status node also gets one child per tuning group in the loop below; on its own it
        // prints the overall status, exactly like the bare root.
        var status = Commands.m_82127_("status").executes(context -> status());
        var isolate = Commands.m_82127_("isolate");
        // isolateNames and isolateTypes are parallel arrays paired by index, so both must keep the
        // same length and order; "off" maps to null, which restores the full environment.
        String[] isolateNames = {"explosion", "muzzle", "engine", "laser", "off"};
        RVP_LightSourceType[] isolateTypes = {RVP_LightSourceType.EXPLOSION, RVP_LightSourceType.MUZZLE,
                RVP_LightSourceType.ROCKET_ENGINE, RVP_LightSourceType.LASER, null};
        for (int i = 0; i < isolateNames.length; i++) {
            // Copied into a fresh local on each pass so that each lambda captures its own type
            // rather than the loop index.
            RVP_LightSourceType selected = isolateTypes[i];
            isolate.then(Commands.m_82127_(isolateNames[i]).executes(context -> {
                isolatedSource = selected;
                send(context.getSource(), selected == null
                        ? "已恢复全部光源。"
                        : "单源诊断：只绘制一盏 " + selected + " 环境光；isolate off 恢复全部。");
                return 1;
            }));
        }
        root.then(isolate);
        var skyDebug = Commands.m_82127_("skydebug")
                .executes(context -> skyDebugStatus(context.getSource()));
        skyDebug.then(Commands.m_82127_("on").executes(context -> {
            RVP_SkyScatterTrace.setEnabled(true);
            send(context.getSource(), "天空散射追踪已开启："
                    + RVP_SkyScatterTrace.status() + "；复现后用 /rvplight skydebug off 关闭，并回传该文件。");
            return 1;
        }));
        skyDebug.then(Commands.m_82127_("off").executes(context -> {
            // The path is read before tracing is disabled so the message can still report where
            // this session was recorded; an empty path is shown as no file produced.
            String path = RVP_SkyScatterTrace.path();
            RVP_SkyScatterTrace.setEnabled(false);
            send(context.getSource(), "天空散射追踪已关闭；本次记录在 "
                    + (path.isEmpty() ? "（未产生文件）" : path));
            return 1;
        }));
        skyDebug.then(Commands.m_82127_("status")
                .executes(context -> skyDebugStatus(context.getSource())));
        root.then(skyDebug);

        var set = Commands.m_82127_("set");
        var reset = Commands.m_82127_("reset")
                .executes(context -> {
                    RVP_LightRuntimeTuning.reset();
                    // A full reset also ends single-source isolation; per-group and per-parameter
                    // resets further down leave it as it is.
                    isolatedSource = null;
                    send(context.getSource(), "全部调参已恢复默认；下一帧生效。");
                    return 1;
                });
        // For each group, three separate literal nodes with the same name are built, one for each
        // of the set, status and reset parents. A bare group under set or under status lists every
        // parameter that group supports.
        for (RVP_LightRuntimeTuning.Group group : RVP_LightRuntimeTuning.Group.values()) {
            var groupSet = Commands.m_82127_(group.name())
                    .executes(context -> show(context.getSource(), group));
            var groupStatus = Commands.m_82127_(group.name())
                    .executes(context -> show(context.getSource(), group));
            var groupReset = Commands.m_82127_(group.name())
                    .executes(context -> {
                        // Passing null as the parameter resets every parameter in the group at
                        // once.
                        RVP_LightRuntimeTuning.reset(group, null);
                        send(context.getSource(), group + " 已恢复默认；下一帧生效。");
                        return 1;
                    });
            for (RVP_LightRuntimeTuning.Parameter parameter : RVP_LightRuntimeTuning.Parameter.values()) {
                // Parameters a group does not support get no node, so Tab completion offers only
                // valid group/parameter pairs.
                if (!parameter.supports(group)) {
                    continue;
                }
                groupSet.then(Commands.m_82127_(parameter.name())
                        .executes(context -> showParameter(context.getSource(), group, parameter))
                        .then(Commands.m_82129_("value", FloatArgumentType.floatArg(parameter.min, parameter.max))
                                .executes(context -> {
                                    try {
                                        RVP_LightRuntimeTuning.set(group, parameter,
                                                FloatArgumentType.getFloat(context, "value"));
                                    } catch (IllegalArgumentException exception) {
                                        context.getSource().m_81352_(Component.m_237113_(exception.getMessage()));
                                        return 0;
                                    }
                                    showParameter(context.getSource(), group, parameter);
                                    send(context.getSource(), "下一帧生效；仅本机，本次游戏进程内保留，重启游戏恢复默认。");
                                    return 1;
                        })));
                groupStatus.then(Commands.m_82127_(parameter.name())
                        .executes(context -> showParameter(context.getSource(), group, parameter)));
                groupReset.then(Commands.m_82127_(parameter.name())
                        .executes(context -> {
                            // Resets one parameter, then prints it, so the reply shows the
                            // restored value and is marked as using the default.
                            RVP_LightRuntimeTuning.reset(group, parameter);
                            return showParameter(context.getSource(), group, parameter);
                        }));
            }
            set.then(groupSet);
            status.then(groupStatus);
            reset.then(groupReset);
        }
        // Attached last, after the loop has filled in every group child.
        return root.then(set).then(status).then(reset);
    }

    /**
     * Reports the tracing state together with the current values of four explosion sky parameters,
     * which read the tuning overrides or the defaults in the same way showParameter does.
     */
    private static int skyDebugStatus(CommandSourceStack source) {
        send(source, "天空散射追踪=" + RVP_SkyScatterTrace.status()
                + "；explosion.skyPeakBrightness="
                + RVP_LightRuntimeTuning.get(RVP_LightRuntimeTuning.Group.explosion,
                RVP_LightRuntimeTuning.Parameter.skyPeakBrightness)
                + "，skyHoldTicks="
                + RVP_LightRuntimeTuning.get(RVP_LightRuntimeTuning.Group.explosion,
                RVP_LightRuntimeTuning.Parameter.skyHoldTicks)
                + "，skyFadeTicks="
                + RVP_LightRuntimeTuning.get(RVP_LightRuntimeTuning.Group.explosion,
                RVP_LightRuntimeTuning.Parameter.skyFadeTicks)
                + "，skyContract="
                + RVP_LightRuntimeTuning.get(RVP_LightRuntimeTuning.Group.explosion,
                RVP_LightRuntimeTuning.Parameter.skyContract)
                + "；用 /rvplight skydebug on|off 切换。");
        return 1;
    }

    /**
     * Purely informational: each call to send prints one chat line, and the command always returns
     * 1.
     */
    private static int help(CommandSourceStack source) {
        send(source, "global=环境光总设置，explosion=爆炸，muzzle=炮口，engine=发动机，bloom=模糊光晕。");
        send(source, "/rvplight set <组> <参数> <值>；status <组> [参数] 查看数值、默认值及中文含义，支持Tab补全。");
        send(source, "/rvplight reset [组] [参数] 恢复默认；copy 将本次全部修改复制成可重放指令。");
        send(source, "global的ambientEnabled控制环境适应；默认游戏光照70%加原画面30%，暗处保持、最亮处保留10%，不压暗核心、贴身光团或喷焰。");
        send(source, "ambientWorldWeight调游戏光照权重，ambientMinStrength调最亮处保留比例，ambientCurve大于1更晚减弱、小于1更早减弱；F8也可调整。");
        send(source, "explosion/muzzle/engine 均支持 radiusScale 调照亮半径、haloRadiusScale 调光晕半径；两者分开，0可单独关闭。");
        send(source, "例：set explosion worldHaloIntensity 8 独立调爆炸广域光晕；set explosion haloRadiusScale 0.5 调其范围。");
        send(source, "bloom nearStrength 调贴近亮焰的两层光晕，farStrength 调向周围消散的两层辉光；两者互不补偿。");
        send(source, "爆炸默认brightness=20、radiusScale=5；worldHaloIntensity默认16，独立于照亮亮度。发动机亮度继续分开调。");
        send(source, "/rvplight preview [半径] 预览爆炸类短光；engine [喷焰缩放] [毫米口径] 预览真实发动机算法。");
        send(source, "/rvplight occlusion 采样下一帧表面遮挡；status 查看实际提交灯数/位置、离屏及预算耗尽计数。");
        send(source, "/rvplight isolate explosion|muzzle|engine 只绘制该类的一盏环境光；isolate off 恢复全部，便于排除真实多灯投影。");
        send(source, "两种半径均允许0～8192格；爆炸光默认32刻即1.6秒，衰减系数0.3；喷焰长宽仍由原有缩放决定。");
        send(source, "explosion/muzzle的decayScale调照亮寿命：爆炸0.5约3.2秒、2约0.8秒；光晕曲线0～2跟随，曲线3独立计时。");
        send(source, "haloDecayCurve只改光晕亮度：0原有、1线性、2快降后保持、3高亮保持后淡出；global统一设置，各来源可单独覆盖。");
        send(source, "曲线2用haloDropFraction调快速降亮时间比例、haloLowBrightness调低亮比例、haloHoldUntil调保持终点；不改变环境照亮或光源寿命。");
        send(source, "爆炸光晕默认开启并使用曲线3：按worldHaloIntensity保持3刻，然后平滑归零；haloPeakHoldTicks可调保持时间，中心最亮、向外变暗。");
        send(source, "haloFadeOutTicks独立调光晕淡出时间，爆炸默认29刻；只改光晕，不会改变照亮地面/墙面/烟雾的时间。");
        send(source, "爆炸光晕在淡出时向中心收缩：haloShrink 1收到中心、0保持固定半径；只缩光晕，照亮范围/亮度/寿命不变。");
        send(source, "/rvplight skydebug on 开启天空散射追踪：写入独立 UTF-8 文件 logs/rvp-sky-scatter.log；off 关闭。");
        send(source, "所有修改下一帧生效，仅本机；重连/换维度保留，重启游戏恢复默认。不会写配置或载具包。");
        return 1;
    }

    /**
     * Prints one line per parameter that the group supports, in the enum order of Parameter.
     */
    private static int show(CommandSourceStack source, RVP_LightRuntimeTuning.Group group) {
        for (RVP_LightRuntimeTuning.Parameter parameter : RVP_LightRuntimeTuning.Parameter.values()) {
            if (parameter.supports(group)) {
                showParameter(source, group, parameter);
            }
        }
        return 1;
    }

    private static int showParameter(CommandSourceStack source, RVP_LightRuntimeTuning.Group group,
                                     RVP_LightRuntimeTuning.Parameter parameter) {
        // getOrDefault with an empty map covers groups that have no overrides at all, so such a
        // group reports every parameter as using the default instead of failing.
        boolean overridden = RVP_LightRuntimeTuning.overrides().getOrDefault(group, Map.of())
                .containsKey(parameter);
        // enabled and airBurstClearance come from the client lighting config rather than from the
        // tuning values. For enabled, global maps to screenEnabled, engine to missileHaloEnabled,
        // and every other group to bloomEnabled, each shown as 1 or 0.
        float value = parameter == RVP_LightRuntimeTuning.Parameter.enabled
                ? (switch (group) {
            case global -> RVP_LightingConfig.screenEnabled() ? 1.0F : 0.0F;
            case engine -> RVP_LightingConfig.missileHaloEnabled() ? 1.0F : 0.0F;
            default -> RVP_LightingConfig.bloomEnabled() ? 1.0F : 0.0F;
        })
                : parameter == RVP_LightRuntimeTuning.Parameter.airBurstClearance
                ? RVP_LightingConfig.airBurstClearance()
                : RVP_LightRuntimeTuning.get(group, parameter);
        // For these two config-backed parameters, the default column shows a client-config label
        // instead of a tuning default.
        boolean fromConfig = parameter == RVP_LightRuntimeTuning.Parameter.enabled
                || parameter == RVP_LightRuntimeTuning.Parameter.airBurstClearance;
        send(source, group + "." + parameter + "=" + value
                + (overridden ? "（临时覆盖）" : "（沿用默认）") + "，默认="
                + (fromConfig ? "客户端配置" : RVP_LightRuntimeTuning.defaultValue(group, parameter))
                + "，范围=" + parameter.min + "～" + parameter.max + "；" + parameter.description);
        return 1;
    }

    /**
     * Builds a replay script that starts with a full reset so it begins from defaults, then adds
     * one set line per active override, in group order and then parameter order. With no overrides
     * the script is just the reset line.
     */
    private static int copy(CommandSourceStack source) {
        var overrides = RVP_LightRuntimeTuning.overrides();
        StringBuilder commands = new StringBuilder("/rvplight reset");
        for (var group : RVP_LightRuntimeTuning.Group.values()) {
            for (var parameter : RVP_LightRuntimeTuning.Parameter.values()) {
                // A missing group map or a missing parameter both give null here, and such entries
                // are skipped.
                Float value = overrides.getOrDefault(group, Map.of()).get(parameter);
                if (value != null) {
                    commands.append('\n').append("/rvplight set ")
                            .append(group).append(' ').append(parameter).append(' ').append(value);
                }
            }
        }
        // Hands over the newline-joined script; the confirmation that follows tells the user it is
        // now on the clipboard.
        Minecraft.m_91087_().f_91068_.m_90911_(commands.toString());
        send(source, "已将恢复当前调参的指令复制到剪贴板；可保存到笔记，下次进游戏逐条执行。");
        return 1;
    }

    private static void send(CommandSourceStack source, String message) {
        // Every reply produced through this helper carries the "[RVP Light] " prefix.
        source.m_288197_(() -> Component.m_237113_("[RVP Light] " + message), false);
    }

    private static int status() {
        Minecraft mc = Minecraft.m_91087_();
        // Without that object the command prints nothing and returns 0.
        if (mc.f_91074_ == null) {
            return 0;
        }
        String reason = RVP_LightingCompatibility.disabledReason();
        // When RVP_LightingCompatibility gives a non-empty disabled reason, the last segment shows
        // that reason in place of the frame status from RVP_ScreenLightPass.
        mc.f_91074_.m_5661_(Component.m_237113_("[RVP Light] tracked=" + RVP_ScreenLightManager.INSTANCE.size()
                + "，screen=" + RVP_LightingConfig.screenEnabled()
                + "，bloom=" + RVP_LightingConfig.bloomEnabled()
                + "，airBurstClearance=" + RVP_LightingConfig.airBurstClearance()
                + "，block=" + RVP_LightingConfig.blockLightEnabled()
                + "，plumes=" + RVP_RocketPlumeManager.INSTANCE.size()
                + "，体积尾烟段=" + RVP_RocketTrailManager.INSTANCE.size()
                + "，环境光总倍率=" + RVP_LightingConfig.intensity()
                + "，观察距离=" + RVP_LightingConfig.maxDistance()
                + "格，调参覆盖组数=" + RVP_LightRuntimeTuning.overrides().size()
                + "；" + (reason.isEmpty() ? RVP_ScreenLightPass.frameStatus() : reason)), false);
        mc.f_91074_.m_5661_(Component.m_237113_("[RVP Light] /rvplight help 查看调参用法；status <组> 查看参数。"), false);
        mc.f_91074_.m_5661_(Component.m_237113_("[RVP Light] " + RVP_ScreenLightPass.submittedLightsStatus()), false);
        mc.f_91074_.m_5661_(Component.m_237113_("[RVP Light] " + RVP_LightOcclusionPass.status()), false);
        mc.f_91074_.m_5661_(Component.m_237113_("[RVP Light] " + RVP_LightGeometryPass.status()), false);
        mc.f_91074_.m_5661_(Component.m_237113_("[RVP Light] 单源诊断=" + (isolatedSource == null ? "关闭" : isolatedSource)), false);
        return 1;
    }

    /**
     * The overloads form a chain of defaults: no engine, scale 0.3, caliber 0, then no transition.
     * For example, /rvplight preview 12 ends up as preview(12, false, 0.3, 0, false).
     */
    private static int preview(float radius) {
        return preview(radius, false);
    }

    private static int preview(float radius, boolean engine) {
        return preview(radius, engine, 0.3F);
    }

    private static int preview(float radius, boolean engine, float scale) {
        return preview(radius, engine, scale, 0.0F);
    }

    public static int preview(float radius, boolean engine, float scale, float caliber) {
        return preview(radius, engine, scale, caliber, false);
    }

    public static int preview(float radius, boolean engine, float scale, float caliber, boolean transition) {
        Minecraft mc = Minecraft.m_91087_();
        // Both client fields must be present; otherwise nothing is spawned and the command returns
        // 0.
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            return 0;
        }
        // The default origin is derived from the camera position and a vector scaled by 4.0.
        Vec3 origin = mc.f_91063_.m_109153_().m_90583_().m_82549_(mc.f_91074_.m_20154_().m_82490_(4.0));
        var hit = mc.f_91077_;
        // For any hit result other than MISS, the origin is recomputed from the hit and the
        // camera, offset by a 0.25 factor.
        if (hit != null && hit.m_6662_() != HitResult.Type.MISS) {
            Vec3 camera = mc.f_91063_.m_109153_().m_90583_();
            Vec3 normal = camera.m_82546_(hit.m_82450_()).m_82541_();
            origin = hit.m_82450_().m_82549_(normal.m_82490_(0.25));
        }
        // beginWorld is given the current level and its time before the transient light is added,
        // and that same time is passed to addTransient.
        RVP_ScreenLightManager.INSTANCE.beginWorld(mc.f_91073_, mc.f_91073_.m_46467_());
        RVP_LightParameters preset = engine
                ? RVP_LightParameters.engine(caliber)
                : RVP_LightParameters.explosion(4.0F);
        // The engine variant keeps the preset radius and fixes the duration at 40 ticks, so the
        // radius argument has no effect here. The explosion variant swaps in the requested radius
        // and keeps the duration of the explosion(4.0F) preset. Both variants set the first flag
        // to true and zero the remaining numeric slots.
        RVP_LightParameters parameters = engine
                ? new RVP_LightParameters(true, preset.red(), preset.green(), preset.blue(),
                preset.radius(), preset.intensity(), 40, 0,
                preset.surfaceWeight(), preset.decay(), preset.bloom(), 0.0F, 0)
                : new RVP_LightParameters(true, preset.red(), preset.green(), preset.blue(),
                radius, preset.intensity(), preset.durationTicks(), 0,
                preset.surfaceWeight(), preset.decay(), preset.bloom(), 0.0F, 0);
        RVP_ScreenLightManager.INSTANCE.addTransient(origin,
                engine ? RVP_LightSourceType.ROCKET_ENGINE : RVP_LightSourceType.EXPLOSION,
                null, parameters, mc.f_91073_.m_46467_());
        if (engine) {
            // If m_82556_ of the result is below 0.01, the direction falls back to the unit X
            // axis.
            Vec3 forward = mc.f_91074_.m_20154_().m_82537_(new Vec3(0.0, 1.0, 0.0)).m_82541_();
            if (forward.m_82556_() < 0.01) {
                forward = new Vec3(1.0, 0.0, 0.0);
            }
            RVP_RocketPlumeManager.INSTANCE.beginWorld(mc.f_91073_, mc.f_91073_.m_46467_());
            // A new random UUID on each call means repeated previews never share a key. transition
            // chooses upsertEnginePreview; otherwise upsert is called with 1.0F and true.
            if (transition) {
                RVP_RocketPlumeManager.INSTANCE.upsertEnginePreview(
                        UUID.randomUUID(), origin, forward, scale, caliber);
            } else {
                RVP_RocketPlumeManager.INSTANCE.upsert(UUID.randomUUID(),
                        origin, forward, scale, caliber, 1.0F, true);
            }
            // The radii in this message are the engine group's tuned radius and halo radius
            // applied to the preset radius, so they reflect the current overrides.
            mc.f_91074_.m_5661_(Component.m_237113_("[RVP Light] 发动机预览：口径 "
                    + caliber + " mm，照亮半径 "
                    + RVP_LightRuntimeTuning.radius(RVP_LightRuntimeTuning.Group.engine, preset.radius())
                    + " 格，光晕半径 "
                    + RVP_LightRuntimeTuning.haloRadius(RVP_LightRuntimeTuning.Group.engine, preset.radius())
                    + " 格，喷焰缩放 " + scale), false);
        }
        return 1;
    }
}
