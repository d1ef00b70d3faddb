/*
 * Records a readable trace of sky-light and scattering work to a size-limited log under the game's
 * logs folder, but only while tracing is on. setEnabled opens the file with a header of current
 * config and tuning values, or writes an end marker and closes it. Every logging method returns at
 * once when tracing is off. Light events are written directly; drops are buffered and written out
 * with the next throttled frame summary or skip. Repeated skip reasons and reused once-keys are
 * suppressed, and all of this state is static with no locking.
 */
package org.zenmerio.rvp.client.light;

import java.io.File;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.zenmerio.rvp.config.RVP_LightingConfig;
import org.zenmerio.rvp.light.RVP_LightRuntimeTuning;

/** Writes sky light and scattering trace lines to a log file while enabled. */
public final class RVP_SkyScatterTrace {
    private static final String FILE_NAME = "rvp-sky-scatter.log";
    /**
     * Size limit handed to RVP_SkyScatterLogFile along with the path.
     */
    private static final long MAX_BYTES = 4L * 1024L * 1024L; // 4 MiB
    /**
     * Half a second: frame() writes at most one summary per interval, so at 60 frames per second
     * about one frame in thirty is logged.
     */
    private static final long SUMMARY_INTERVAL_NANOS = 500_000_000L;
    /**
     * Cap on buffered drop lines between flushes; drops past it are discarded, not queued.
     */
    private static final int MAX_PENDING_DROPS = 16;

    private static boolean enabled;
    private static RVP_SkyScatterLogFile log;
    /**
     * nanoTime of the last written summary; toggling tracing does not reset it.
     */
    private static long lastSummary;
    /**
     * Only setEnabled resets this, so the same skip reason is logged again only after a different
     * one has come in between.
     */
    private static String lastSkip = "";
    /**
     * Keys already used by once(); cleared on every toggle so one-shot messages appear again in
     * each session.
     */
    private static final Set<String> ONCE = new HashSet<>();
    private static final List<String> PENDING_DROPS = new ArrayList<>();

    private RVP_SkyScatterTrace() {}

    public static boolean enabled() {
        return enabled;
    }

    /** Turns tracing on or off, opening or closing the log file. */
    public static void setEnabled(boolean value) {
        // Setting the current state again does nothing, so a repeated enable neither opens a
        // second log nor writes a second header.
        if (value == enabled) {
            return;
        }
        enabled = value;
        // Dedup and drop state is cleared on both transitions so one session's leftovers never
        // leak into the next.
        lastSkip = "";
        ONCE.clear();
        PENDING_DROPS.clear();
        if (!value) {
            if (log != null) {
                // The end marker is written before closing, so each session in the file runs from
                // the start header to this line.
                log.write("========== 会话结束 ==========");
                log.close();
                log = null;
            }
            return;
        }
        // The path is resolved again on every enable, so a changed game directory takes effect at
        // the next session.
        log = new RVP_SkyScatterLogFile(resolvePath(), MAX_BYTES);
        log.open(header());
    }

    public static String status() {
        // Reports on only while a log exists; if the log reports failure, the text points at disk
        // space or directory permissions instead of the UTF-8 note.
        return enabled && log != null
                ? "开启，写入 " + path() + (log.failed() ? "（写入失败：请检查磁盘空间或目录权限）" : "（UTF-8）")
                : "关闭";
    }

    public static String path() {
        return enabled && log != null ? log.path().toAbsolutePath().toString() : "";
    }

    public static void eventReceived(ResourceLocation type, boolean flash, Vec3 position, float radius, long ageTicks) {
        if (!enabled) {
            return;
        }
        write("事件到达 类型=" + type + " flash=" + flash + " 位置=" + position(position)
                + " 半径=" + decimals(radius) + " 客户端年龄=" + ageTicks + "刻"
                + " 距相机=" + decimals(Math.sqrt(position.m_82557_(camera()))) + "格");
    }

