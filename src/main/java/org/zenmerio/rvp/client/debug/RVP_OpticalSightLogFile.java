/*
 * Appends a line-per-record debug log to a file, one session per open and close pair. open creates
 * the parent directories, opens the file for appending, resets the clock and counter, and writes a
 * SESSION_BEGIN line. write adds numbered, timed records, and close writes SESSION_END and
 * releases the writer. An I/O error stores its text in failure and drops the writer, so later
 * calls do nothing until open runs again.
 */
package org.zenmerio.rvp.client.debug;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;

final class RVP_OpticalSightLogFile {
   private final Path path;
   private BufferedWriter writer;
   /**
    * Holds the toString of the latest error; open clears it before trying again.
    */
   private String failure;
   private long startedNanos;
   /**
    * Starts at zero on each open, so the SESSION_BEGIN record is seq=1.
    */
   private long sequence;

   RVP_OpticalSightLogFile(Path p) {
      this.path = p;
   }

   boolean isOpen() {
      return this.writer != null;
   }

   String failure() {
      return this.failure;
   }

   void open(String metadata) {
      if (this.writer == null) {
         this.failure = null;

         try {
            Files.createDirectories(this.path.toAbsolutePath().getParent());
            this.writer = Files.newBufferedWriter(this.path, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            this.startedNanos = System.nanoTime();
            this.sequence = 0L;
            this.write("SESSION_BEGIN", "utc=" + Instant.now() + " schema=1 " + metadata);
            // Flushed at once so the begin record reaches the file even if later records are never
            // flushed.
            this.flush();
         } catch (IOException ioError) {
            this.fail(ioError);
         } catch (SecurityException e) {
            this.fail(e);
         }
      }
   }

   void write(String stage, String details) {
      if (this.writer != null) {
         try {
            ++this.sequence;
            long elapsed = System.nanoTime() - this.startedNanos;
            // Line breaks in details become spaces, so each record stays on a single line;
            // metadata passed to open goes through here too.
            this.writer
               .write(
                  "seq="
                     + this.sequence
                     + " elapsed_ns="
                     + elapsed
                     + " stage="
                     + stage
                     + " "
                     + details.replace('\r', ' ').replace('\n', ' ')
               );
            this.writer.newLine();
         } catch (IOException error) {
            this.fail(error);
         }
      }
   }

   void flush() {
      if (this.writer != null) {
         try {
            this.writer.flush();
         } catch (IOException error) {
            this.fail(error);
         }
      }
   }

   void close(String reason) {
      if (this.writer != null) {
         this.write("SESSION_END", "utc=" + Instant.now() + " reason=" + reason);
         // Checked again because the SESSION_END write may have failed and already closed and
         // cleared the writer.
         if (this.writer != null) {
            try {
               this.writer.close();
            } catch (IOException error) {
               // Stored directly rather than through fail, because finally clears the writer
               // either way.
               this.failure = error.toString();
            } finally {
               this.writer = null;
            }
         }
      }
   }

   private void fail(Exception error) {
      this.failure = error.toString();
      if (this.writer != null) {
         try {
            this.writer.close();
         } catch (IOException ignored) {
            // The original failure is already recorded; a close error adds nothing.
         }

         this.writer = null;
      }
   }
}
