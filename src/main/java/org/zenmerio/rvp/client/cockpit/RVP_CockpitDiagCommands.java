/*
 * Registers client-side chat commands that switch and query the cockpit screen diagnostics held in
 * RVP_CockpitDiag. When the client command registration event fires, one tree is built for
 * /cockpitdiag (full recording on/off, status, GL snapshot, per-frame trace). The same black-box
 * tree is registered under two names, /rvpbb and /rvpblackbox. Each handler only calls
 * RVP_CockpitDiag setters or readers, echoes a line back to the command source and returns 1, so
 * all recording state stays in RVP_CockpitDiag. The status report also resolves the local player's
 * vehicle to attach a missile snapshot.
 */
package org.zenmerio.rvp.client.cockpit;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.vehicle.LocalVehiclePlayer;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;

/**
 * Client commands for cockpit screen diagnosis.
 *
 * Default is silent.
 *
 * Full recording (/cockpitdiag on) writes to: logs/rvp_cockpit_diag.log
 * Black-box ring buffer (up to 600 ticks, dumped on state changes or manually) writes to: logs/rvp_cockpit_blackbox.log
 */
@Mod.EventBusSubscriber(value = Dist.CLIENT, modid = "ywzj_rvp", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RVP_CockpitDiagCommands {
    /**
     * Private constructor: the class holds only static handlers and is never instantiated.
     */
    private RVP_CockpitDiagCommands() {
    }

    /**
     * Forge calls this for the FORGE bus on the CLIENT dist when client commands are registered;
     * the dispatcher comes from the event, so the trees can only be attached here.
     */
    @SubscribeEvent
    public static void onRegisterClientCommands(RegisterClientCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();

        dispatcher.register(Commands.m_82127_("cockpitdiag")
                .executes(ctx -> {
                    // The bare command reports one mode; full recording is checked first, so when
                    // recording and watch are both on, only full recording is shown.
                    String state = RVP_CockpitDiag.isEnabled() ? "全量记录中"
                            : (RVP_CockpitDiag.isWatch() ? "黑匣子待命" : "已关闭（默认）");
                    ctx.getSource().m_288197_(() -> Component.m_237113_(
                            "[座舱屏诊断] " + state + " | 用法: on|off|status|gl|trace <tick>（黑匣子见 /rvpbb）"
                    ), false);
                    return 1;
                })
                .then(Commands.m_82127_("on").executes(ctx -> {
                    RVP_CockpitDiag.setEnabled(true);
                    ctx.getSource().m_288197_(() -> Component.m_237113_("[座舱屏诊断] 已开启全量记录，输出到 logs/rvp_cockpit_diag.log"), false);
                    return 1;
                }))
                .then(Commands.m_82127_("off").executes(ctx -> {
                    // Turning full recording off leaves the black-box watch untouched; the reply
                    // adds a note when watch is still active.
                    RVP_CockpitDiag.setEnabled(false);
                    ctx.getSource().m_288197_(() -> Component.m_237113_(
                            "[座舱屏诊断] 已关闭全量记录" + (RVP_CockpitDiag.isWatch() ? "（黑匣子仍在待命）" : "")), false);
                    return 1;
                }))
                .then(Commands.m_82127_("status").executes(ctx -> {
                    // Each status line is sent as its own message, in the order statusLines builds
                    // them.
                    for (String line : statusLines()) {
                        ctx.getSource().m_288197_(() -> Component.m_237113_(line), false);
                    }
                    return 1;
                }))
                .then(Commands.m_82127_("gl").executes(ctx -> {
                    String snap = RVP_CockpitDiag.glSnapshot();
                    ctx.getSource().m_288197_(() -> Component.m_237113_("[GL快照] " + snap), false);
                    return 1;
                }))
                .then(Commands.m_82127_("trace")
                        .executes(ctx -> {
                            // Without an argument the trace runs for 100 ticks; with one, the
                            // argument type bounds it to 1..20000, so 0 or negative values are
                            // rejected before startTrace is reached.
                            RVP_CockpitDiag.startTrace(100);
                            ctx.getSource().m_288197_(() -> Component.m_237113_("[座舱屏诊断] 逐帧 trace 100 tick（每帧一行全量快照）"), false);
                            return 1;
                        })
                        .then(Commands.m_82129_("ticks", IntegerArgumentType.integer(1, 20000))
                                .executes(ctx -> {
                                    int t = IntegerArgumentType.getInteger(ctx, "ticks");
                                    RVP_CockpitDiag.startTrace(t);
                                    ctx.getSource().m_288197_(() -> Component.m_237113_("[座舱屏诊断] 逐帧 trace " + t + " tick"), false);
                                    return 1;
                                })))
        );

        // 黑匣子：环形缓冲在内存里存最近 600 tick，状态变化或手动 dump 时落盘。
        dispatcher.register(blackboxCommand("rvpbb"));
        // The same tree is registered under a second name; each blackboxCommand call builds a
        // separate node, and the name is baked into the dump reason so the log shows which alias
        // triggered it.
        dispatcher.register(blackboxCommand("rvpblackbox"));
    }

    /** 黑匣子指令：独立于 /cockpitdiag 的开关（on|off|dump|status）。 */
    private static LiteralArgumentBuilder<CommandSourceStack> blackboxCommand(String name) {
        return Commands.m_82127_(name)
                .executes(ctx -> {
                    ctx.getSource().m_288197_(() -> Component.m_237113_(blackboxStateLine()), false);
                    return 1;
                })
                .then(Commands.m_82127_("on").executes(ctx -> {
                    RVP_CockpitDiag.setWatch(true);
                    ctx.getSource().m_288197_(() -> Component.m_237113_("[黑匣子] 已待命：每 tick 记 本体/原版/屏源 三元组（最近 30 秒），任一变化自动落盘 logs/rvp_cockpit_blackbox.log；不写心跳、不 dump PNG"), false);
                    return 1;
                }))
                .then(Commands.m_82127_("off").executes(ctx -> {
                    RVP_CockpitDiag.setWatch(false);
                    ctx.getSource().m_288197_(() -> Component.m_237113_("[黑匣子] 已停止（环形缓冲已清空）"), false);
                    return 1;
                }))
                .then(Commands.m_82127_("dump").executes(ctx -> {
                    // The size is read before dumpBlackboxNow, so the reply reports the buffer as
                    // it stood when the dump was requested. n / 20 is integer division at 20 ticks
                    // per second: 600 ticks gives 30, 39 gives 1.
                    int n = RVP_CockpitDiag.blackboxSize();
                    RVP_CockpitDiag.dumpBlackboxNow("手动 /" + name + " dump");
                    ctx.getSource().m_288197_(() -> Component.m_237113_("[黑匣子] 已落盘：缓冲 " + n + " tick（≈" + (n / 20) + " 秒）→ logs/rvp_cockpit_blackbox.log"), false);
                    return 1;
                }))
                .then(Commands.m_82127_("status").executes(ctx -> {
                    ctx.getSource().m_288197_(() -> Component.m_237113_(blackboxStateLine()), false);
                    return 1;
                }));
    }

    /**
     * Shared by the bare black-box command and its status subcommand so both print the same text;
     * the 600-tick cap it mentions is a fixed literal here, not read from the buffer.
     */
    private static String blackboxStateLine() {
        int n = RVP_CockpitDiag.blackboxSize();
        return "[黑匣子] " + (RVP_CockpitDiag.isWatch() ? "待命中" : "已停止（默认）")
                + " | 已记 " + n + " tick（≈" + (n / 20) + " 秒，满 600=30 秒）"
                + " | 文件 logs/rvp_cockpit_blackbox.log（待命即写入表头；状态变化自动落盘）"
                + " | 用法: on|off|dump|status（/cockpitdiag on 全量记录期间黑匣子同样工作）";
    }

    /**
     * Builds the report as a header with the record and trace flags, one line per screen stat, one
     * per render stat, then a missile correlation line for the local vehicle.
     */
    private static List<String> statusLines() {
        List<String> out = new ArrayList<>();
        out.add("[座舱屏诊断] " + (RVP_CockpitDiag.isEnabled() ? "记录中" : "已关闭")
                + (RVP_CockpitDiag.isTracing() ? " + 逐帧trace" : ""));

        // any records whether allStats yielded an entry, so an empty map produces a single hint
        // line instead of no screen lines at all.
        boolean any = false;
        for (Map.Entry<String, RVP_CockpitDiag.ScreenStat> e : RVP_CockpitDiag.allStats().entrySet()) {
            any = true;
            RVP_CockpitDiag.ScreenStat s = e.getValue();
            // The stall marker appears only when md5Same exceeds 1: md5Same=3 prints the marker
            // with 3, while 1 prints nothing.
            out.add(" " + e.getKey() + ": draws=" + s.draws + " fail=" + s.fails
                    + " md5=" + s.md5 + (s.md5Same>1 ? ("(停滞×" + s.md5Same + ")") : "")
                    + " 内容[" + s.contentSig + "] 异常=" + s.lastError);
        }
        if (!any) {
            out.add(" 尚未记录到屏绘（未乘载 / 刚重载资源？）");
        }

        for (Map.Entry<String, RVP_CockpitDiag.RenderStat> e : RVP_CockpitDiag.renderStats().entrySet()) {
            RVP_CockpitDiag.RenderStat r = e.getValue();
            out.add(" 骨直绘 " + e.getKey() + ": 累计帧=" + r.frames + " verts=" + r.verts);
        }

        // 相关性：本地载具的导弹快照
        out.add(" 相关性 " + RVP_CockpitDiag.missileSnapshot(localVehicle()));
        return out;
    }

    /** 武器系统所属载具优先，否则回退到 lvp.vehicle。 */
    private static AbstractVehicle localVehicle() {
        // Returns null when no LocalVehiclePlayer instance exists, and statusLines passes that
        // null straight into missileSnapshot.
        LocalVehiclePlayer lvp = LocalVehiclePlayer.instance;
        if (lvp == null) return null;
        WeaponUnit wu = lvp.getWeaponUnit();
        // The weapon unit's vehicle wins when both the unit and its vehicle are non-null;
        // otherwise lvp.vehicle is returned, which may itself be null.
        if (wu != null && wu.getVehicle() != null) return wu.getVehicle();
        return lvp.vehicle;
    }
}