    public static void lightRegistered(Vec3 position, long handle, int tracked, float skyTarget, int ageTicks) {
        if (!enabled) {
            return;
        }
        // Handle 0 means the registration was refused, so the line adds a note naming expiry,
        // invalid parameters or disallowed flash.
        write("光源登记 handle=" + handle + (handle == 0L
                ? "（被拒绝：已过期、参数无效或未允许闪光）" : "")
                + " 跟踪条目=" + tracked + " 天空目标=" + decimals(skyTarget)
                + " 登记年龄=" + ageTicks + "刻 位置=" + position(position));
    }

    /** Logs a released light handle; handle 0 is ignored. */
    public static void lightClosed(long handle, String reason) {
        // Handle 0 is the refused-registration value logged by lightRegistered, so there is no
        // real light to report closing.
        if (!enabled || handle == 0L) {
            return;
        }
        write("光源取消 handle=" + handle + " 原因=" + reason
                + " 剩余跟踪条目=" + RVP_ScreenLightManager.INSTANCE.size());
    }

    public static void lightSkipped(Vec3 position, String reason) {
        if (!enabled) return;
        write("光源跳过（规则）位置=" + position(position) + " 原因=" + reason);
    }

    public static void dropped(RVP_ScreenLight light, String reason) {
        // The line is built now, so position and camera distance reflect the moment of the drop
        // rather than the time of the flush.
        if (!enabled || PENDING_DROPS.size() >= MAX_PENDING_DROPS) return;
        PENDING_DROPS.add("剔除 " + light.type() + " 位置=" + position(light.position())
                + " 距相机=" + decimals(Math.sqrt(light.position().m_82557_(camera()))) + "格"
                + " 原因=" + reason);
    }

    public static void frame(int tracked, List<RVP_ScreenLight> submitted, String mode) {
        if (!enabled) {
            return;
        }
        long now = System.nanoTime();
        // Example: with lastSummary at 1.0 s, a call at 1.3 s returns early; a call at 1.5 s logs
        // and moves lastSummary to 1.5 s. Drops stay buffered across calls that return early.
        if (now - lastSummary < SUMMARY_INTERVAL_NANOS) {
            return;
        }
        lastSummary = now;
        int skyLights = 0;
        for (RVP_ScreenLight light : submitted) {
            // The same 0.001 threshold filters the detail lines below, so this count equals the
            // number of submitted lines that follow.
            if (light.skyIntensity() > 0.001F) skyLights++;
        }
        write("本帧 跟踪=" + tracked + " 提交=" + submitted.size() + " 天空灯=" + skyLights + " 模式=" + mode);
        for (RVP_ScreenLight light : submitted) {
            if (light.skyIntensity() <= 0.001F) continue;
            // A light without emission data gets a no-core marker instead of the core radius and
            // brightness.
            write("  提交 " + light.type() + " 位置=" + position(light.position())
                    + " sky=" + decimals(light.skyIntensity())
                    + " spread=" + decimals(light.skySpread())
                    + " 照亮半径=" + decimals(light.radius())
                    + " 光晕半径=" + decimals(light.haloRadius())
                    + (light.emission() == null ? " 核心=无"
                    : " 核心半径=" + decimals(light.emission().coreRadius())
                    + " 核心亮度=" + decimals(light.emission().coreIntensity())));
        }
        // Buffered drops are written after the summary so they appear under the frame that reports
        // them.
        for (String drop : PENDING_DROPS) {
            write("  " + drop);
        }
        PENDING_DROPS.clear();
    }

    public static void skip(String reason) {
        if (!enabled) {
            return;
        }
        // Skipped frames also flush drops, so they are not held until the next summary.
        if (!PENDING_DROPS.isEmpty()) {
            for (String drop : PENDING_DROPS) {
                write("  " + drop);
            }
            PENDING_DROPS.clear();
        }
        // A null reason only flushes drops; consecutive equal reasons collapse, so skips "A", "A",
        // "B" log A once and then B.
        if (reason != null && !reason.equals(lastSkip)) {
            lastSkip = reason;
            write("本帧跳过：" + reason);
        }
    }

    public static void once(String key, String message) {
        // ONCE.add is false for a key already seen this session, so each message is written at
        // most once per enable.
        if (enabled && ONCE.add(key)) {
            write(message);
        }
    }

