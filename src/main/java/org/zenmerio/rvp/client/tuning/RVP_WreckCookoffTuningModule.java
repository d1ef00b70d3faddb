/*
 * Adds a tuning module for the wreck cook-off effect, registered on the mod event bus like the
 * explosion module. The constructor turns each cook-off settings group into a tuning group of that
 * group's parameters. Only the SHAPE group also gets actions, which start and stop a preview
 * through RVP_WreckCookoffController. Each option shows values multiplied by the parameter's
 * panelScale and divides by it again on write, so the panel can use different units from the
 * stored setting.
 */
package org.zenmerio.rvp.client.tuning;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.OptionalDouble;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.zenmerio.rvp.client.visual.cookoff.RVP_WreckCookoffController;
import org.zenmerio.rvp.client.visual.cookoff.RVP_WreckCookoffSettings;

@Mod.EventBusSubscriber(modid = "ywzj_rvp", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class RVP_WreckCookoffTuningModule implements RVP_TuningModule {
    private final List<Group> groups;

    /**
     * Groups follow the Group enum order. A group with no parameters is still added, with an empty
     * option list. The finished list is copied into an unmodifiable list.
     */
    public RVP_WreckCookoffTuningModule() {
        List<Group> result = new ArrayList<>();
        for (RVP_WreckCookoffSettings.Group group : RVP_WreckCookoffSettings.Group.values()) {
            List<RVP_TuningOption> options = Arrays.stream(RVP_WreckCookoffSettings.Parameter.values())
                    .filter(parameter -> parameter.group == group)
                    .map(RVP_WreckCookoffTuningModule::option)
                    .toList();
            // Only SHAPE carries the preview and stop actions; every other group gets an empty
            // action list.
            List<Action> actions = group == RVP_WreckCookoffSettings.Group.SHAPE ? List.of(
                    new Action("预览准星载具殉燃",
                            "瞄准64格内地面载具，按原殉燃时长预览；不击毁、不造成伤害。",
                            RVP_WreckCookoffController::previewAtCrosshair,
                            true),
                    new Action("停止殉燃预览",
                            "只停止本地预览，真实残骸仍按原生命周期燃烧。",
                            () -> { RVP_WreckCookoffController.stopPreview(); return "已停止殉燃预览。"; })) : List.of();
            result.add(new Group(group.id, group.title,
                    "仅影响本机地面载具殉燃，沿用现有贴图；生成项下一刻生效，已有粒子保留出生参数。",
                    options, actions));
        }
        groups = List.copyOf(result);
    }

    @SubscribeEvent
    public static void register(RVP_RegisterTuningModulesEvent event) {
        event.register(new RVP_WreckCookoffTuningModule());
    }

    @Override public String id() { return "wreck_cookoff"; }
    @Override public String title() { return "载具殉燃"; }
    @Override public String description() { return "喷焰强弱、配色、气流与火星冷却、拖影、弹跳；使用现有贴图。"; }
    @Override public List<Group> groups() { return groups; }

    /**
     * Every value crossing the option is scaled. Min, max and default are multiplied, an override
     * is multiplied when present and stays empty otherwise, and writes divide. With a scale of 20,
     * a stored 0.5 shows as 10, and entering 15 stores 0.75. The description gains one note for
     * integer parameters and another for _MIN or _MAX range ends and the two roof cone parameters.
     */
    private static RVP_TuningOption option(RVP_WreckCookoffSettings.Parameter parameter) {
        // Values are shown in panel units and converted back on write.
        double scale = parameter.panelScale();
        return new RVP_TuningOption(parameter.commandName, parameter.title,
                parameter.description + " 新生成粒子采用当前值；已有粒子保持出生参数。"
                        + (parameter.integer ? "整刻或整次四舍五入。" : "")
                        + (parameter.name().endsWith("_MIN") || parameter.name().endsWith("_MAX")
                                || parameter == RVP_WreckCookoffSettings.Parameter.ROOF_CONE_BASE
                                || parameter == RVP_WreckCookoffSettings.Parameter.ROOF_CONE_TIP
                        ? "区间越界时联动另一端，仍受各自合法范围限制。" : ""),
                parameter.panelUnit(),
                parameter.toggle ? RVP_TuningOption.Control.TOGGLE : RVP_TuningOption.Control.NUMBER,
                parameter.minValue * scale, parameter.maxValue * scale, 0.0,
                () -> parameter.defaultValue * scale,
                () -> {
                    OptionalDouble value = RVP_WreckCookoffSettings.override(parameter);
                    return value.isPresent() ? OptionalDouble.of(value.getAsDouble() * scale) : OptionalDouble.empty();
                },
                value -> RVP_WreckCookoffSettings.set(parameter, value / scale),
                () -> RVP_WreckCookoffSettings.reset(parameter));
    }
}
