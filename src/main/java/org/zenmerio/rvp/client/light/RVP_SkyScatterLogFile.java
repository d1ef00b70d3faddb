/*
 * Appends timestamped lines to a single UTF-8 text log. `open` creates the parent directories,
 * moves an existing file larger than rotateBytes to a sibling with an ".old" suffix (replacing any
 * earlier one), then opens in append mode and writes the header. Each line is flushed immediately.
 * Any I/O error sets the failed flag and closes the writer, which silences further writes until
 * `open` succeeds again.
 */
package org.zenmerio.rvp.client.light;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

final class RVP_SkyScatterLogFile {
    private static final DateTimeFormatter TIME =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    private final Path path;
    private final long rotateBytes;
    private BufferedWriter writer;
    private boolean failed;

    RVP_SkyScatterLogFile(Path path, long rotateBytes) {
        this.path = path;
        this.rotateBytes = rotateBytes;
    }

    Path path() {
        return path;
    }

    boolean failed() {
        return failed;
    }

    void open(String header) {
        try {
            // Made absolute so getParent returns a directory even for a bare file name.
            Path target = path.toAbsolutePath();
            Files.createDirectories(target.getParent());
            rotate(target);
            writer = Files.newBufferedWriter(target, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            failed = false;
            write(header);
        } catch (IOException | SecurityException ignored) {
            failed = true;
            close();
        }
    }

    void write(String line) {
        if (writer == null || failed) {
            return;
        }
        try {
            // Carriage returns and newlines become spaces so every message stays on one line, and
            // a null message is written as "null".
            writer.write("[" + LocalDateTime.now().format(TIME) + "] "
                    + (line == null ? "null" : line.replace('\r', ' ').replace('\n', ' ')));
            writer.newLine();
            writer.flush();
        } catch (IOException ignored) {
            failed = true;
            close();
        }
    }

    void close() {
        if (writer == null) {
            return;
        }
        try {
            writer.flush();
            writer.close();
        } catch (IOException ignored) {
        } finally {
            writer = null;
        }
    }

    private void rotate(Path target) throws IOException {
        // A rotateBytes of 0 or less disables rotation, as does a missing file or one at or below
        // the size limit.
        if (rotateBytes <= 0 || !Files.isRegularFile(target)
                || Files.size(target) <= rotateBytes) {
            return;
        }
        Files.move(target, target.resolveSibling(target.getFileName() + ".old"),
                StandardCopyOption.REPLACE_EXISTING);
    }
}
