/*
 * Exposes rocket plume runtime tuning as one panel group per RVP_RocketPlumeRuntimeTuning.Group,
 * each listing the parameters of that group. Values pass through unscaled, and min, max, unit and
 * default come straight from the parameter. Both preview actions delegate to
 * RVP_ScreenLightDebugCommands.preview. A zero result there is turned into an exception instead of
 * a status message.
 */
package org.zenmerio.rvp.client.tuning;

import java.util.Arrays;
import java.util.List;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.zenmerio.rvp.client.light.RVP_ScreenLightDebugCommands;
import org.zenmerio.rvp.light.RVP_RocketPlumeRuntimeTuning;

@Mod.EventBusSubscriber(modid = "ywzj_rvp", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class RVP_RocketPlumeTuningModule implements RVP_TuningModule {

    /**
     * Every group repeats the same two preview actions, so a preview can be started from whichever
     * group is open. The list is built once per instance.
     */
    private final List<Group> groups = Arrays.stream(RVP_RocketPlumeRuntimeTuning.Group.values())
            .map(group -> new Group(group.id, group.title,
                    "仅改变本机程序尾焰，下一显示帧生效；亮度和照亮范围在“屏幕空间特效/发动机喷焰与照明”调节。",
                    Arrays.stream(RVP_RocketPlumeRuntimeTuning.Parameter.values())
                            .filter(parameter -> parameter.group == group)
                            .map(RVP_RocketPlumeTuningModule::option).toList(),
                    List.of(new Action("两秒稳态预览", "在准星附近侧向展示尾焰；不发射、不造成伤害。",
                            () -> preview(false), true),
                            new Action("两秒启停预览", "模拟两秒燃烧窗口，观察点火展开与燃尽收束；过长的过渡会重叠。",
                                    () -> preview(true), true)))).toList();

    /**
     * Registered on the client mod bus; each event firing adds a new instance.
     */
    @SubscribeEvent
    public static void register(RVP_RegisterTuningModulesEvent event) {
        event.register(new RVP_RocketPlumeTuningModule());
    }

    @Override public String id() { return "rocket_plume"; }
    @Override public String title() { return "程序尾焰"; }

    @Override
    public String description() {
        return "导弹和火箭程序喷焰的轮廓、层次、配色、流动与启停；沿用当前效果起点。";
    }

    @Override public List<Group> groups() { return groups; }

    /**
     * The override supplier is passed through unchanged, so an absent override reaches the panel
     * as-is. Setting and resetting act directly on the shared runtime tuning, taking effect on the
     * next displayed frame.
     */
    private static RVP_TuningOption option(RVP_RocketPlumeRuntimeTuning.Parameter parameter) {
        return new RVP_TuningOption(parameter.id, parameter.title,
                parameter.description + " 下一显示帧生效。", parameter.unit,
                RVP_TuningOption.Control.NUMBER, parameter.min, parameter.max, 0,
                () -> parameter.defaultValue,
                () -> RVP_RocketPlumeRuntimeTuning.override(parameter),
                value -> RVP_RocketPlumeRuntimeTuning.set(parameter, value),
                () -> RVP_RocketPlumeRuntimeTuning.reset(parameter));
    }

    /**
     * The transition flag picks between the steady preview and the ignition-to-burnout preview;
     * the only other difference is the returned text.
     */
    private static String preview(boolean transition) {
        // A zero return means the preview could not be spawned. An IllegalStateException is thrown
        // with an enter-the-world message, so no success text is returned.
        if (RVP_ScreenLightDebugCommands.preview(8.0F, true, 0.3F, 300.0F, transition) == 0) {
            throw new IllegalStateException("需要先进入世界才能预览程序尾焰。");
        }
        return transition ? "已生成两秒启停预览；燃尽后自动清理。"
                : "已生成两秒稳态预览；使用当前尾焰参数。";
    }
}
