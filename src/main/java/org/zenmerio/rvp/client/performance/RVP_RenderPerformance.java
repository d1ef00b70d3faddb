/*
 * Static front end for the screen-effect performance recorder. Render code opens timing scopes and
 * adds metrics through it, and frame hooks call beginFrame and endFrame around each frame. start()
 * lazily creates one recorder with a nanoTime CPU clock and an OpenGL timestamp-query clock, then
 * attaches a fresh log file and GPU/Java metadata. Every entry point checks for a null recorder
 * first, so calls made before the first start() do nothing. The interval setting is kept here and
 * pushed to the recorder, so it survives across sessions.
 */
package org.zenmerio.rvp.client.performance;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;

import java.lang.management.ManagementFactory;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.OptionalDouble;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.PostChain;
import net.minecraftforge.fml.loading.FMLPaths;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL33;
import org.lwjgl.opengl.GLCapabilities;
import org.zenmerio.rvp.client.light.RVP_LightingCompatibility;
import org.zenmerio.vehicle.client.render.util.PostPassesGetter;

public final class RVP_RenderPerformance {
    /**
     * Created on the first start() and reused by later sessions.
     */
    private static RVP_RenderPerformanceRecorder recorder;
    /**
     * Volatile because flushOnExit reads it from the shutdown-hook thread.
     */
    private static volatile RVP_RenderPerformanceLog lastLog;
    /**
     * Null means the 2.0 second default is in effect.
     */
    private static Double intervalOverride;
    /**
     * Together with processContext, caches JVM heap and GC figures so the MXBeans are queried at
     * most about once per second.
     */
    private static long contextSampleNanos;
    private static Map<String, Object> processContext = Map.of();

    private RVP_RenderPerformance() {
    }

    /**
     * Passes true to recorder.begin, while cpu() passes false; both return the shared NOOP scope
     * when no recorder exists.
     */
    public static RVP_RenderPerformanceRecorder.Scope scope(RVP_RenderStage stage) {
        return recorder == null ? RVP_RenderPerformanceRecorder.NOOP : recorder.begin(stage, true);
    }

    public static RVP_RenderPerformanceRecorder.Scope cpu(RVP_RenderStage stage) {
        return recorder == null ? RVP_RenderPerformanceRecorder.NOOP : recorder.begin(stage, false);
    }

    /**
     * graphics.m_280262_() runs once before the scope opens and again as the scope's end action,
     * so the timed region is bounded by the same call on both sides, as the gui_timing metadata
     * notes.
     */
    public static RVP_RenderPerformanceRecorder.Scope gui(RVP_RenderStage stage, GuiGraphics graphics) {
        if (!enabled()) {
            return RVP_RenderPerformanceRecorder.NOOP;
        }
        graphics.m_280262_();
        return scope(stage).endAction(graphics::m_280262_);
    }

    public static boolean enabled() {
        return recorder != null && recorder.enabled();
    }

    public static boolean activeSession() {
        return recorder != null && (recorder.enabled() || recorder.draining());
    }

    public static void add(RVP_RenderMetric metric, long value) {
        if (recorder != null) {
            recorder.add(metric, value);
        }
    }

    /**
     * The ray-sample count is the pixel bound times the step count, done in long: 2,073,600 pixels
     * with 16 steps gives 33,177,600. A raySteps of zero or less adds no ray samples.
     */
    public static void draw(long pixelUpperBound, int raySteps) {
        if (!enabled()) {
            return;
        }
        add(RVP_RenderMetric.DRAW_CALLS, 1);
        add(RVP_RenderMetric.PIXELS, pixelUpperBound);
        if (raySteps > 0) {
            add(RVP_RenderMetric.RAY_SAMPLES, pixelUpperBound * (long) raySteps);
        }
    }