    private static void write(String message) {
        if (enabled && log != null) {
            log.write(message);
        }
    }

    private static String header() {
        // One line holding the start time, camera position, tracked count, quality settings and
        // the global and explosion tuning values.
        return "========== [RVP][Sky] 会话开始 " + LocalDateTime.now() + " ========== | 相机=" + position(camera())
                + " 跟踪条目=" + RVP_ScreenLightManager.INSTANCE.size()
                + " | 画质 screenLight=" + RVP_LightingConfig.screenEnabled()
                + " bloom=" + RVP_LightingConfig.bloomEnabled()
                + " intensity=" + decimals(RVP_LightingConfig.intensity())
                + " maxDistance=" + decimals(RVP_LightingConfig.maxDistance())
                + " skyDistance=" + decimals(RVP_LightRuntimeTuning.get(
                        RVP_LightRuntimeTuning.Group.global, RVP_LightRuntimeTuning.Parameter.skyDistance))
                + " maxLights=" + RVP_LightingConfig.maxLights()
                + " | 调参 skyPeakBrightness=" + decimals(RVP_LightRuntimeTuning.get(
                        RVP_LightRuntimeTuning.Group.explosion, RVP_LightRuntimeTuning.Parameter.skyPeakBrightness))
                + " skyHoldTicks=" + decimals(RVP_LightRuntimeTuning.get(
                        RVP_LightRuntimeTuning.Group.explosion, RVP_LightRuntimeTuning.Parameter.skyHoldTicks))
                + " skyFadeTicks=" + decimals(RVP_LightRuntimeTuning.get(
                        RVP_LightRuntimeTuning.Group.explosion, RVP_LightRuntimeTuning.Parameter.skyFadeTicks))
                + " skyContract=" + decimals(RVP_LightRuntimeTuning.get(
                        RVP_LightRuntimeTuning.Group.explosion, RVP_LightRuntimeTuning.Parameter.skyContract))
                + " haloShrink=" + decimals(RVP_LightRuntimeTuning.get(
                        RVP_LightRuntimeTuning.Group.explosion, RVP_LightRuntimeTuning.Parameter.haloShrink))
                + " peakHold=" + decimals(RVP_LightRuntimeTuning.get(
                        RVP_LightRuntimeTuning.Group.explosion, RVP_LightRuntimeTuning.Parameter.haloPeakHoldTicks))
                + " fadeOut=" + decimals(RVP_LightRuntimeTuning.get(
                        RVP_LightRuntimeTuning.Group.explosion, RVP_LightRuntimeTuning.Parameter.haloFadeOutTicks))
                + " worldHaloIntensity=" + decimals(RVP_LightRuntimeTuning.get(
                        RVP_LightRuntimeTuning.Group.explosion, RVP_LightRuntimeTuning.Parameter.worldHaloIntensity))
                + " brightness=" + decimals(RVP_LightRuntimeTuning.get(
                        RVP_LightRuntimeTuning.Group.explosion, RVP_LightRuntimeTuning.Parameter.brightness));
    }

    private static Path resolvePath() {
        Minecraft minecraft = Minecraft.m_91087_();
        // Falls back to the working directory when the game directory field is null; the file
        // always goes into a logs subfolder under it.
        File gameDir = minecraft.f_91069_ == null ? new File(".") : minecraft.f_91069_;
        return new File(new File(gameDir, "logs"), FILE_NAME).toPath();
    }

    private static Vec3 camera() {
        Minecraft minecraft = Minecraft.m_91087_();
        // When f_91063_ is null the constant Vec3.f_82478_ is used, so the header and distance
        // values still have a position.
        return minecraft.f_91063_ == null ? Vec3.f_82478_ : minecraft.f_91063_.m_109153_().m_90583_();
    }

    private static String position(Vec3 value) {
        return "(" + decimals(value.f_82479_) + ", " + decimals(value.f_82480_) + ", " + decimals(value.f_82481_) + ")";
    }

    private static String decimals(double value) {
        // Locale.ROOT keeps '.' as the decimal separator under any system locale; one decimal
        // place, so 12.345 becomes "12.3".
        return String.format(Locale.ROOT, "%.1f", value);
    }
}
