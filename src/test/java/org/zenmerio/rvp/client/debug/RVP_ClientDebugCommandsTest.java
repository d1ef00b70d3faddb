/*
 * Runs the client debug commands through StandInHost.command and checks both the settings they
 * change and the text they log. boot clears HostLog before each test. said searches every logged
 * line for a substring, so a test clears the log again wherever an earlier message could cause a
 * false match. The tests cover the cook-off overrides and preview, the shockwave overrides and
 * preview range, and the optical sight log file, which is read back after logging stops.
 */
package org.zenmerio.rvp.client.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.OptionalDouble;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.loading.FMLPaths;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.zenmerio.rvp.client.visual.cookoff.RVP_WreckCookoffSettings;
import org.zenmerio.rvp.weapon.visual.RVP_ShockwaveRuntimeTuning;

import standin.HostLog;
import standin.StandInHost;

/** The client debug commands, typed as the player types them. */
class RVP_ClientDebugCommandsTest {
    private StandInHost host;

    @BeforeEach
    void boot() {
        host = StandInHost.get();
        HostLog.clear();
    }

    private boolean said(String text) {
        return HostLog.lines().stream().anyMatch(line -> line.contains(text));
    }

    @Test
    void cookoffSetShowResetAndAPreviewWithNothingAimedAt() {
        // 12 lies within the height parameter's range, so it is kept as an override and echoed in
        // the log.
        host.command("/rvpcookoff set height 12");
        assertEquals(OptionalDouble.of(12.0), RVP_WreckCookoffSettings.override(RVP_WreckCookoffSettings.Parameter.HEIGHT));
        assertTrue(said("喷焰高度 12.0 格"), HostLog.lines().toString());
        host.command("/rvpcookoff set height 99");
        assertEquals(OptionalDouble.of(12.0), RVP_WreckCookoffSettings.override(RVP_WreckCookoffSettings.Parameter.HEIGHT),
                "above the parameter's 16 the parser refuses it");
        host.command("/rvpcookoff reset");
        // reset clears the override, leaving an empty OptionalDouble.
        assertTrue(RVP_WreckCookoffSettings.override(RVP_WreckCookoffSettings.Parameter.HEIGHT).isEmpty());
        // The log is cleared so the error check below sees only what the preview logged.
        HostLog.clear();
        host.command("/rvpcookoff preview start");
        // With nothing aimed at, preview start logs an error together with its no-vehicle message.
        assertTrue(said("[error]") && said("准星64格内没有地面载具。"), HostLog.lines().toString());
        host.command("/rvpcookoff preview stop");
        assertTrue(said("[RVP 殉燃] 已停止预览"));
    }

    @Test
    void shockwaveSetStatusResetAndPreview() {
        host.command("/rvpshockwave set sphere brightness 2");
        RVP_ShockwaveRuntimeTuning.Group sphere = RVP_ShockwaveRuntimeTuning.Group.sphere;
        // The override is kept per group and parameter; status then reports it as brightness=2.0.
        assertEquals(OptionalDouble.of(2.0), RVP_ShockwaveRuntimeTuning.override(sphere, RVP_ShockwaveRuntimeTuning.Parameter.brightness));
        host.command("/rvpshockwave status sphere");
        assertTrue(said("brightness=2.0"), HostLog.lines().toString());
        host.command("/rvpshockwave reset sphere");
        assertTrue(RVP_ShockwaveRuntimeTuning.override(sphere, RVP_ShockwaveRuntimeTuning.Parameter.brightness).isEmpty());
        HostLog.clear();
        host.command("/rvpshockwave preview 16");
        assertTrue(said("已显示本地无伤害预览，半径=16.0"), "the client has the chunks the server sent: " + HostLog.lines());
        // Far beyond the view distance the client has no chunk ahead.
        LocalPlayer me = Minecraft.m_91087_().f_91074_;
        // The position is saved and restored in finally, so a failed assertion does not leave
        // later tests 20000 blocks away.
        Vec3 home = me.m_20182_();
        try {
            // Only x moves, to 20000.5; y is kept and z becomes 0.5.
            me.m_146884_(new Vec3(20000.5D, home.f_82480_, 0.5D));
            host.command("/rvpshockwave preview 16");
            assertTrue(said("前方区块尚未加载"), "the client has no chunk ahead");
        } finally {
            me.m_146884_(home);
        }
        HostLog.clear();
        // 600 is above the 512 limit, so an error is logged instead of a preview.
        host.command("/rvpshockwave preview 600");
        assertTrue(said("[error]"), "a radius over 512 is refused");
    }

    @Test
    void opticalDiagnosticsWriteMarksOnlyWhileOn() throws IOException {
        // The log file sits at a fixed path under the game directory's logs folder.
        Path log = FMLPaths.GAMEDIR.get().resolve("logs/rvp_optical_sight_debug.log");
        host.command("/rvpopticaldiag off");
        HostLog.clear();
        // A mark made while logging is off is refused with a message and must not reach the file,
        // as the last assertion checks.
        host.command("/rvpopticaldiag mark before");
        assertTrue(said("请先执行 /rvpopticaldiag on"));
        host.command("/rvpopticaldiag on");
        host.command("/rvpopticaldiag mark turret slews left");
        host.command("/rvpopticaldiag status");
        assertTrue(said("[吊舱诊断] 记录中"));
        host.command("/rvpopticaldiag off");
        // The file is read after off, so the session-end line is the last line and the mark is the
        // one just before it.
        List<String> lines = Files.readAllLines(log);
        String mark = lines.get(lines.size() - 2);
        assertTrue(mark.contains("stage=MARK") && mark.endsWith("text=turret slews left"), lines.toString());
        // The off command ends the session with reason=command_off.
        assertTrue(lines.get(lines.size() - 1).contains("stage=SESSION_END") && lines.get(lines.size() - 1).endsWith("reason=command_off"));
        assertTrue(lines.stream().noneMatch(line -> line.contains("text=before")));
    }
}