    /**
     * Converts GUI-space size to render-target pixels by the ratio of target size to the graphics'
     * reported size, rounding up; Math.max keeps the divisor at least 1. Example: width 100,
     * target 1920, graphics width 960 gives ceil(200.0) = 200.
     */
    public static void guiQuad(GuiGraphics graphics, int width, int height) {
        if (!enabled() || width <= 0 || height <= 0) {
            return;
        }
        RenderTarget target = Minecraft.m_91087_().m_91385_();
        long physicalWidth = (long) Math.ceil((double) width * target.f_83915_ / Math.max(1, graphics.m_280182_()));
        long physicalHeight = (long) Math.ceil((double) height * target.f_83916_ / Math.max(1, graphics.m_280206_()));
        add(RVP_RenderMetric.GUI_QUADS, 1);
        add(RVP_RenderMetric.PIXELS, physicalWidth * physicalHeight);
    }

    public static void copy(int width, int height, int bytesPerPixel) {
        if (!enabled()) {
            return;
        }
        add(RVP_RenderMetric.COPIES, 1);
        // Multiplying in long keeps large copies from overflowing int.
        add(RVP_RenderMetric.COPY_BYTES, (long) width * height * bytesPerPixel);
    }

    /**
     * The chain always runs, even when recording is off or the chain lacks PostPassesGetter; only
     * the pass counting depends on both. Each pass is counted as a full width×height draw. The
     * try-with-resources closes the scope even if the chain throws.
     */
    public static void post(RVP_RenderStage stage, PostChain chain, float partialTick, int width, int height) {
        try (var ignored = scope(stage)) {
            if (enabled() && chain instanceof PostPassesGetter getter) {
                int passes = getter.getPasses().size();
                add(RVP_RenderMetric.POST_PASSES, passes);
                add(RVP_RenderMetric.PIXELS, (long) width * height * passes);
            }
            chain.m_110023_(partialTick);
        }
    }

    public static Path path() {
        return FMLPaths.GAMEDIR.get().resolve("logs/rvp-screen-performance.log").toAbsolutePath();
    }

    public static String start() {
        // Must run on the render thread because it reads GL strings for the metadata.
        RenderSystem.assertOnRenderThread();
        if (enabled()) {
            return "性能记录已经开启：" + path();
        }
        if (recorder == null) {
            recorder = new RVP_RenderPerformanceRecorder(System::nanoTime, new TimestampClock());
        }
        // Any pending results from a previous session are finished before a new log replaces
        // lastLog.
        if (recorder.draining()) {
            recorder.finishPending(true);
        }
        lastLog = new RVP_RenderPerformanceLog(path());
        recorder.intervalSeconds(intervalSeconds());
        Map<String, Object> metadata = new LinkedHashMap<>();
        metadata.put("gpu", GL11.glGetString(GL11.GL_RENDERER));
        metadata.put("vendor", GL11.glGetString(GL11.GL_VENDOR));
        metadata.put("opengl", GL11.glGetString(GL11.GL_VERSION));
        metadata.put("java", System.getProperty("java.version"));
        metadata.put("file", path().toString());
        metadata.put("interval_seconds", intervalSeconds());
        metadata.put("gui_timing", "recording flushes GUI boundaries; this can change batching cost");
        recorder.start(lastLog, metadata);
        return "已开启屏幕特效性能记录：" + path();
    }

    /**
     * Only stops taking new samples; frames keep calling beginFrame in draining mode until the
     * recorder finishes.
     */
    public static String stop() {
        if (recorder != null) {
            recorder.stop();
        }
        return "已停止新增性能采样；最后几帧显卡结果异步收尾。文件：" + path();
    }

    public static String status() {
        return (recorder == null ? "性能记录已关闭" : recorder.status()) + "；文件=" + path();
    }

    public static void mark(String message) {
        if (recorder != null) {
            recorder.mark(message);
        }
    }

    public static double intervalSeconds() {
        return intervalOverride == null ? 2.0 : intervalOverride;
    }

    public static OptionalDouble intervalOverride() {
        return intervalOverride == null ? OptionalDouble.empty() : OptionalDouble.of(intervalOverride);
    }

