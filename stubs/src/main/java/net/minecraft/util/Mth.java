// Stand-in for Minecraft's Mth (host): the maths helpers the mod calls, computed for real.
package net.minecraft.util;

public final class Mth {

    private Mth() {
    }

    public static float m_14031_(float a) {
        // Exact here; Minecraft's Mth reads sine and cosine from a 65536-entry table, so its
        // values differ slightly.
        return (float) Math.sin(a);
    }

    public static float m_14089_(float a) {
        return (float) Math.cos(a);
    }

    public static int m_14107_(double v) {
        int i = (int) v;
        return v < i ? i - 1 : i;
    }

    public static int m_14143_(float v) {
        int i = (int) v;
        return v < i ? i - 1 : i;
    }

    public static int m_14167_(float v) {
        int i = (int) v;
        return v > i ? i + 1 : i;
    }

    public static int m_14045_(int v, int min, int max) {
        return v < min ? min : Math.min(v, max);
    }

    public static float m_14036_(float v, float min, float max) {
        return v < min ? min : Math.min(v, max);
    }

    public static double m_14008_(double v, double min, double max) {
        return v < min ? min : Math.min(v, max);
    }

    public static double m_14139_(double t, double a, double b) {
        return a + t * (b - a);
    }

    public static float m_14179_(float t, float a, float b) {
        return a + t * (b - a);
    }

    public static double m_14175_(double degrees) {
        double d = degrees % 360.0D;
        if (d >= 180.0D) {
            d -= 360.0D;
        }
        if (d < -180.0D) {
            d += 360.0D;
        }
        return d;
    }

    public static float m_14177_(float degrees) {
        float f = degrees % 360.0F;
        if (f >= 180.0F) {
            f -= 360.0F;
        }
        if (f < -180.0F) {
            f += 360.0F;
        }
        return f;
    }

    public static float m_14189_(float t, float a, float b) {
        return a + t * m_14177_(b - a);
    }

    public static float m_14091_(float a, float b) {
        return (a % b + b) % b;
    }

    /** Mojang names of clamp, lerp and rotLerp, as some files call them. */
    public static double clamp(double v, double min, double max) {
        return m_14008_(v, min, max);
    }

    public static float clamp(float v, float min, float max) {
        return m_14036_(v, min, max);
    }

    public static double lerp(double t, double a, double b) {
        return m_14139_(t, a, b);
    }

    public static float rotLerp(float t, float a, float b) {
        return m_14189_(t, a, b);
    }

}
