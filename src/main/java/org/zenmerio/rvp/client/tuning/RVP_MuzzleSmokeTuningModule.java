/*
 * Publishes the delayed muzzle smoke settings in the tuning panel, with one panel group for each
 * settings group. Each group lists the parameters whose group field matches it. Each option
 * converts between stored units and panel units with the parameter's panelScale: values shown are
 * multiplied by it, and values entered are divided by it before setFromPanel. Only the TIMING
 * group gets preview actions, which queue smoke at the player for a 45 or 125 caliber.
 */
package org.zenmerio.rvp.client.tuning;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.OptionalDouble;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.zenmerio.rvp.client.visual.vehicle.RVP_DelayedMuzzleSmokeEmitter;
import org.zenmerio.rvp.client.visual.vehicle.RVP_DelayedMuzzleSmokeSettings;

@Mod.EventBusSubscriber(modid = "ywzj_rvp", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class RVP_MuzzleSmokeTuningModule implements RVP_TuningModule {

    private final List<Group> groups;

    /**
     * Walks the settings groups in enum order and builds a Group for every one. A group that no
     * parameter belongs to still appears, with an empty option list.
     */
    public RVP_MuzzleSmokeTuningModule() {
        List<Group> result = new ArrayList<>();
        for (RVP_DelayedMuzzleSmokeSettings.Group group : RVP_DelayedMuzzleSmokeSettings.Group.values()) {
            List<RVP_TuningOption> options = Arrays.stream(RVP_DelayedMuzzleSmokeSettings.Parameter.values())
                    .filter(parameter -> parameter.group == group)
                    .map(RVP_MuzzleSmokeTuningModule::option)
                    .toList();
            // Only TIMING carries the two preview actions; every other group gets an empty action
            // list.
            List<Action> actions = group == RVP_DelayedMuzzleSmokeSettings.Group.TIMING
                    ? List.of(new Action("预览45毫米白烟",
                            "前方生成静止炮口白烟，无弹体、无伤害。", () -> preview(45.0F), true),
                            new Action("预览125毫米白烟",
                                    "使用正式出烟逻辑，比较口径比例；需要进入世界。", () -> preview(125.0F), true))
                    : List.of();
            result.add(new Group(group.id, group.title,
                    "仅影响45毫米及以上开火白烟；下一次开火或预览生效，已有烟保持原参数。沿用现有贴图。", options, actions));
        }
        // The copy is unmodifiable, so groups() can return it directly without callers altering
        // the panel layout.
        groups = List.copyOf(result);
    }

    /**
     * Forge invokes this on the client mod bus, and each firing registers a fresh instance.
     */
    @SubscribeEvent
    public static void register(RVP_RegisterTuningModulesEvent event) {
        event.register(new RVP_MuzzleSmokeTuningModule());
    }

    @Override public String id() { return "muzzle_smoke"; }
    @Override public String title() { return "延时炮口白烟"; }

    @Override
    public String description() {
        return "大口径余烟的节奏、气流、扩散与受光；只改变本机画面。";
    }

    @Override public List<Group> groups() { return groups; }

    /**
     * Range, default and current override are all multiplied by the same scale, and panel input is
     * divided by it. With a scale of 1000 and a stored minimum of 0.5, for example, the panel
     * shows 500, and entering 250 stores 0.25. The help text gains a rounding note for integer
     * parameters and a note about the paired bound for names ending in _MIN or _MAX.
     */
    private static RVP_TuningOption option(RVP_DelayedMuzzleSmokeSettings.Parameter parameter) {
        double scale = parameter.panelScale();
        return new RVP_TuningOption(parameter.commandName, parameter.title,
                parameter.description + " 下一次开火或预览生效。" + (parameter.integer ? "整刻/整枚四舍五入。" : "")
                        + (parameter.name().endsWith("_MIN") || parameter.name().endsWith("_MAX") ? "越过区间另一端时，面板同步调整另一端；指令仍严格校验。" : ""),
                parameter.panelUnit(), RVP_TuningOption.Control.NUMBER,
                parameter.minValue * scale, parameter.maxValue * scale, 0,
                () -> parameter.defaultValue * scale, () -> {
                    // An absent override stays empty rather than being scaled, so "not set" is
                    // still distinguishable from a set value.
                    OptionalDouble value = RVP_DelayedMuzzleSmokeSettings.override(parameter);
                    return value.isPresent() ? OptionalDouble.of(value.getAsDouble() * scale) : OptionalDouble.empty();
                },
                value -> RVP_DelayedMuzzleSmokeSettings.setFromPanel(parameter, value / scale),
                () -> RVP_DelayedMuzzleSmokeSettings.reset(parameter));
    }

    /**
     * The caliber is cast to int only for the message, so 45.0F reads as "45".
     */
    private static String preview(float caliber) {
        RVP_DelayedMuzzleSmokeEmitter.previewAtPlayer(caliber);
        return "已排队" + (int) caliber + "毫米白烟预览；按设定延迟开始，不发射弹体。";
    }
}
