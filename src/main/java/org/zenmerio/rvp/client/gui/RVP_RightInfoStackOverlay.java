/*
 * Draws up to three right-aligned status lines (heat, a programmed ahead or airburst distance, and
 * a laser rangefinder readout) with a heat bar under the heat line, stacked upward from a bottom
 * edge taken from RVP_WeaponPanelMetrics. The lines and their colours are collected first; drawing
 * starts only if at least one exists. reportAhead stores the latest ahead solution in static
 * fields, and render shows it only while it is under 100 ms old, so the caller must keep reporting
 * every frame. heatDisplayed is also static and carries the smoothed bar fill from one frame to
 * the next.
 */
package org.zenmerio.rvp.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.rvp.client.firecontrol.RVP_LaserRangefinderClient;
import org.zenmerio.rvp.client.util.RVP_LangHelper;
import org.zenmerio.rvp.weapon.ahead.RVP_AheadSolution;
import org.zenmerio.rvp.weapon.core.RVP_WeaponBase;
import org.zenmerio.rvp.weapon.data.RVP_FuseData;
import org.zenmerio.rvp.weapon.data.RVP_WeaponData;
import org.zenmerio.rvp.weapon.fuse.RVP_AirburstRangeStore;
import org.zenmerio.rvp.weapon.util.RVP_WeaponLeafResolver;
import org.zenmerio.vehicle.client.gui.VehicleHudLayout;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.util.RenderHelper;
import org.zenmerio.vehicle.vehicle.LocalVehiclePlayer;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;
import org.zenmerio.vehicle.vehicle.weapon.AbstractVehicleWeapon;

/** 战斗状态悬浮文字。每条独立排版，右对齐；不绘制任何底板。 */
public class RVP_RightInfoStackOverlay implements IGuiOverlay {

    /**
     * Gap between the layout's right edge and the right end of every text line and of the fallback
     * heat bar.
     */
    private static final float MARGIN_RIGHT = 18.0f;
    /**
     * Used only by the separator-based fallback in resolveBottom, to leave room for the readout
     * block below.
     */
    private static final float READOUT_HEIGHT = 42.0f;
    private static final float ROW_HEIGHT = 16.0f;
    private static final float TARGET_TEXT_SCALE = 1.4f;
    private static final float MIN_TEXT_SCALE = 0.9f;
    private static final float BAR_HEIGHT = 2.0f;
    /**
     * Works out to 1 unit between the top of the heat bar and the bottom of the first text line.
     */
    private static final float BAR_TEXT_GAP = 3.0f - BAR_HEIGHT;
    private static final float GAP_ABOVE_READOUT = 3.0f;
    private static final float FALLBACK_PANEL_WIDTH = 168.0f;
    private static final int WHITE = 0xFFF2F2F2;
    private static final int GRAY = 0xFFB8B8B8;
    private static final int ORANGE = 0xFFFFA33D;
    private static final int RED = 0xFFFF4A3D;
    private static final int BAR_TRACK = 0x33FFFFFF;
    /**
     * Smoothed heat-bar fill fraction in 0..1; it is reset to 0 whenever there is no vehicle or
     * weapon unit, so the bar grows from empty on the next entry.
     */
    private static float heatDisplayed;
    /**
     * Written only by reportAhead and read by render; together these four fields form the last
     * reported ahead state.
     */
    private static long aheadReportedAtMillis;
    private static boolean aheadApplicable;
    private static boolean aheadValid;
    private static int aheadDistanceMeters;

    private RVP_RightInfoStackOverlay() {}

    public static RVP_RightInfoStackOverlay create() {
        return new RVP_RightInfoStackOverlay();
    }

    /** 记录最近一次提前量解算结果，供 render 在短时间内显示。 */
    public static void reportAhead(@Nullable RVP_AheadSolution solution) {
        aheadReportedAtMillis = System.currentTimeMillis();
        aheadApplicable = solution != null;
        aheadValid = solution != null && solution.isValid();
        aheadDistanceMeters = solution != null ? solution.programmedDistanceMeters() : 0;
    }

