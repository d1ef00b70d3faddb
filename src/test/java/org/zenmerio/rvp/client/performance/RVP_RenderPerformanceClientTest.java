/*
 * Covers the render performance tooling at two levels: the /rvprenderperf command as seen through
 * the host log, and the recorder and log writing a session to a file. The recorder takes its clock
 * and GPU timer as constructor arguments. This lets the second test drive time with an AtomicLong
 * and a GPU clock that never has results. The calls follow a fixed order: intervalSeconds, start,
 * beginFrame/endFrame pairs, mark, stop, finishPending, then awaitClosed before the file is read.
 */
package org.zenmerio.rvp.client.performance;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;

import standin.HostLog;
import standin.StandInHost;

class RVP_RenderPerformanceClientTest {
    /**
     * Clears the shared log before running, so the returned lines are only this command's output.
     */
    private static List<String> run(String command) {
        HostLog.clear();
        StandInHost.get().command(command);
        return HostLog.lines();
    }

    @Test
    void theCommandReportsTheLogFileAndKeepsTheIntervalWithinOneToThirtySeconds() {
        assertTrue(run("/rvprenderperf status").stream().anyMatch(line -> line.contains("rvp-screen-performance.log")), HostLog.lines()::toString);
        run("/rvprenderperf interval 5");
        assertTrue(RVP_RenderPerformance.intervalSeconds() == 5.0D);
        // 40 lies above the 1–30 second range, so the command answers with an error line, while
        // the 5 before it was accepted unchanged.
        assertTrue(run("/rvprenderperf interval 40").stream().anyMatch(line -> line.startsWith("[error]")), HostLog.lines()::toString);
        // A mark before any session has started is refused, and the reply is matched on the text
        // it contains.
        assertTrue(run("/rvprenderperf mark before start").stream().anyMatch(line -> line.contains("尚未开启")), HostLog.lines()::toString);
    }

    /** A GPU without timestamp queries: frames are timed on the CPU only. */
    private static final RVP_RenderPerformanceRecorder.GpuClock NO_TIMER = new RVP_RenderPerformanceRecorder.GpuClock() {
        // Zero timestamp bits, with no query ever available, is what makes the session report
        // gpu_timing as timestamp_unsupported.
        @Override public int timestampBits() { return 0; }
        @Override public int create() { return 0; }
        @Override public void stamp(int query) { }
        @Override public boolean available(int query) { return false; }
        @Override public long result(int query) { return 0L; }
        @Override public void delete(int query) { }
    };

    @Test
    void aSessionWritesItsHeaderWindowsMarksAndEndAsJsonLines() throws Exception {
        Path file = Files.createTempDirectory("rvp-perf").resolve("rvp-screen-performance.log");
        AtomicLong nanos = new AtomicLong();
        RVP_RenderPerformanceRecorder recorder = new RVP_RenderPerformanceRecorder(nanos::get, NO_TIMER);
        RVP_RenderPerformanceLog log = new RVP_RenderPerformanceLog(file);
        recorder.intervalSeconds(1.0D);
        recorder.start(log, Map.of("gpu", "test"));
        for (int frame = 0; frame < 30; frame++) {
            recorder.beginFrame(Map.of("world", "overworld"));
            // Each frame lasts 50 ms of clock time, so the 30 frames span 1.5 s and cross the
            // 1-second window at least once, which produces a window record.
            nanos.addAndGet(50_000_000L);
            recorder.endFrame();
        }
        recorder.mark("climb to ridge");
        recorder.stop();
        // finishPending(true) runs after stop. The file is read only after awaitClosed returns,
        // which waits up to 2_000.
        recorder.finishPending(true);
        log.awaitClosed(2_000);
        String written = Files.readString(file);
        for (String type : new String[] {"session_start", "window", "mark", "session_end"}) {
            // Each record type must appear as a JSON type field somewhere in the written lines.
            assertTrue(written.contains("\"type\":\"" + type + "\""), type + " in " + written);
        }
        assertTrue(written.contains("climb to ridge") && written.contains("\"gpu_timing\":\"timestamp_unsupported\""), written);
    }
}
