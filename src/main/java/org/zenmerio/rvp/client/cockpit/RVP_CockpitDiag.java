/*
 * Collects client-side diagnostics for cockpit screens and writes them as timestamped lines to a
 * log file under the game directory's logs folder. Screen drawing code feeds per-key counters
 * through noteDraw, noteFail, noteDump and noteBoneDraw. heartbeat reads those counters, compares
 * them with the previous heartbeat's baselines, and logs only transitions: freeze, recovery,
 * display break, leaving and returning to a vehicle. A separate black box keeps recent per-tick
 * rows of entity identities in memory and appends them to their own file when the identity triple
 * changes or on demand. All state is static and shared, and each heartbeat call moves the
 * baselines its deltas are measured from.
 */
package org.zenmerio.rvp.client.cockpit;

import com.mojang.blaze3d.systems.RenderSystem;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL30;
import org.zenmerio.rvp.entity.projectile.RVP_BaseBullet;
import org.zenmerio.rvp.mixin.accessor.BaseBulletAccessor;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.vehicle.LocalVehiclePlayer;
import org.zenmerio.vehicle.vehicle.part.PartUnit;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;
import org.zenmerio.vehicle.vehicle.passenger.WarningReceiver;
import org.zenmerio.vehicle.vehicle.pojo.WarnType;

/**
 * 座舱屏诊断日志：屏绘计数、显示侧计数、GL 与导弹快照以及黑匣子。
 *
 * <p>日志写到独立文件 {@code logs/rvp_cockpit_diag.log}，满 16MB 后分片续写。
 */
@Mod.EventBusSubscriber(value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE, modid = "ywzj_rvp")
public final class RVP_CockpitDiag {

    /**
     * Null on a non-client dist, in which case log returns without writing anything; the black box
     * file path is resolved next to this one.
     */
    public static final Path DIAG_FILE =
            FMLEnvironment.dist == Dist.CLIENT ? FMLPaths.GAMEDIR.get().resolve("logs").resolve("rvp_cockpit_diag.log")
                    : null;

    /**
     * Gates heartbeat and, together with watch, tickBlackbox; log itself does not check it, so
     * startTrace and setWatch still write lines while this is false.
     */
    private static volatile boolean enabled = false;

    /** 黑匣子待命：每 tick 记录 本体/原版/屏源 三元组，状态变化自动落盘，也供 /rvpbb dump 手动落盘。*/
    private static volatile boolean watch = false;

    /** 逐帧 trace 剩余帧数。 */
    private static volatile int traceTicksLeft = 0;

    /**
     * Only static members are used, so no instance is ever needed.
     */
    private RVP_CockpitDiag() {
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean v) {
        enabled = v;
        // Only switching on writes a banner; switching off writes nothing and leaves counters and
        // buffers as they are.
        if (v) log("========== 诊断开启（v2 分层计数）==========");
    }

    // ===== 黑匣子（常驻待命捕获器）=====

    public static boolean isWatch() {
        return watch;
    }

    public static void setWatch(boolean v) {
        watch = v;
        if (v) {
            // The start banner goes straight to the black box file rather than the diagnostic log.
            writeBlackboxLine("========== " + LocalDateTime.now()
                    + " 黑匣子待命开始（每 tick 记 本体/原版/屏源 三元组；状态变化自动落盘，也可 /rvpbb dump 手动落盘）"
                    + " ==========");
            return;
        }
        // 关闭待命：诊断未开启时清空内存缓冲，诊断开启时保留。
        if (!enabled) {
            // Clearing only when diagnostics are off keeps the buffer for tickBlackbox, which
            // keeps running while enabled; resetting the key to "-" makes the next recorded state
            // count as a first record, so it is not dumped.
            BLACKBOX.clear();
            blackboxKey = "-";
        }
    }

    // ===== 逐帧 trace =====

    public static boolean isTracing() {
        return traceTicksLeft > 0;
    }