    /**
     * Same 1–30 second range as the command argument; a running recorder picks the new value up at
     * once.
     */
    public static void setInterval(double seconds) {
        if (!Double.isFinite(seconds)
                || seconds < 1.0
                || seconds > 30.0) {
            throw new IllegalArgumentException("统计间隔允许1～30秒。");
        }
        intervalOverride = seconds;
        if (recorder != null) {
            recorder.intervalSeconds(seconds);
        }
    }

    public static void resetInterval() {
        intervalOverride = null;
        if (recorder != null) {
            recorder.intervalSeconds(2.0);
        }
    }

    /**
     * While the session is only draining, the recorder still gets a frame boundary but with an
     * empty context.
     */
    public static void beginFrame() {
        if (!activeSession()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (!enabled()) {
            recorder.beginFrame(Map.of());
            return;
        }
        long now = System.nanoTime();
        // The isEmpty check forces a sample on the first frame, since contextSampleNanos starts at
        // zero.
        if (now - contextSampleNanos >= 1_000_000_000L || processContext.isEmpty()) {
            Runtime runtime = Runtime.getRuntime();
            long gcCount = 0;
            long gcMillis = 0;
            for (var collector : ManagementFactory.getGarbageCollectorMXBeans()) {
                // Math.max(0, …) discards the -1 a collector returns when the value is undefined.
                gcCount += Math.max(0, collector.getCollectionCount());
                gcMillis += Math.max(0, collector.getCollectionTime());
            }
            processContext = Map.of(
                    "java_heap_used_bytes", runtime.totalMemory() - runtime.freeMemory(),
                    "gc_count_total", gcCount,
                    "gc_time_ms_total", gcMillis);
            contextSampleNanos = now;
        }
        // Copied because processContext is an immutable Map.of and per-frame fields are added to
        // it.
        Map<String, Object> context = new LinkedHashMap<>(processContext);
        context.put("width", mc.m_91385_().f_83915_);
        context.put("height", mc.m_91385_().f_83916_);
        // Reported as "menu" when mc.f_91073_ is null.
        context.put("world", mc.f_91073_ == null ? "menu" : mc.f_91073_.m_46472_().m_135782_().toString());
        context.put("paused", mc.m_91104_());
        context.put("shaderpack", RVP_LightingCompatibility.shadersActive());
        recorder.beginFrame(context);
    }

    public static void endFrame() {
        if (recorder != null) {
            recorder.endFrame();
        }
    }

    /**
     * Called from the shutdown hook. It writes a final record, closes the log, and waits up to one
     * second for the writer thread before the JVM exits.
     */
    public static void flushOnExit() {
        RVP_RenderPerformanceLog log = lastLog;
        if (log == null) {
            return;
        }
        log.offer(Map.of("type", "process_exit", "note", "unresolved GPU samples cannot be read after GL context destruction"));
        log.close();
        try {
            log.awaitClosed(1_000);
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag that join cleared.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * GpuClock backed by OpenGL timestamp queries; timestampBits returns 0 when neither GL 3.3 nor
     * ARB_timer_query is available.
     */
    static final class TimestampClock implements RVP_RenderPerformanceRecorder.GpuClock {
        @Override
        public int timestampBits() {
            GLCapabilities caps = GL.getCapabilities();
            return caps.OpenGL33 || caps.GL_ARB_timer_query
                    ? GL15.glGetQueryi(GL33.GL_TIMESTAMP, GL15.GL_QUERY_COUNTER_BITS)
                    : 0;
        }

        @Override
        public int create() {
            return GL15.glGenQueries();
        }

        @Override
        public void stamp(int query) {
            GL33.glQueryCounter(query, GL33.GL_TIMESTAMP);
        }

        @Override
        public boolean available(int query) {
            // Checks availability without blocking, so result() is read only once the GPU has
            // produced the value.
            return GL15.glGetQueryObjecti(query, GL15.GL_QUERY_RESULT_AVAILABLE) != 0;
        }

        @Override
        public long result(int query) {
            return GL33.glGetQueryObjectui64(query, GL15.GL_QUERY_RESULT);
        }

        @Override
        public void delete(int query) {
            GL15.glDeleteQueries(query);
        }
    }
}
