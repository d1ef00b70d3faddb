/*
 * Builds the client-only "screen_space" tuning module, which exposes the light and
 * sphere-shockwave runtime parameters as editable options grouped for a tuning screen. The
 * constructor builds every group once from enum values: one group per light group, then one fixed
 * shockwave group. Each option holds no value of its own; its suppliers and consumers read and
 * write the override state kept in RVP_LightRuntimeTuning and RVP_ShockwaveRuntimeTuning, so edits
 * take effect wherever those classes are read. A static mod-bus handler registers a fresh instance
 * when the registration event fires.
 */
package org.zenmerio.rvp.client.tuning;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.OptionalDouble;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.zenmerio.rvp.client.debug.RVP_ShockwaveTuningCommands;
import org.zenmerio.rvp.client.light.RVP_ScreenLightDebugCommands;
import org.zenmerio.rvp.config.RVP_LightingConfig;
import org.zenmerio.rvp.light.RVP_HaloDecayCurve;
import org.zenmerio.rvp.light.RVP_LightRuntimeTuning;
import org.zenmerio.rvp.weapon.visual.RVP_ShockwaveRuntimeTuning;

/** Groups existing light and shockwave runtime parameters into one client-only preview workflow. */
@Mod.EventBusSubscriber(modid = "ywzj_rvp", value = Dist.CLIENT,
        bus = Mod.EventBusSubscriber.Bus.MOD)
public final class RVP_ScreenSpaceTuningModule implements RVP_TuningModule {
    /**
     * Built once in the constructor and never changed afterwards; the light groups come first in
     * their enum order, followed by the shockwave group.
     */
    private final List<Group> groups;

    public RVP_ScreenSpaceTuningModule() {
        List<Group> result = new ArrayList<>();
        // Each light group yields exactly one screen group, so adding a constant to the light
        // Group enum adds a group here without other edits.
        for (RVP_LightRuntimeTuning.Group group : RVP_LightRuntimeTuning.Group.values()) {
            List<RVP_TuningOption> options = new ArrayList<>();
            for (RVP_LightRuntimeTuning.Parameter parameter : RVP_LightRuntimeTuning.Parameter.values()) {
                // A parameter appears only in the groups it supports, so the same parameter can
                // sit in several groups, each bound to its own group's override.
                if (parameter.supports(group)) {
                    options.add(lightOption(group, parameter));
                }
            }
            // The two extra notes are empty strings for every other group, so the concatenated
            // description only grows for the engine and bloom groups.
            String groupDesc = group == RVP_LightRuntimeTuning.Group.engine
                    ? "发动机照亮与外晕默认关闭；白热喷焰独立保留。" : "";
            String bloomNote = group == RVP_LightRuntimeTuning.Group.bloom
                    ? "光晕是亮物体周围的柔和扩散，仅处理RVP发光内容。" : "";
            String desc = "仅影响本机画面，修改下一帧生效；不改变伤害或原版方块光照。"
                    + groupDesc + bloomNote;
            // The muzzle group gets no preview buttons; every other light group gets the
            // explosion-light and exhaust previews, both going through lightPreview.
            List<Action> actions = group == RVP_LightRuntimeTuning.Group.muzzle
                    ? List.of()
                    : List.of(
                    new Action("爆炸光预览",
                            "在准星附近生成无伤害短光；需要进入世界。",
                            () -> lightPreview(false), true),
                    new Action("喷焰预览",
                            "显示两秒的发动机喷焰；不发射弹体，不造成伤害。",
                            () -> lightPreview(true), true));
            // Exhaustive over the enum with no default, so a new light group fails to compile
            // until it has a title here.
            String title = switch (group) {
                case global -> "环境光与光晕总设置";
                case explosion -> "爆炸照亮、光晕与天空";
                case muzzle -> "炮口照亮与光晕";
                case engine -> "发动机喷焰与照亮";
                case bloom -> "多层柔化光晕";
            };
            // The group's enum name becomes the group id, keeping ids stable when titles are
            // reworded.
            result.add(new Group(group.name(), title, desc, options, actions));
        }

        // Only the sphere shockwave group is exposed; parameters that do not support sphere are
        // skipped.
        List<RVP_TuningOption> shockwave = new ArrayList<>();
        RVP_ShockwaveRuntimeTuning.Group sphere = RVP_ShockwaveRuntimeTuning.Group.sphere;
        for (RVP_ShockwaveRuntimeTuning.Parameter parameter
                : RVP_ShockwaveRuntimeTuning.Parameter.values()) {
            if (!parameter.supports(sphere)) {
                continue;
            }
            // Tick-based parameters show a ticks unit, initialRadius shows blocks, and all the
            // rest fall back to a plain coefficient.
            String unit = switch (parameter) {
                case expansionTicks, lifetime, fadeInTicks, fadeStartTicks -> "刻（20刻=1秒）";
                case initialRadius -> "格";
                default -> "系数";
            };
            // The setter narrows the edited double to float, and the override supplier is read
            // live on each call, so the screen reflects resets made elsewhere.
            shockwave.add(new RVP_TuningOption(parameter.name(), parameter.description,
                    parameter.description + "；仅影响下一次爆炸或预览，已播放的效果保持原参数。",
                    unit,
                    RVP_TuningOption.Control.NUMBER, decimal(parameter.min), decimal(parameter.max), 0D,
                    () -> decimal(parameter.defaultValue(sphere)),
                    () -> RVP_ShockwaveRuntimeTuning.override(sphere, parameter),
                    value -> RVP_ShockwaveRuntimeTuning.set(sphere, parameter, (float) value),
                    () -> RVP_ShockwaveRuntimeTuning.reset(sphere, parameter)));
        }
        // The preview passes 24F, matching the 24-block radius in the button text.
        result.add(new Group("shockwave_sphere", "球形冲击波与空气折射",
                "空气折射就是背景被空气波扭曲。修改后点预览查看；地面环和马赫杆仍按原代码保持关闭。",
                shockwave, List.of(new Action("冲击波预览",
                "在前方20格生成半径24格的本地效果；前方区块需已加载。",
                () -> RVP_ShockwaveTuningCommands.previewAtPlayer(24F, 0F), true))));
        // List.copyOf gives an unmodifiable list, so callers of groups() cannot add or remove
        // groups.
        groups = List.copyOf(result);
    }

