/*
 * One-shot shot diagnostics: arm() sets a flag, and the next capture() call formats that shot's
 * rotation, direction, speed, spawn and muzzle positions into one line appended to the log file.
 * When a disguise with a visual muzzle is present, it also splits the disguise offset into parts
 * along and across the shot direction. The flag is cleared before any formatting, so each arming
 * yields at most one line.
 */
package org.zenmerio.rvp.debug;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Locale;

import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.loading.FMLPaths;

import org.zenmerio.rvp.sight.RVP_SightFireDisguise;

/**
 * 诊断：武装后下一次开火时，把弹道方向、炮口位置与炮口伪装偏移追加写入 logs/rvp_shotdump.log，写入一次后自动撤除。
 */
public final class RVP_ShotDumpDiag {
    private static final Path LOG_PATH =
            FMLPaths.GAMEDIR.get().resolve("logs").resolve("rvp_shotdump.log");
    /**
     * Volatile so an arm() from one thread is seen by the thread that fires.
     */
    private static volatile boolean armed;

    private RVP_ShotDumpDiag() {
    }

    public static void arm() {
        armed = true;
    }

    public static boolean isArmed() {
        return armed;
    }

    /** disguise 为 null 时记录为无伪装。 */
    public static void capture(
            final String weaponId,
            final String kind,
            final Vec3 actualSpawn,
            final Vec3 normalMuzzle,
            final Vec3 motion,
            final float xRot,
            final float yRot,
            final RVP_SightFireDisguise disguise
    ) {
        if (!armed) {
            return;
        }
        // Cleared before the write, so a failed write still uses up the arming.
        armed = false;
        // Near-zero motion falls back to a fixed vector instead of normalizing, which would divide
        // by almost nothing.
        final Vec3 dir = motion.m_82556_() < 1e-9D ? Vec3.f_82478_ : motion.m_82541_();
        final Vec3 visual = disguise == null ? null : disguise.visualMuzzle();
        // Offset points from the real spawn to the disguised visual muzzle.
        final Vec3 offset = visual == null ? null : visual.m_82546_(actualSpawn);
        final StringBuilder sb = new StringBuilder();
        sb.append("[shotDump] weapon=").append(weaponId)
                .append(" kind=").append(kind)
                .append(" rot=(").append(fmt(xRot)).append(", ").append(fmt(yRot)).append(")")
                .append(" dir=").append(vec(dir))
                .append(" speed=").append(fmt(motion.m_82553_()))
                .append(" actualSpawn=").append(vec(actualSpawn))
                .append(" normalMuzzle=").append(vec(normalMuzzle))
                .append(" 相机-炮口位移=").append(vec(normalMuzzle.m_82546_(actualSpawn)));
        if (disguise != null && offset != null) {
            final double len = offset.m_82553_();
            // Example: offset (0,3,4) with dir (0,0,1) gives len 5 and parallel 4. Then perp is 3
            // and the angle is acos(0.8), logged as 36.870.
            final double parallel = len < 1.0E-6D ? 0.0D : offset.m_82526_(dir);
            // The max with zero absorbs tiny negative values caused by rounding when the offset
            // lies almost on the shot line.
            final double perp = len < 1.0E-6D ? 0.0D : Math.sqrt(Math.max(0.0D, len * len - parallel * parallel));
            final double angle = len < 1.0E-6D ? 0.0D
                    : Math.toDegrees(Math.acos(Math.max(-1.0D, Math.min(1.0D, parallel / len))));
            sb.append(" disguise(visual=").append(vec(visual))
                    .append(" ticks=").append(disguise.disguiseTicks()).append("/").append(disguise.blendTicks()).append(")")
                    .append(" offset=").append(vec(offset))
                    .append(" |offset|=").append(fmt(len))
                    .append(" 沿弹道分量=").append(fmt(parallel))
                    .append(" 垂直弹道分量=").append(fmt(perp))
                    .append(" offset与弹道夹角=").append(fmt(angle)).append("°");
        } else {
            sb.append(" disguise=无");
        }
        try {
            // CREATE plus APPEND makes the file on first use and adds one line per capture. Any
            // exception, including a missing logs directory, is swallowed.
            Files.writeString(LOG_PATH, sb.append(System.lineSeparator()).toString(),
                    StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (Exception ignored) {
            // 写盘失败时静默忽略
        }
    }

    private static String vec(final Vec3 v) {
        return "(" + fmt(v.f_82479_) + ", " + fmt(v.f_82480_) + ", " + fmt(v.f_82481_) + ")";
    }

    private static String fmt(final double v) {
        // Locale.ROOT forces a dot as the decimal separator whatever the system locale is; 1.23456
        // becomes "1.235".
        return String.format(Locale.ROOT, "%.3f", v);
    }
}
