/*
 * Wires the render performance recorder into the tuning panel as a single "recording" group. The
 * group has one numeric option for the summary interval and three actions to start, stop and
 * report status, all delegating to RVP_RenderPerformance. The module registers itself on the
 * client mod bus when the registration event fires.
 */
package org.zenmerio.rvp.client.tuning;

import java.util.List;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.zenmerio.rvp.client.performance.RVP_RenderPerformance;

@Mod.EventBusSubscriber(modid = "ywzj_rvp", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class RVP_RenderPerformanceTuningModule implements RVP_TuningModule {

    /**
     * The 1 to 30 second range and the 2.0 default are fixed here in the option.
     * RVP_RenderPerformance supplies only the override getter, the setter and the reset. Saving
     * the interval only changes the summary period and does not start recording.
     */
    private final List<Group> groups = List.of(new Group("recording", "性能日志开关与统计频率",
            "右键标题选择开始/停止；CPU是提交工作耗时，GPU是显卡执行耗时。父级包含子级，不能重复相加。",
            List.of(new RVP_TuningOption("intervalSeconds", "统计汇总间隔",
                    "每隔多久输出一份汇总；仍逐帧采样。写盘在后台进行，保存此参数不会开启日志。",
                    "秒", RVP_TuningOption.Control.NUMBER, 1.0, 30.0, 0, () -> 2.0,
                    RVP_RenderPerformance::intervalOverride,
                    RVP_RenderPerformance::setInterval,
                    RVP_RenderPerformance::resetInterval)),
            List.of(new Action("开始性能记录",
                    "默认关闭；只写独立rvp-screen-performance.log，不输出性能行到主日志。",
                    RVP_RenderPerformance::start),
                    new Action("停止性能记录",
                            "停止新采样，并异步收尾已提交的显卡结果。",
                            RVP_RenderPerformance::stop),
                    new Action("查看记录状态与文件路径",
                            "显示开关、GPU能力、队列和写盘故障状态。",
                            RVP_RenderPerformance::status))));

    /**
     * Forge calls this on the client mod bus, and each firing registers a new instance.
     */
    @SubscribeEvent
    public static void register(RVP_RegisterTuningModulesEvent event) {
        event.register(new RVP_RenderPerformanceTuningModule());
    }

    @Override public String id() { return "render_performance"; }
    @Override public String title() { return "屏幕特效性能"; }

    @Override
    public String description() {
        return "CPU/GPU耗时、绘制和复制工作量；右键分组标题启停独立性能日志。";
    }

    @Override public List<Group> groups() { return groups; }
}