    /**
     * Static because the event bus calls it without an instance; each event firing registers a
     * newly built module.
     */
    @SubscribeEvent
    public static void register(RVP_RegisterTuningModulesEvent event) {
        event.register(new RVP_ScreenSpaceTuningModule());
    }

    @Override
    public String id() {
        return "screen_space";
    }

    @Override
    public String title() {
        return "屏幕空间特效";
    }

    @Override
    public String description() {
        return "光照、光晕、喷焰与冲击波；只改变当前客户端的画面。";
    }

    @Override
    public List<Group> groups() {
        return groups;
    }

    /**
     * Builds one option bound to a (group, parameter) pair, choosing label, unit text, control
     * kind and choice list from the parameter.
     */
    private static RVP_TuningOption lightOption(RVP_LightRuntimeTuning.Group group,
                                                RVP_LightRuntimeTuning.Parameter parameter) {
        // No default branch: a new Parameter constant will not compile until it gets a label, and
        // enabled and coreIntensity are the only entries whose label depends on the group.
        String label = switch (parameter) {
            case enabled -> group == RVP_LightRuntimeTuning.Group.engine
                    ? "发动机广域橙晕开关" : "启用此效果";
            case ambientEnabled -> "按环境明暗适应灯光";
            case ambientWorldWeight -> "游戏光照混合权重";
            case ambientMinStrength -> "最亮环境保留比例";
            case ambientCurve -> "环境明暗过渡曲线";
            case brightness -> "照亮亮度倍率";
            case radiusScale -> "照亮半径倍率";
            case haloRadiusScale -> "光晕半径倍率";
            case haloShrink -> "光晕收缩强度";
            case skyPeakBrightness -> "天空峰值亮度";
            case skyHoldTicks -> "天空峰值保持刻数";
            case skyFadeTicks -> "天空淡出刻数";
            case skyContract -> "天空收拢幅度";
            case red -> "红色分量倍率";
            case green -> "绿色分量倍率";
            case blue -> "蓝色分量倍率";
            case surface -> "表面受光倍率";
            case decayScale -> "衰减速度倍率";
            case haloDecayCurve -> "光晕亮度衰减曲线";
            case haloPeakHoldTicks -> "光晕高亮保持时间";
            case haloFadeOutTicks -> "光晕独立淡出时间";
            case haloDropFraction -> "快速降亮占寿命比例";
            case haloLowBrightness -> "保持段相对亮度";
            case haloHoldUntil -> "低亮保持至寿命比例";
            case coreIntensity -> group == RVP_LightRuntimeTuning.Group.engine
                    ? "喷焰白热核心亮度" : "爆炸白热核心亮度";
            case haloIntensity -> "喷焰外围橙焰亮度";
            case coreHaloIntensity -> "核心外围光团亮度";
            case coreRadius -> "自发光核心半径";
            case coreRadiusScale -> "核心半径当量倍率";
            case coreShrink -> "核心缩小幅度";
            case coreHaloRadius -> "核心外围光团半径";
            case coreHaloScale -> "核心光团当量缩放";
            case worldHaloIntensity -> "广域光晕独立亮度";
            case airBurstClearance -> "空中起爆离地高度门槛";
            case inputPeak -> "送入柔化光晕的亮度上限";
            case blurScale -> "光晕柔化范围倍率";
            case nearStrength -> "近层光晕强度倍率";
            case farStrength -> "远层光晕强度倍率";
            case distanceScale -> "环境光观察距离倍率";
            case skyDistance -> "天空散射专用距离";
            case smokeBrightness -> "烟雾额外受光倍率";
        };
        // The unit chain is checked in order: toggle first, then the decay curve, then tick,
        // block, multiplier and HDR-brightness parameters, with "系数" for anything unlisted; the
        // control is TOGGLE for toggles, CHOICE for the curve, NUMBER otherwise.
        return new RVP_TuningOption(parameter.name(), label,
                parameter.description + "；下一显示帧生效。",
                parameter.toggle() ? "开关"
                        : parameter == RVP_LightRuntimeTuning.Parameter.haloDecayCurve ? "曲线"
                        : parameter == RVP_LightRuntimeTuning.Parameter.haloPeakHoldTicks
                        || parameter == RVP_LightRuntimeTuning.Parameter.haloFadeOutTicks
                        || parameter == RVP_LightRuntimeTuning.Parameter.skyHoldTicks
                        || parameter == RVP_LightRuntimeTuning.Parameter.skyFadeTicks ? "刻（20刻=1秒）"
                        : parameter == RVP_LightRuntimeTuning.Parameter.coreRadius
                        || parameter == RVP_LightRuntimeTuning.Parameter.coreHaloRadius
                        || parameter == RVP_LightRuntimeTuning.Parameter.skyDistance
                        || parameter == RVP_LightRuntimeTuning.Parameter.airBurstClearance ? "格"
                        : parameter == RVP_LightRuntimeTuning.Parameter.coreShrink
                        || parameter == RVP_LightRuntimeTuning.Parameter.coreRadiusScale
                        || parameter == RVP_LightRuntimeTuning.Parameter.coreHaloScale
                        || parameter == RVP_LightRuntimeTuning.Parameter.skyPeakBrightness ? "倍"
                        : parameter == RVP_LightRuntimeTuning.Parameter.coreIntensity
                        || parameter == RVP_LightRuntimeTuning.Parameter.haloIntensity
                        || parameter == RVP_LightRuntimeTuning.Parameter.coreHaloIntensity
                        ? "亮度（HDR）" : "系数",
                parameter.toggle() ? RVP_TuningOption.Control.TOGGLE
                        : parameter == RVP_LightRuntimeTuning.Parameter.haloDecayCurve
                        ? RVP_TuningOption.Control.CHOICE : RVP_TuningOption.Control.NUMBER,
                decimal(parameter.min), decimal(parameter.max), 0D,
                () -> lightDefault(group, parameter),
                () -> {
                    // getOrDefault with an empty map covers a group that has no overrides yet, so
                    // the lookup yields null and then an empty OptionalDouble rather than failing.
                    Float value = RVP_LightRuntimeTuning.overrides()
                            .getOrDefault(group, Map.of()).get(parameter);
                    return value == null ? OptionalDouble.empty() : OptionalDouble.of(decimal(value));
                },
                value -> RVP_LightRuntimeTuning.set(group, parameter, (float) value),
                () -> RVP_LightRuntimeTuning.reset(group, parameter),
                parameter == RVP_LightRuntimeTuning.Parameter.haloDecayCurve
                        ? Arrays.stream(RVP_HaloDecayCurve.values())
                        .map(RVP_HaloDecayCurve::title).toList() : List.of());
    }

