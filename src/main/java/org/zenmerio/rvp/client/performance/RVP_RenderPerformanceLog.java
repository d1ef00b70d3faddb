/*
 * Asynchronous sink that writes one JSON object per line. Callers enqueue records through offer(),
 * and a daemon worker thread drains the bounded queue, adds write-time fields, and appends to the
 * file. Before each write it rotates the file into a single ".1" backup when that write would push
 * it past the size limit. close() only sets a flag; the worker finishes the queued records, and
 * awaitClosed lets a caller wait for that.
 */
package org.zenmerio.rvp.client.performance;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public final class RVP_RenderPerformanceLog implements RVP_RenderPerformanceRecorder.Sink {
    /**
     * Offers beyond 64 queued records are rejected and counted as dropped rather than blocking the
     * render thread.
     */
    private static final int QUEUE_LIMIT = 64;
    private static final long DEFAULT_LIMIT = 32L * 1024 * 1024;
    private static final Gson JSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    /**
     * Static, so all instances serialize the size check, rotation and append against each other.
     */
    private static final Object FILE_LOCK = new Object();

    private final Path path;
    private final long limit;
    private final ArrayBlockingQueue<Map<String, Object>> queue = new ArrayBlockingQueue<>(QUEUE_LIMIT);
    private final AtomicLong dropped = new AtomicLong();
    private final Thread worker;
    private volatile String failure = "";
    private volatile boolean closing;
    private volatile boolean finished;

    public RVP_RenderPerformanceLog(Path path) {
        this(path, DEFAULT_LIMIT);
    }

    public RVP_RenderPerformanceLog(Path path, long limit) {
        this.path = path.toAbsolutePath();
        // Floor of 1024 bytes; any smaller value is raised to it.
        this.limit = Math.max(1024L, limit);
        this.worker = new Thread(this::run, "RVP-screen-performance-log");
        this.worker.setDaemon(true);
        this.worker.start();
    }

    public Path path() {
        return path;
    }

    @Override
    public boolean offer(Map<String, Object> record) {
        // The record is copied, so later changes by the caller do not affect it. Records arriving
        // after close or a file failure, or when the queue is full, are counted as dropped.
        if (closing || !failure.isEmpty() || !queue.offer(new LinkedHashMap<>(record))) {
            dropped.incrementAndGet();
            return false;
        }
        return true;
    }

    @Override
    public void close() {
        closing = true;
    }

    @Override
    public String status() {
        return "日志队列=" + queue.size() + "，丢弃=" + dropped.get()
                + (failure.isEmpty() ? "" : "，文件错误=" + failure);
    }

    public boolean awaitClosed(long millis) throws InterruptedException {
        worker.join(millis);
        return finished;
    }

    private void run() {
        try {
            // After close, the worker keeps draining until the queue is empty. The 100 ms poll
            // timeout lets it notice the closing flag when no records arrive.
            while (!closing || !queue.isEmpty()) {
                Map<String, Object> entry = queue.poll(100, TimeUnit.MILLISECONDS);
                if (entry == null) {
                    continue;
                }
                Map<String, Object> line = new LinkedHashMap<>(entry);
                line.put("written_at_utc", Instant.now().toString());
                line.put("writer_dropped_records", dropped.get());
                String serialized = JSON.toJson(line) + "\n";
                // Measured in UTF-8 bytes to match the file size check.
                long size = serialized.getBytes(StandardCharsets.UTF_8).length;
                synchronized (FILE_LOCK) {
                    Files.createDirectories(path.getParent());
                    long bytes = Files.exists(path) ? Files.size(path) : 0L;
                    // Rotate into a single ".1" backup once the size limit would be exceeded
                    if (bytes > 0 && bytes + size > limit) {
                        Files.move(path, path.resolveSibling(path.getFileName() + ".1"),
                                StandardCopyOption.REPLACE_EXISTING);
                    }
                    try (BufferedWriter writer = open()) {
                        writer.write(serialized);
                    }
                }
            }
        } catch (Exception failureToWrite) {
            failure = failureToWrite.toString();
            dropped.addAndGet(queue.size());
            queue.clear();
        } finally {
            finished = true;
        }
    }

    private BufferedWriter open() throws IOException {
        return Files.newBufferedWriter(path, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }
}
