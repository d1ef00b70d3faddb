// Stand-in for blaze3d's Window (host): the game window's pixel size and automatic GUI scale.
package com.mojang.blaze3d.platform;

public final class Window {
    private int width;
    private int height;
    private double guiScale;
    private int guiScaledWidth;
    private int guiScaledHeight;

    public Window(int width, int height) {
        this.width = width;
        this.height = height;
        setGuiScale(autoGuiScale());
    }

    /** The largest scale (at most 4) that keeps the GUI at least 320x240. */
    private int autoGuiScale() {
        int scale = 1;
        // Minecraft's automatic scale has no cap of 4: a 3840x2160 window gets scale 9 there but 4
        // here.
        while (scale < 4 && width / (scale + 1) >= 320 && height / (scale + 1) >= 240) {
            scale++;
        }
        return scale;
    }

    private void setGuiScale(double scale) {
        guiScale = scale;
        int w = (int) (width / scale);
        guiScaledWidth = width / scale > w ? w + 1 : w;
        int h = (int) (height / scale);
        guiScaledHeight = height / scale > h ? h + 1 : h;
    }

    /** getWidth (framebuffer) */
    public int m_85441_() {
        return width;
    }

    /** getHeight (framebuffer) */
    public int m_85442_() {
        return height;
    }

    /** getScreenHeight */
    public int m_85444_() {
        return height;
    }

    /** getGuiScaledWidth */
    public int m_85445_() {
        return guiScaledWidth;
    }

    /** getGuiScaledHeight */
    public int m_85446_() {
        return guiScaledHeight;
    }

    /** getGuiScale */
    public double m_85449_() {
        return guiScale;
    }
}