    /**
     * Supplies the value shown as default; toggles report 1 for on and 0 for off.
     */
    private static double lightDefault(RVP_LightRuntimeTuning.Group group,
                                       RVP_LightRuntimeTuning.Parameter parameter) {
        // airBurstClearance takes its default from the lighting config instead of the runtime
        // tuning default, for every group.
        if (parameter == RVP_LightRuntimeTuning.Parameter.airBurstClearance) {
            return decimal(RVP_LightingConfig.configuredAirBurstClearance());
        }
        // Every parameter other than enabled uses the runtime tuning default for its group.
        if (parameter != RVP_LightRuntimeTuning.Parameter.enabled) {
            return decimal(RVP_LightRuntimeTuning.defaultValue(group, parameter));
        }
        // enabled maps to a config switch: global uses the screen switch, engine the missile halo
        // switch, and explosion, muzzle and bloom all share the bloom switch.
        return switch (group) {
            case global -> RVP_LightingConfig.configuredScreenEnabled() ? 1D : 0D;
            case engine -> RVP_LightingConfig.configuredMissileHaloEnabled() ? 1D : 0D;
            default -> RVP_LightingConfig.configuredBloomEnabled() ? 1D : 0D;
        };
    }

    /**
     * Going through Float.toString yields the shortest decimal for the float, so 0.1f becomes 0.1
     * instead of the widened 0.10000000149011612, which keeps displayed values and comparisons
     * tidy.
     */
    private static double decimal(float value) {
        return Double.parseDouble(Float.toString(value));
    }

    /**
     * Runs a light preview and returns the status text shown to the user; engine selects the
     * exhaust preview over the explosion-light one.
     */
    private static String lightPreview(boolean engine) {
        // A result of 0 means the preview was not produced, and the exception carries the
        // user-facing "enter a world first" message instead of returning a success text.
        if (RVP_ScreenLightDebugCommands.preview(8F, engine, 0.30F, 300F) == 0) {
            throw new IllegalStateException("需要先进入世界才能预览。");
        }
        // The success text depends on the flag, so the exhaust preview message also notes that the
        // ambient light and outer halo still follow their own switches.
        return engine
                ? "已生成两秒喷焰预览；环境光与外晕仍受各自开关控制。"
                : "已生成无伤害爆炸光预览。";
    }
}
