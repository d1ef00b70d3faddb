/*
 * Builds the client tuning-panel module for wreck smoke and registers a new instance whenever the
 * register-modules event fires. Each settings group becomes one panel group, and each Parameter in
 * it becomes a numeric option. Bounds, default, override and setter are converted through the
 * parameter's panel scale, so the panel shows scaled numbers while the settings keep raw values.
 * Only the near and long emission groups get preview and stop actions.
 */
package org.zenmerio.rvp.client.tuning;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.OptionalDouble;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.zenmerio.rvp.client.visual.RVP_WreckSmokeDebugSettings;
import org.zenmerio.rvp.client.visual.RVP_WreckSmokeEmitter;

/**
 * Subscribes on the mod event bus and only on the client distribution, so register below never
 * runs on a dedicated server.
 */
@Mod.EventBusSubscriber(modid = "ywzj_rvp", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class RVP_WreckSmokeTuningModule implements RVP_TuningModule {
  private final List<Group> groups;

  /**
   * 按分组从击毁烟调试参数注册表生成面板选项。
   */
  public RVP_WreckSmokeTuningModule() {
    List<Group> groupList = new ArrayList<>();
    // Groups follow the enum declaration order, and a settings group with no parameters still
    // yields a panel group with empty options.
    for (RVP_WreckSmokeDebugSettings.Group sourceGroup : RVP_WreckSmokeDebugSettings.Group.values()) {
      List<RVP_TuningOption> options =
          Arrays.stream(RVP_WreckSmokeDebugSettings.Parameter.values())
              .filter(parameter -> parameter.group == sourceGroup)
              .map(RVP_WreckSmokeTuningModule::option)
              .toList();
      // near picks both the action label and the flag passed to previewAtCrosshair, so the near
      // group previews short smoke and the long group previews long smoke.
      boolean near = sourceGroup == RVP_WreckSmokeDebugSettings.Group.NEAR_EMISSION;
      List<Action> actions =
          near || sourceGroup == RVP_WreckSmokeDebugSettings.Group.LONG_EMISSION
              ? List.of(
                  new Action(near ? "预览击毁短烟" : "预览击毁长烟",
                      "在准星位置本地出烟60秒，无载具、无伤害。",
                      () -> RVP_WreckSmokeEmitter.previewAtCrosshair(near), true),
                  new Action("停止击毁烟预览", "停止后续生成，已有烟团自然消散。",
                      () -> { RVP_WreckSmokeEmitter.stopPreview(); return "已停止击毁烟预览；已有烟团自然消散。"; }))
              : List.of();
      groupList.add(new Group(sourceGroup.id, sourceGroup.title,
          "仅改变本机击毁烟画面，沿用现有贴图；短烟不影响受损发动机烟，长烟保留原有实时运动调参。",
          options, actions));
    }
    // Copied into an unmodifiable list so groups() can return it directly without callers changing
    // it.
    groups = List.copyOf(groupList);
  }

  @SubscribeEvent
  public static void register(RVP_RegisterTuningModulesEvent event) {
    event.register(new RVP_WreckSmokeTuningModule());
  }

  @Override public String id() { return "wreck_smoke"; }
  @Override public String title() { return "载具击毁烟"; }
  @Override public String description() { return "长烟柱与发动机附近短烟的节奏、尺寸、消散、颜色和气流。"; }
  @Override public List<Group> groups() { return groups; }

  /**
   * Description suffixes explain when a change takes effect (live for existing long smoke, next
   * spawn for near, otherwise next spawn or new particle), whether the value is rounded to whole
   * ticks, and that _MIN/_MAX values are kept ordered by the panel. With scale 100 and raw bounds
   * 0.2–1.5, the panel shows 20–150, and a panel entry of 75 is stored through setFromPanel as
   * 0.75.
   */
  private static RVP_TuningOption option(RVP_WreckSmokeDebugSettings.Parameter parameter) {
    double scale = parameter.panelScale();
    return new RVP_TuningOption(parameter.commandName, parameter.title,
        parameter.description + (parameter.liveForExisting()
            ? " 已有长烟下一刻生效。"
            : (parameter.near() ? " 下一轮生成生效，已有短烟保持出生参数。" : " 下一轮生成或新粒子生效。"))
            + (parameter.integer ? " 整刻四舍五入。" : "")
            + (parameter.name().endsWith("_MIN") || parameter.name().endsWith("_MAX")
            ? " 面板越过区间另一端时同步调整另一端；指令严格校验。" : ""),
        parameter.panelUnit(), RVP_TuningOption.Control.NUMBER,
        parameter.minValue * scale, parameter.maxValue * scale, 0.0d,
        () -> parameter.defaultValue * scale,
        () -> { OptionalDouble value = parameter.override(); return value.isPresent() ? OptionalDouble.of(value.getAsDouble() * scale) : OptionalDouble.empty(); },
        value -> parameter.setFromPanel(value / scale), parameter::reset);
  }
}
