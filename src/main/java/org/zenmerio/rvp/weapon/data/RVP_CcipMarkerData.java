/*
 * Holds tunable sizes, limits and colours for a ring-and-line marker, read by Gson from snake_case
 * keys. Fields keep their initial values when a key is absent. The three colour getters turn hex
 * strings into packed ARGB ints through parseArgb, and fall back to a fixed colour when a string
 * is blank or malformed.
 */
package org.zenmerio.rvp.weapon.data;

import com.google.gson.annotations.SerializedName;

public class RVP_CcipMarkerData {
    /**
     * Instance built with every initial value, for callers that have no parsed data.
     */
    public static final RVP_CcipMarkerData DEFAULT = new RVP_CcipMarkerData();

    @SerializedName("radius_scale")
    private double radiusScale = 0.5f;

    @SerializedName("height_clamp")
    private double heightClamp = 2.5f;

    @SerializedName("surface_lift")
    private double surfaceLift = 0.08;

    @SerializedName("min_ring_screen_fraction")
    private double minRingScreenFraction = 0.02;

    @SerializedName("ring_width_per_block")
    private double ringWidthPerBlock = 0.008;

    @SerializedName("ring_min_width")
    private double ringMinWidth = 0.12;

    @SerializedName("ring_max_width")
    private double ringMaxWidth = 1.5f;

    @SerializedName("line_width_per_block")
    private double lineWidthPerBlock = 0.0035;

    @SerializedName("line_min_width")
    private double lineMinWidth = 0.04;

    @SerializedName("line_max_width")
    private double lineMaxWidth = 0.5f;

    @SerializedName("line_height_screen_fraction")
    private double lineHeightScreenFraction = 0.35;

    @SerializedName("line_min_height")
    private double lineMinHeight = 4.0f;

    @SerializedName("line_max_height")
    private double lineMaxHeight = 400.0f;

    /**
     * Colour strings may start with "#", "0x" or "0X", or have no prefix, and hold either six RGB
     * digits or eight ARGB digits.
     */
    @SerializedName("ring_color")
    private String ringColor = "0xC800FF00";

    @SerializedName("line_bottom_color")
    private String lineBottomColor = "0xC800FF00";

    @SerializedName("line_top_color")
    private String lineTopColor = "0x3000FF00";

    public double getRadiusScale() { return radiusScale; }
    public double getHeightClamp() { return heightClamp; }
    public double getSurfaceLift() { return surfaceLift; }
    public double getMinRingScreenFraction() { return minRingScreenFraction; }
    public double getRingWidthPerBlock() { return ringWidthPerBlock; }
    public double getRingMinWidth() { return ringMinWidth; }
    public double getRingMaxWidth() { return ringMaxWidth; }
    public double getLineWidthPerBlock() { return lineWidthPerBlock; }
    public double getLineMinWidth() { return lineMinWidth; }
    public double getLineMaxWidth() { return lineMaxWidth; }
    public double getLineHeightScreenFraction() { return lineHeightScreenFraction; }
    public double getLineMinHeight() { return lineMinHeight; }
    public double getLineMaxHeight() { return lineMaxHeight; }
    /**
     * Each fallback matches its field's initial string, so an unparsable value gives the same
     * colour as leaving the key out.
     */
    public int getRingColor() { return parseArgb(ringColor, 0xC800FF00); }
    public int getLineBottomColor() { return parseArgb(lineBottomColor, 0xC800FF00); }
    public int getLineTopColor() { return parseArgb(lineTopColor, 0x3000FF00); }

    /**
     * Strips one prefix, then parses the rest as base-16; the fallback covers null, blank and
     * invalid input.
     */
    private static int parseArgb(String raw, int fallback) {
        if (raw == null || raw.isBlank()) {
            return fallback;
        }
        String hex = raw.trim();
        if (hex.startsWith("#")) {
            hex = hex.substring(1);
        } else if (hex.startsWith("0x") || hex.startsWith("0X")) {
            hex = hex.substring(2);
        }

        try {
            // Parsing into a long lets eight-digit values with a high alpha, like C800FF00, parse
            // without overflow; the int cast then keeps the low 32 bits, giving a negative int.
            long value = Long.parseLong(hex, 16);
            // Six or fewer digits means RGB only, so make it fully opaque
            if (hex.length() <= 6) {
                // For example, "#00FF00" leaves "00FF00", and 0x00FF00 | 0xFF000000 gives
                // 0xFF00FF00. Seven or eight digits get no forced alpha, so alpha comes from the
                // leading digits.
                value |= 0xFF000000L;
            }
            return (int) value;
        } catch (NumberFormatException ignored) {
            // This also catches a bare prefix such as "#", because an empty hex string cannot be
            // parsed.
            return fallback;
        }
    }
}