    public static void startTrace(int ticks) {
        // Negative input is clamped, so startTrace(-5) leaves tracing off at once while still
        // logging a banner with ticks=0.
        traceTicksLeft = Math.max(0, ticks);
        log("========== 逐帧 trace 开始 ticks=" + traceTicksLeft + " ==========");
    }

    /** 倒数一帧，归零后停止。 */
    public static void tickTrace() {
        // Decremented only here, so the trace length is counted in calls of tickTrace, and it
        // never goes below zero.
        if (traceTicksLeft > 0) traceTicksLeft--;
    }

    /**
     * Public mutable counters; the note methods write them under the class lock, and heartbeat
     * reads them and updates lastContentSig.
     */
    public static final class ScreenStat {
        /** 本屏幕成功绘制的累计次数 */
        public long draws;
        /** 绘制异常次数 */
        public long fails;
        /** 上次成功绘制的 gameTime（{@link Long#MIN_VALUE}=从未） */
        public long lastDrawTick = Long.MIN_VALUE;
        /** 上次采样绘制的内容指纹 */
        public String contentSig = "-";
        /** 上一次心跳记录的内容指纹 */
        public String lastContentSig = "-";
        /** RT 像素 MD5（前 4 字节 hex） */
        public String md5 = "-";
        /** md5 连续重复次数 */
        public long md5Same;
        /** 最近一条异常 */
        public String lastError = "-";
    }

    /**
     * Insertion order makes heartbeat list screens in the order their keys were first seen.
     */
    private static final Map<String, ScreenStat> STATS = new LinkedHashMap<>();

    public static synchronized ScreenStat stat(String key) {
        // Any lookup creates a zeroed entry, so merely querying a key makes it appear in every
        // later heartbeat line.
        return STATS.computeIfAbsent(key, k -> new ScreenStat());
    }

    public static synchronized Map<String, ScreenStat> allStats() {
        // Copies the map so heartbeat can iterate while draw code adds keys; the ScreenStat
        // objects inside are the same shared instances.
        return new LinkedHashMap<>(STATS);
    }

    // ---- 屏绘：成功绘制 / 异常 打点 ----

    public static synchronized void noteDraw(String key, long gt, String content) {
        ScreenStat s = stat(key);
        s.draws++;
        // heartbeat reports gameTime minus this value as the lag and treats a gap above 40 as
        // stalled.
        s.lastDrawTick = gt;
        s.contentSig = content;
    }

    public static void noteFail(String key, Throwable t) {
        // Counters are updated under the lock, but the stack trace is built and written outside
        // it.
        synchronized (RVP_CockpitDiag.class) {
            ScreenStat s = stat(key);
            s.fails++;
            // A null exception message shows up as the text null.
            s.lastError = t.getClass().getSimpleName() + ": " + t.getMessage();
        }
        // 异常堆栈单独落盘（限频）
        logThrottled("fail_stack_" + key, 30000L, () -> {
            StringWriter sw = new StringWriter();
            t.printStackTrace(new PrintWriter(sw));
            return "屏绘异常堆栈[" + key + "] " + sw;
        });
    }

    /** 记录屏幕像素 MD5；与上次相同则累计停滞次数，不同则重置。 */
    public static synchronized void noteDump(String key, String md5) {
        ScreenStat s = stat(key);
        // For dumps "a","a","a" the count goes 0,1,2, because the first "a" differs from the
        // initial "-" and resets it; heartbeat treats 2 or more as stuck.
        if (md5.equals(s.md5)) {
            s.md5Same++;
        }
        else {
            s.md5 = md5;
            s.md5Same = 0;
        }
    }

    // ===== 显示侧计数 =====

    public static final class RenderStat {
        /** 骨直绘累计帧数 */
        public long frames;
        /** 顶点数累计 */
        public long verts;
        /** 上次心跳的 frames 快照（算本心跳段的增量）**/
        public long lastFrames;
    }

