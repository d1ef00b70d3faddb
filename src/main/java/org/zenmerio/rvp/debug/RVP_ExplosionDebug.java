/*
 * Writes timestamped explosion diagnostics to a log file in the game directory, only while the
 * explosion debug flag is on. Each public reporting method checks enabled() first, builds one line
 * of text from its values, and passes it to append. append adds the time of day and writes to the
 * end of the file.
 */
package org.zenmerio.rvp.debug;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

/**
 * Diagnostic-only logs for wall occlusion, hitboard and proximity attenuation.
 * Written to logs/rvp_explosion_debug.log in the game directory while the explosion debug flag is enabled.
 */
public final class RVP_ExplosionDebug {

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Resolved once, when the class loads.
     */
    private static final Path LOG_PATH = FMLPaths.GAMEDIR.get().resolve("logs").resolve("rvp_explosion_debug.log");
    /**
     * Time of day only, with no date, to millisecond precision.
     */
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm:ss.SSS");

    private RVP_ExplosionDebug() {
    }

    public static boolean enabled() {
        return RVP_DebugFlags.EXPLOSION.isEnabled();
    }

    /**
     * The occluded count is the size of factors. For example, scanned=5 with two map entries
     * prints occluded=2 and then the map's own string form.
     */
    public static void wallOcclusion(Level level, Vec3 center, double radius, int scanned, Map<Integer, Float> factors) {
        if (!enabled()) {
            return;
        }
        append("wall center=" + format(center) + " r=" + String.format("%.1f", radius)
                + " scanned=" + scanned + " occluded=" + factors.size()
                + " factors=" + factors);
    }

    public static void blastHitIndicator(int vehicleId, float healthBefore, float healthAfter, float reported, boolean destroyed) {
        if (!enabled()) {
            return;
        }
        // Each health value is rounded to one decimal, so 12.345 prints as 12.3.
        append("hitboard vehicle=" + vehicleId
                + " before=" + String.format("%.1f", healthBefore)
                + " after=" + String.format("%.1f", healthAfter)
                + " reported=" + String.format("%.1f", reported)
                + " destroyed=" + destroyed);
    }

    public static void proximityAttenuation(int targetId, float before, float after, float factor) {
        if (!enabled()) {
            return;
        }
        // The damage values are rounded, but the factor is printed at full precision.
        append("proximity target=" + targetId + " damage " + String.format("%.1f", before)
                + " -> " + String.format("%.1f", after) + " factor=" + factor);
    }

    public static java.nio.file.Path logPath() {
        return LOG_PATH;
    }

    /**
     * Prints each of the three coordinates to two decimals.
     */
    private static String format(Vec3 v) {
        return "(" + String.format("%.2f", v.f_82479_) + ", " + String.format("%.2f", v.f_82480_)
                + ", " + String.format("%.2f", v.f_82481_) + ")";
    }

    /**
     * Synchronized on the class, so lines from concurrent callers are written one at a time. The
     * directories are recreated on every call, in case the logs folder is removed while the game
     * runs.
     */
    private static synchronized void append(String message) {
        try {
            Files.createDirectories(LOG_PATH.getParent());
            String line = "[" + LocalDateTime.now().format(TIME_FORMAT) + "] " + message + System.lineSeparator();
            Files.writeString(LOG_PATH, line, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            // The IOException is logged and not rethrown, so a failed write never reaches the
            // caller.
            LOGGER.error("[RVP][爆炸诊断] 无法写入 {}", LOG_PATH, e);
        }
    }
}