    @Override
    public void render(ForgeGui gui, GuiGraphics guiGraphics, float partialTick, int screenWidth, int screenHeight) {
        // When no local vehicle player is riding, the heat state is cleared before returning.
        LocalVehiclePlayer lvp = LocalVehiclePlayer.instance;
        if (lvp == null || !lvp.onVehicle()) {
            heatDisplayed = 0f;
            return;
        }
        var vehicle = lvp.vehicle;
        var weaponUnit = lvp.getWeaponUnit();
        if (vehicle == null || weaponUnit == null) {
            heatDisplayed = 0f;
            return;
        }
        AbstractVehicleWeapon<?> leaf = RVP_WeaponLeafResolver.resolveLeaf(weaponUnit).orElse(null);
        // Returns without resetting heatDisplayed when the resolved leaf is not an RVP_WeaponBase.
        if (!(leaf instanceof RVP_WeaponBase weapon)) return;

        float heatRatio = weapon.getFireController().hasHeat() ? weapon.getFireController().heatRatio() : 0f;
        // Moves the shown fill 35% of the way toward the clamped ratio each frame; from 0 with a
        // ratio of 1 it reads 0.35, then 0.5775.
        heatDisplayed = Mth.m_14179_(0.35f, heatDisplayed, Mth.m_14036_(heatRatio, 0f, 1f));
        // Snaps the fill to zero once heat is gone and the fill is almost empty, so the easing
        // tail leaves no sliver.
        if (heatRatio <= 0.001f && heatDisplayed < 0.01f) heatDisplayed = 0f;

        // texts and colors are parallel lists: entry i of each describes the same line, bottom
        // line first.
        List<String> texts = new ArrayList<>(3);
        List<Integer> colors = new ArrayList<>(3);

        boolean showHeat = weapon.getFireController().hasHeat();
        if (showHeat) {
            // Percentage for the label, e.g. a ratio of 0.756 gives 76; negative ratios show as 0.
            int rounded = Math.max(0, Math.round(heatRatio * 100.0f));
            String key = RVP_LangHelper.isChineseUi()
                    ? weapon.getFireController().getHeatLabelCn()
                    : weapon.getFireController().getHeatLabel();
            // Falls back to a generic heat key when the weapon supplies no label for the current
            // UI language.
            if (key == null || key.isBlank()) key = "overlay.ywzj_rvp.heat";
            texts.add(Component.m_237110_(key, rounded).getString());
            colors.add(heatColor(heatRatio));
        }

        // 提前量结果需在 100ms 内被再次上报才视为有效
        boolean aheadFresh = System.currentTimeMillis() - aheadReportedAtMillis < 100L;
        // A fresh report with a null solution still hides the line, because aheadApplicable is
        // false.
        boolean showAhead = aheadApplicable && aheadFresh;
        if (showAhead) {
            texts.add(aheadValid
                    ? Component.m_237110_("overlay.ywzj_rvp.ahead.range", aheadDistanceMeters).getString()
                    : Component.m_237115_("overlay.ywzj_rvp.ahead.pending").getString());
            colors.add(aheadValid ? WHITE : GRAY);
        }

        RVP_FuseData fuse = ((RVP_WeaponData) weapon.getData()).getFuseData();
        // The airburst line appears only when no ahead line is shown, so the two never stack.
        if (!showAhead && fuse.isProgrammableAirburst()) {
            // A distance of 0 or less counts as not yet set and shows the pending text in gray.
            int distance = RVP_AirburstRangeStore.get(vehicle, weaponUnit, weapon.getIndex());
            texts.add(distance > 0
                    ? Component.m_237110_("overlay.ywzj_rvp.airburst.range", distance).getString()
                    : Component.m_237115_("overlay.ywzj_rvp.airburst.pending").getString());
            colors.add(distance > 0 ? WHITE : GRAY);
        }

        // The rangefinder's measured range and the elevation it applies, while its mode holds.
        if (RVP_LaserRangefinderClient.usesMode(weaponUnit)) {
            RVP_LaserRangefinderClient.Readout readout = RVP_LaserRangefinderClient.readout(weaponUnit);
            texts.add(Component.m_237115_("hud.ywzj_rvp.action.laser_rangefinder").getString()
                    + " " + readout.range() + " " + readout.elevation());
            // Gray until the rangefinder has a measurement for this weapon unit.
            colors.add(RVP_LaserRangefinderClient.hasMeasurement(weaponUnit) ? WHITE : GRAY);
        }

        // Nothing to show, so no HUD layout is opened.
        if (texts.isEmpty()) return;

        Font font = Minecraft.m_91087_().f_91062_;
        // 在车载 HUD 布局坐标系内自下而上绘制
        try (VehicleHudLayout layout = VehicleHudLayout.begin(guiGraphics)) {
            float right = layout.width() - MARGIN_RIGHT;
            // cursor is the bottom edge of the next item and only decreases as items are placed
            // upward.
            float cursor = resolveBottom();

            // With cursor at 366 the bar fills 364..366 and the first text line's bottom becomes
            // 363.
            if (showHeat) {
                drawHeatBar(guiGraphics, right, cursor, heatRatio);
                cursor -= BAR_HEIGHT + BAR_TEXT_GAP;
            }


            // The first entry sits lowest, right above the bar when heat is shown; each later one
            // is one row higher.
            for (int i = 0; i < texts.size(); i++) {
                drawRightAligned(guiGraphics, font, texts.get(i), right, cursor, colors.get(i));
                cursor -= ROW_HEIGHT;
            }
        }
    }