    /**
     * Keys are meant to match STATS keys, so heartbeat can look up the RT draw count for the same
     * screen when judging a display break.
     */
    private static final Map<String, RenderStat> RENDER_STATS = new LinkedHashMap<>();
    /**
     * Running total of MSL frame draws; the companion field holds the total at the previous
     * heartbeat.
     */
    private static long mslDiamondFrames;
    private static long mslDiamondLastFrames;

    /** 记一次骨直绘及其顶点数 */
    public static void noteBoneDraw(String key, int verts) {
        RenderStat s = RENDER_STATS.computeIfAbsent(key, k -> new RenderStat());
        s.frames++;
        s.verts += verts;
    }

    /** 记一次 MSL 框绘制 */
    public static void noteMslDiamond() {
        mslDiamondFrames++;
    }

    private static synchronized long mslDiamondPerSecond() {
        // Returns frames drawn since the previous call and moves the baseline, so calling it
        // anywhere else would shrink the next heartbeat's figure.
        long d = mslDiamondFrames - mslDiamondLastFrames;
        mslDiamondLastFrames = mslDiamondFrames;
        return d;
    }

    public static Map<String, RenderStat> renderStats() {
        return new LinkedHashMap<>(RENDER_STATS);
    }

    // ===== 周期心跳 =====

