/*
 * Holds static panel geometry that drawing code records during a frame and
 * RVP_RightInfoStackOverlay reads to place its text. beginFrame resets every value to unset, with
 * NaN or zero width as the marker, so it must run before any capture in a frame; without it,
 * values from earlier frames remain in use. The has methods tell whether a value was captured
 * since the reset.
 */
package org.zenmerio.rvp.client.gui;

/**
 * 武器面板几何信息的逐帧快照，供状态文字定位使用。
 */
public final class RVP_WeaponPanelMetrics {
    private static float separatorY = Float.NaN;
    private static float panelLeft = Float.NaN;
    private static float panelWidth = 0f;
    private static float readoutTop = Float.NaN;
    private RVP_WeaponPanelMetrics() {}
    public static void beginFrame() {
        separatorY = Float.NaN;
        panelLeft = Float.NaN;
        panelWidth = 0f;
        readoutTop = Float.NaN;
    }
    /** 只记录本帧第一条分隔线。 */
    public static void captureSeparator(float y) {
        if (Float.isNaN(separatorY)) separatorY = y;
    }
    public static void captureExtent(float x,float width){
        // Keeps the widest extent seen this frame; an equal width does not replace the first one.
        if(width>panelWidth){panelLeft=x;panelWidth=width;}
    }
    public static void captureReadoutTop(float y){
        // Keeps the smallest y, which is the highest readout top on screen.
        if(Float.isNaN(readoutTop)||y<readoutTop)readoutTop=y;
    }
    public static boolean hasReadoutTop(){return !Float.isNaN(readoutTop);}
    public static float readoutTop(){return readoutTop;}
    public static boolean hasSeparator(){return !Float.isNaN(separatorY);}
    public static float separatorY(){return separatorY;}
    /**
     * Three units below the separator; NaN when no separator has been captured.
     */
    public static float listTop(){return separatorY+3.0f;}
    public static boolean hasExtent(){return !Float.isNaN(panelLeft)&&panelWidth>0f;}
    public static float panelLeft(){return panelLeft;}
    public static float panelWidth(){return panelWidth;}
}