    /**
     * Prefers the captured readout top, then the separator, then a fixed 366; with a separator at
     * 400 and no readout top it returns 400 - 2 - 1 - 42 - 3 = 352.
     */
    private static float resolveBottom() {
        if (RVP_WeaponPanelMetrics.hasReadoutTop())
            return RVP_WeaponPanelMetrics.readoutTop() - GAP_ABOVE_READOUT;
        if (RVP_WeaponPanelMetrics.hasSeparator())
            return RVP_WeaponPanelMetrics.separatorY() - BAR_HEIGHT - BAR_TEXT_GAP
                    - READOUT_HEIGHT - GAP_ABOVE_READOUT;
        return 366.0f;
    }

    /**
     * The bar spans the captured panel extent when there is one, otherwise a 168-wide strip ending
     * at the right margin.
     */
    private static void drawHeatBar(GuiGraphics guiGraphics, float fallbackRight, float bottom, float heatRatio) {
        float barRight = fallbackRight;
        float barLeft = fallbackRight - FALLBACK_PANEL_WIDTH;
        if (RVP_WeaponPanelMetrics.hasExtent()) {
            barLeft = RVP_WeaponPanelMetrics.panelLeft();
            barRight = barLeft + RVP_WeaponPanelMetrics.panelWidth();
        }
        float top = bottom - BAR_HEIGHT;
        RenderHelper.fill(guiGraphics, RenderType.m_285907_(), barLeft, top, barRight, bottom, 0f, BAR_TRACK);
        // The colour switches on the raw ratio, but the filled width follows the smoothed
        // heatDisplayed, so red can appear before the bar is full.
        int fillColor = heatRatio >= 1.0f ? RED : WHITE;
        float filledRight = barLeft + (barRight - barLeft) * heatDisplayed;
        // Skips the fill draw when the smoothed value is zero.
        if (filledRight > barLeft) {
            RenderHelper.fill(guiGraphics, RenderType.m_285907_(), barLeft, top, filledRight, bottom, 0f, fillColor);
        }
    }

    /**
     * Scales the pose so the text is drawn at the computed scale; positions are divided by that
     * scale so that after scaling the text's right edge lands on right and its bottom on bottom.
     */
    private static void drawRightAligned(GuiGraphics guiGraphics, Font font, String text, float right, float bottom, int color) {
        float scale = resolveTextScale(font, text);
        float width = font.m_92895_(text) * scale;
        float x = right - width;
        // Top of the text is one font line height, scaled, above the requested bottom.
        float y = bottom - font.f_92710_ * scale;
        guiGraphics.m_280168_().m_85836_();
        guiGraphics.m_280168_().m_85841_(scale, scale, 1.0f);
        // Positions are rounded in scaled space, so the drawn edge may miss the target by up to
        // one unit times scale.
        guiGraphics.m_280056_(font, text, Math.round(x / scale), Math.round(y / scale), color, false);
        guiGraphics.m_280168_().m_85849_();
    }

    /**
     * Text is fitted to the panel width when it is known, otherwise to the 168-unit fallback.
     */
    private static float availableTextWidth() {
        if (RVP_WeaponPanelMetrics.hasExtent()) return RVP_WeaponPanelMetrics.panelWidth();
        return FALLBACK_PANEL_WIDTH;
    }

    /**
     * Shrinks from 1.4 only when the text would overflow; a natural width of 150 against 168 gives
     * 168/150 = 1.12, while 200 would need 0.84 and is held at 0.9, so it then extends past the
     * available width.
     */
    private static float resolveTextScale(Font font, String text) {
        float scale = TARGET_TEXT_SCALE;
        float available = availableTextWidth();
        float natural = font.m_92895_(text);
        if (natural > 0f && natural * scale > available) {
            scale = Math.max(MIN_TEXT_SCALE, available / natural);
        }
        return scale;
    }

    /**
     * At or above full heat it is red, from 0.75 it is orange, and below that it is white.
     */
    private static int heatColor(float ratio) {
        if (ratio >= 1.0f) return RED;
        if (ratio >= 0.75f) return ORANGE;
        return WHITE;
    }
}