    /**
     * 周期心跳：记录各屏绘制计数与停滞情况、离开/回到载具、疑似冻结与恢复、
     * 在场导弹数变化、骨直绘增量，以及 GL 与相关性快照。
     */
    public static void heartbeat(long gameTime, AbstractVehicle localVehicle) {
        // While disabled nothing is read or reset, so the first heartbeat after enabling reports
        // deltas covering the whole disabled period.
        if (!enabled) return;
        StringBuilder rt = new StringBuilder("心跳 tick=").append(gameTime).append(" 载具=")
                .append(localVehicle == null ? "null" : String.valueOf(localVehicle.getVehicleId()));
        for (Map.Entry<String, ScreenStat> e : allStats().entrySet()) {
            ScreenStat s = e.getValue();
            rt.append(" | ").append(e.getKey())
                    .append(" draws=").append(s.draws)
                    .append(" 落后=").append(s.lastDrawTick == Long.MIN_VALUE ? "-" : gameTime - s.lastDrawTick)
                    .append(" fail=").append(s.fails)
                    .append(" md5=").append(s.md5).append(s.md5Same > 1 ? "(停滞×" + s.md5Same + ")" : "")
                    .append(" 内容[").append(s.contentSig).append("]");
        }
        log(rt.toString());

        // ---- 离开/回到载具 ----
        if (localVehicle == null) {
            // Edge detection: only the first off-vehicle heartbeat logs, and it records the tick
            // so the return can report the gap.
            if (!offVehicle) {
                offVehicle = true;
                offVehicleSinceTick = gameTime;
                log("◆离开载具 tick=" + gameTime + "（屏熄屏=设计行为，期间的绘制停滞不计为冻结）");
            }
            // Clearing the freeze and display-break flags means a screen that was flagged before
            // leaving gets no recovery line and can be flagged afresh later.
            FREEZE_FLAGGED.clear();
            RENDER_ZERO_FLAGGED.clear();
            // 不在载具：清除告警标记，只记 GL 与相关性快照
            log("GL " + glSnapshot());
            log("相关性 " + missileSnapshot(null) + " MSL框/秒=" + mslDiamondPerSecond());
            // Returning here skips the freeze checks and the RenderStat baselines, so the first
            // heartbeat back reports bone frames drawn during the absence in its delta.
            return;
        }
        if (offVehicle) {
            offVehicle = false;
            // For example, leaving at tick 1000 and returning at tick 1260 reports a 260-tick gap.
            log("◆回到载具（空窗 " + (gameTime - offVehicleSinceTick) + " tick）");
        }
        for (Map.Entry<String, ScreenStat> e : allStats().entrySet()) {
            ScreenStat s = e.getValue();
            // 内容指纹在变，但 RT 像素 MD5 已连续重复至少 2 次
            boolean contentChanging = !s.contentSig.equals(s.lastContentSig);
            // Stuck means the content fingerprint changed since the last heartbeat while the pixel
            // MD5 has repeated at least twice, i.e. the scene moves but the picture does not.
            boolean stuck = contentChanging && s.md5Same >= 2;
            // 距上次绘制超过 40 tick 视为停摆
            boolean zombie = s.lastDrawTick != Long.MIN_VALUE && gameTime - s.lastDrawTick > 40;
            boolean suspect = stuck || zombie;
            // TRUE while flagged, FALSE after recovery and absent if never flagged, so each freeze
            // and recovery is logged once per transition.
            boolean flagged = Boolean.TRUE.equals(FREEZE_FLAGGED.get(e.getKey()));
            // Updated after stuck has been computed, so the next heartbeat compares against this
            // heartbeat's content.
            s.lastContentSig = s.contentSig;
            if (suspect && !flagged) {
                FREEZE_FLAGGED.put(e.getKey(), Boolean.TRUE);
                log("★疑冻结[" + e.getKey() + "]"
                    + (stuck ? " RT画面停滞×" + s.md5Same + "（内容仍在变:" + s.contentSig + "）" : "")
                    + (zombie ? " 绘制落后" + (gameTime - s.lastDrawTick) + "tick" : "")
                    + " fail=" + s.fails + " 异常=" + s.lastError + " | " + glSnapshot() + " | "
                    + missileSnapshot(localVehicle));
            }
            else if (!suspect && flagged) {
                FREEZE_FLAGGED.put(e.getKey(), Boolean.FALSE);
                log("☆恢复[" + e.getKey() + "] RT 画面与绘制恢复正常");
            }
        }

        // ---- 显示侧：在场导弹数变化 + 骨直绘增量 ----
        int mslCount = countMissiles();
        // lastMissileCount starts at -1, so the first on-vehicle heartbeat always logs a change
        // from -1.
        if (mslCount != lastMissileCount) {
            log("◆在场RVP导弹 " + lastMissileCount + " → " + mslCount);
            lastMissileCount = mslCount;
        }
        StringBuilder rr = new StringBuilder("显示 骨直绘/秒");
        for (Map.Entry<String, RenderStat> e : RENDER_STATS.entrySet()) {
            RenderStat s = e.getValue();
            // Frames since the previous heartbeat, after which the baseline moves to the current
            // total.
            long d = s.frames - s.lastFrames;
            s.lastFrames = s.frames;
            rr.append(" ").append(e.getKey()).append("=").append(d).append("(verts=").append(s.verts).append(")");
            // RT 已有绘制但本段骨直绘为 0：告警一次，恢复后再提示
            ScreenStat ss = STATS.get(e.getKey());
            // A display break is flagged when a screen has drawn to its RT at least once yet had
            // no bone draws in this interval, and only if it is not already flagged.
            if (d == 0 && ss != null && ss.draws > 0 && !Boolean.TRUE.equals(RENDER_ZERO_FLAGGED.get(e.getKey()))) {
                RENDER_ZERO_FLAGGED.put(e.getKey(), Boolean.TRUE);
                log("★疑显示侧断[" + e.getKey() + "] 本秒骨直绘=0帧（RT draws=" + ss.draws + " 仍在增长）| " + glSnapshot());
            }
            else if (d > 0 && Boolean.TRUE.equals(RENDER_ZERO_FLAGGED.get(e.getKey()))) {
                RENDER_ZERO_FLAGGED.put(e.getKey(), Boolean.FALSE);
                log("☆恢复[" + e.getKey() + "] 骨直绘恢复 " + d + " 帧/秒");
            }
        }
        log(rr.toString());
        log("GL " + glSnapshot());
        // Called on this path as well as the off-vehicle path, so the MSL frame baseline advances
        // on every enabled heartbeat.
        log("相关性 " + missileSnapshot(localVehicle) + " MSL框/秒=" + mslDiamondPerSecond());
    }

    // ---- 显示侧断点诊断辅助 ----
    private static final Map<String, Boolean> FREEZE_FLAGGED = new LinkedHashMap<>();
    private static final Map<String, Boolean> RENDER_ZERO_FLAGGED = new LinkedHashMap<>();
    private static int lastMissileCount = -1;
    /** 上一段是否在载具外：用于"离开/回到"边沿检测 */
    private static boolean offVehicle = false;
    /** 进入空窗时的 gameTime；回到时算空窗长度 */
    private static long offVehicleSinceTick = Long.MIN_VALUE;

    // 统计场上存活的 RVP 导弹数
    private static int countMissiles() {
        // Returns 0 when mc.f_91073_ is null; otherwise counts RVP_BaseBullet entities from
        // m_104735_() for which m_6084_() holds.
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return 0;
        int c = 0;
        for (Entity e : mc.f_91073_.m_104735_()) {
            if (e instanceof RVP_BaseBullet b && b.m_6084_()) c++;
        }
        return c;
    }

    /**
     * GL 状态快照：
     * fbo=当前绑定的帧缓冲 · tex0=0 号纹理单元绑定的纹理 · shader 当前着色器 · blend 是否开 · depth/mask 是否开 · cull 态
     * · lineW=线宽 · glErr=当前 GL 错误标志
     */
    public static String glSnapshot() {
        try {
            int fbo = GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING);
            // The active unit is switched to 0 before reading the binding, so the query reports
            // unit 0, and unit 0 stays active afterwards.
            RenderSystem.activeTexture(GL13.GL_TEXTURE0);
            int tex0 = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
            Object shader = RenderSystem.getShader();
            String shaderName = shader == null ? "null" : shader.getClass().getSimpleName();
            boolean blend = GL11.glGetBoolean(GL11.GL_BLEND);
            boolean depth = GL11.glGetBoolean(GL11.GL_DEPTH_TEST);
            boolean depthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
            boolean cull = GL11.glGetBoolean(GL11.GL_CULL_FACE);
            float lineWidth = GL11.glGetFloat(GL11.GL_LINE_WIDTH);
            // Read last, and reading the GL error flag also resets it.
            int err = GL11.glGetError();
            return "fbo=" + fbo + " tex0=" + tex0 + " shader=" + shaderName
                    + " blend=" + blend + " depth=" + depth + "/" + depthMask + " cull=" + cull
                    + " lineW=" + lineWidth + " glErr=0x" + Integer.toHexString(err);
        }
        catch (Throwable ex) {
            // Any failure becomes text, so a failed snapshot never interrupts heartbeat or freeze
            // logging.
            return "快照失败 " + ex;
        }
    }

    /**
     * 导弹与告警快照：
     * 场上RVP导弹 N(指示器=M) · 本载具告警接收器中各告警类型的条数。
     */
    public static String missileSnapshot(AbstractVehicle local) {
        StringBuilder sb = new StringBuilder();
        Minecraft mc = Minecraft.m_91087_();
        int active = 0;
        int indicated = 0;
        if (mc.f_91073_ != null) {
            for (Entity e : mc.f_91073_.m_104735_()) {
                // Counts bullets with the same test as countMissiles, and additionally counts
                // those whose accessor reports the MSL indicator as shown.
                if (e instanceof RVP_BaseBullet b && b.m_6084_()) {
                    active++;
                    if (((BaseBulletAccessor) b).isShowMslIndicator()) indicated++;
                }
            }
        }
        sb.append("场上RVP导弹=").append(active).append("(指示器=").append(indicated).append(")");
        // A null vehicle and a vehicle without a receiver both produce the same "no receiver"
        // text.
        WarningReceiver r = local == null ? null : local.warningReceiver;
        if (r == null) {
            sb.append(" 告警=无接收器");
        }
        else {
            int me = 0;
            int lock = 0;
            int search = 0;
            int other = 0;
            for (WarningReceiver.WarnTarget w : r.targets.values()) {
                // Warning types other than missile launch, radar lock and radar search are all
                // counted together as other.
                if (w.warnType() == WarnType.MISSILE_LAUNCH) me++;
                else if (w.warnType() == WarnType.RADAR_LOCK) lock++;
                else if (w.warnType() == WarnType.RADAR_SEARCH) search++;
                else other++;
            }
            sb.append(" 告警 MSL=").append(me).append(" LOCK=").append(lock)
                    .append(" SEARCH=").append(search)
                    .append(" 其它=").append(other);
        }
        return sb.toString();
    }

    public static synchronized void log(String msg) {
        if (DIAG_FILE == null) return;
        try {
            // The shard is chosen before every write, so rollover happens on the first line after
            // a file reaches the limit.
            Path dest = currentFile();
            if (!Files.exists(dest.getParent())) {
                Files.createDirectories(dest.getParent());
            }
            // The timestamp has month and day but no year.
            String line = LocalDateTime.now().format(java.time.format.DateTimeFormatter.ofPattern("MM-dd HH:mm:ss.SSS"))
                    + " " + msg;
            // The file is opened in append mode and closed for each line, so each line reaches the
            // file before log returns.
            try (BufferedWriter bw = Files.newBufferedWriter(dest, StandardCharsets.UTF_8, StandardOpenOption.CREATE,
                    StandardOpenOption.APPEND)) {
                bw.write(line);
                bw.newLine();
            }
        }
        catch (IOException ignored) {
        }
    }

    public static void logThrottled(String key, long intervalMs, Supplier<String> lazyMsg) {
        long now = System.currentTimeMillis();
        // The supplier runs only when a line is actually written; the first call for a key always
        // writes.
        Long last = THROTTLE.putIfAbsent(key, now);
        if (last == null || now - last >= intervalMs) {
            THROTTLE.put(key, now);
            log(lazyMsg.get());
        }
    }

    /**
     * One entry per key, never removed, read and updated without the class lock.
     */
    private static final Map<String, Long> THROTTLE = new LinkedHashMap<>();

    private static final int BLACKBOX_TICKS = 600; // 30s @20tps
    /**
     * 16 MiB per shard.
     */
    private static final long SHARD_BYTES = 16L * 1024 * 1024;

    /** 诊断日志分片（16MB/份，满即滚到下一个分片文件）。*/
    private static Path currentFile() {
        try {
            // Size is checked before writing, so a file can end slightly above the limit by the
            // last line written into it.
            if (!Files.exists(DIAG_FILE) || Files.size(DIAG_FILE) < SHARD_BYTES) {
                return DIAG_FILE;
            }
            // Scans from shard 1 on every call: with the main file and shard 1 both at 16 MiB and
            // shard 2 absent, shard 2 is chosen.
            for (int i = 1;; i++) {
                Path shard = DIAG_FILE.resolveSibling("rvp_cockpit_diag_" + i + ".log");
                if (!Files.exists(shard) || Files.size(shard) < SHARD_BYTES) {
                    return shard;
                }
            }
        }
        catch (IOException e) {
            // If a size check fails, writing falls back to the main file.
            return DIAG_FILE;
        }
    }

    /** 文件 MD5 前 4 字节的 hex；失败返回 "err"。 */
    public static String md5Of(Path p) {
        try {
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
            // The whole file is read into memory before hashing.
            byte[] b = java.nio.file.Files.readAllBytes(p);
            byte[] m = md.digest(b);
            StringBuilder sb = new StringBuilder();
            // Keeps the first 4 digest bytes, giving 8 lowercase hex characters; any exception
            // yields "err" instead.
            for (int i = 0; i < 4 && i < m.length; i++) {
                sb.append(String.format("%02x", m[i]));
            }
            return sb.toString();
        }
        catch (Exception e) {
            return "err";
        }
    }

    // ===================== 黑匣子：常驻待命捕获器 =====================
    //
    // 每 tick 记一行 本体 / 原版 / 屏源 三元组，保留最近 BLACKBOX_TICKS 行；
    // 三元组变化时（有冷却）自动落盘，也可手动落盘，文件为 logs/rvp_cockpit_blackbox.log。

    /** 环形缓冲：满即丢最旧。*/
    private static final ArrayDeque<String> BLACKBOX = new ArrayDeque<>();
    /** 黑匣子落盘文件（与 rvp_cockpit_diag.log 并列，追加写入）。*/
    private static final Path BLACKBOX_FILE = DIAG_FILE.resolveSibling("rvp_cockpit_blackbox.log");
    /** 上 tick 三元组签名（"-"=尚无记录，首次变化不落盘）。*/
    private static String blackboxKey = "-";
    /** 落盘冷却截止时间戳(ms)。*/
    private static long blackboxCooldownUntil = 0;
    /** 诊断或黑匣子待命开启时，记录一行并在三元组变化时落盘。*/
    public static void tickBlackbox(Entity local, Entity srcEntity) {
        // Runs when either diagnostics or watch is on; with no mc.f_91073_ nothing is recorded and
        // the key stays unchanged.
        if (!enabled && !watch) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        String selfId = describeEntity(local);
        // Uses the entity returned by mc.f_91074_.m_20202_(), written as its m_19879_() number and
        // class name, or "null" when either is missing.
        String ridId = mc.f_91074_ != null && mc.f_91074_.m_20202_() != null
                ? "#" + mc.f_91074_.m_20202_().m_19879_() + " " + mc.f_91074_.m_20202_().getClass().getSimpleName()
                : "null";
        String srcId = describeEntity(srcEntity);
        StringBuilder row = new StringBuilder(112);
        row.append(mc.f_91073_.m_46467_()).append(" 本体=").append(selfId)
                .append(" 原版=").append(ridId)
                .append(" 屏源=").append(srcId);
        // 屏源与玩家的距离及是否已移除
        if (srcEntity != null && mc.f_91074_ != null) {
            // Takes the square root of srcEntity.m_20191_().m_272282_() against the player's
            // m_20182_(), and marks the source when m_213877_() holds.
            double dist = Math.sqrt(srcEntity.m_20191_().m_272282_(mc.f_91074_.m_20182_()));
            row.append(String.format(Locale.ROOT, " 距=%.1fm%s", dist,
                    srcEntity.m_213877_() ? "/已移除" : ""));
        }
        // 玩家坐标
        if (mc.f_91074_ != null) {
            // Locale.ROOT keeps the number format independent of the user's locale.
            row.append(String.format(Locale.ROOT, " 玩家=%.0f,%.0f,%.0f",
                    mc.f_91074_.m_20185_(), mc.f_91074_.m_20186_(), mc.f_91074_.m_20189_()));
        }
        BLACKBOX.addLast(row.toString());
        while (BLACKBOX.size() > BLACKBOX_TICKS) BLACKBOX.removeFirst();
        // The row includes tick, distance and coordinates, but only the three identities form the
        // change key, so movement alone never triggers a dump.
        String key = selfId + "|" + ridId + "|" + srcId;
        if (!key.equals(blackboxKey)) {
            String prev = blackboxKey;
            blackboxKey = key;
            long nowMs = System.currentTimeMillis();
            // 首次记录不落盘；冷却内的变化只更新 key
            if (!"-".equals(prev) && nowMs >= blackboxCooldownUntil) {
                blackboxCooldownUntil = nowMs + 3000;
                dumpBlackbox("状态变化  " + prev + "  →  " + key + describeSignals(mc, srcEntity));
            }
        }
    }

    /** 当前黑匣子缓冲行数。*/
    public static int blackboxSize() {
        return BLACKBOX.size();
    }

    /** 手动落盘当前缓冲，不论状态是否变化。*/
    public static void dumpBlackboxNow(String reason) {
        dumpBlackbox(reason);
    }

    /** 状态变化时附带的关联线索：席位、雷达源、告警接收器、本体缓存与附近载具数。*/
    private static String describeSignals(Minecraft mc, Entity srcEntity) {
        LocalVehiclePlayer lvp = LocalVehiclePlayer.instance;
        // The seat index comes from the shared local player instance, with a fallback text when it
        // or its seat is null.
        String seat = (lvp != null && lvp.seat != null) ? "#" + lvp.seat.seatIndex : "无";
        // 雷达源：本机操作的武器单元或载具任一武器单元挂有主雷达
        boolean hasRadar = false;
        boolean hasRcv = false;
        if (srcEntity instanceof AbstractVehicle sv) {
            hasRcv = sv.warningReceiver != null;
            // Checks the weapon unit the local player operates first, and scans the vehicle's
            // other parts only if that unit has no main radar.
            if (mc.f_91074_ != null && sv.getOwnOperatorUnit(mc.f_91074_) instanceof WeaponUnit myWu) {
                hasRadar = myWu.getMainRadarUnit() != null;
            }
            if (!hasRadar) {
                l: for (PartUnit<?> pu : sv.getPartUnits()) {
                    if (pu instanceof WeaponUnit u && u.getMainRadarUnit() != null) {
                        hasRadar = true;
                        // The labelled break stops the scan at the first weapon unit with a main
                        // radar.
                        break l;
                    }
                }
            }
        }
        int near = 0;
        if (mc.f_91073_ != null && mc.f_91074_ != null) {
            for (Entity e : mc.f_91073_.m_104735_()) {
                if (e instanceof AbstractVehicle v
                        && v.m_20191_().m_272282_(mc.f_91074_.m_20182_()) <= 100) {
                    near++;
                }
            }
        }
        return " | 席位=" + seat
                + " 雷达源=" + hasRadar + " 接收器=" + hasRcv
                + " 本体缓存=" + (lvp != null ? lvp.serverEntities.size() + "/" + lvp.missiles.size() : "-")
                + " 10格内载具=" + near;
    }

    private static String describeEntity(Entity e) {
        if (e == null) return "null";
        // Non-vehicle entities get "?" for their vehicle id.
        String vid = e instanceof AbstractVehicle av ? String.valueOf(av.getVehicleId()) : "?";
        return "#" + e.m_19879_() + " " + vid;
    }

    private static void dumpBlackbox(String reason) {
        StringBuilder sb = new StringBuilder(65536);
        sb.append("========== ").append(LocalDateTime.now())
                .append(" 黑匣子触发： ").append(reason)
                .append("（最近 ").append(BLACKBOX.size()).append(" tick） ==========\n");
        // All buffered rows are written, and the buffer is not cleared, so dumps close together
        // repeat the same rows.
        for (String row : BLACKBOX) sb.append(row).append('\n');
        if (writeBlackboxLine(sb.toString())) {
            // The pointer line in the diagnostic log is written only when the append succeeded.
            log("黑匣子已落盘：" + BLACKBOX_FILE + "（触发：" + reason + "）");
        }
    }

    /** 追加写入黑匣子文件；失败只记日志，不向外抛出。*/
    private static boolean writeBlackboxLine(String text) {
        try {
            if (BLACKBOX_FILE.getParent() != null) {
                Files.createDirectories(BLACKBOX_FILE.getParent());
            }
            // Adds a trailing newline when missing, so consecutive appends start on a fresh line.
            Files.writeString(BLACKBOX_FILE, text.endsWith("\n") ? text : text + "\n",
                    StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            return true;
        }
        catch (Throwable ex) {
            // Every Throwable is caught and logged to the diagnostic log, and false tells
            // dumpBlackbox to skip its success line.
            log("黑匣子写盘失败(" + BLACKBOX_FILE + "): " + ex);
            return false;
        }
    }
}
