/*
 * Draws the cockpit radar panel for the owner vehicle's main radar unit. When there is no radar,
 * only the background and a notice are drawn. Otherwise it draws the scope disc, a sector for
 * limited sweeps, rings, and a scan line while nothing is locked. It then draws each detected
 * object, placed in the radar's local frame and scaled by scan range, with a dashed line to the
 * locked target and a velocity line. A range label is drawn last.
 */
package org.zenmerio.rvp.client.cockpit;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Team;

import org.zenmerio.rvp.client.gui.RVP_RadarOverlay;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.vehicle.part.RadarUnit;

/**
 * Radar 屏幕渲染：在座舱面板里绘制雷达扫描盘、探测目标、锁定线与速度线。
 *
 * <p>所有绘制都走 {@link RVP_CockpitCanvas} 的即时绘制方法。
 */
public final class RVP_RadarScreenRenderer {

    /**
     * Only static methods are used, so no instance is ever made.
     */
    private RVP_RadarScreenRenderer() {
    }

    /**
     * Render the radar layer.
     *
     * @param gg      the panel's GuiGraphics.
     * @param panelW  panel inner width in pixels.
     * @param panelH  panel inner height in pixels.
     * @param owner   the vehicle that owns this panel, used to resolve the
     *                radar unit via {@link RVP_CockpitScreenManager#mainRadarUnit}.
     * @param textScale text scale.
     * @param elemScale element scale.
     */
    public static void render(GuiGraphics gg, int panelW, int panelH,
                      AbstractVehicle owner, float textScale, float elemScale) {
        PoseStack pg = gg.m_280168_();
        RVP_CockpitCanvas.fillRectImmediate(pg, 0, 0, panelW, panelH, 0xFF0A0C0E);

        int cx = panelW / 2;
        int cy = panelH / 2;
        // The scope radius is 35% of the panel's shorter side, which is 35 pixels for a 200x100
        // panel.
        int outerR = (int) (Math.min(panelW, panelH) * 0.35f);
        RadarUnit radar = RVP_CockpitScreenManager.mainRadarUnit(owner);
        // Without a radar unit, only the background and the notice are drawn.
        if (radar == null) {
            RVP_CockpitCanvas.drawScaledCenteredString(gg, pg, "NO RADAR",
                    cx, cy, 0xDD00FF00, textScale);
            return;
        }

        double range = radar.getMaxScanDistance();
        float yMin = radar.getYRotMin();
        float yMax = radar.getYRotMax();
        // Counts as a full sweep only when yMin is exactly 0 and the span is at least 360. A range
        // of -180..180 still gets a sector.
        boolean fullSweep = (yMin == 0f) && (yMax - yMin >= 360f);

        // Disc background.
        RVP_CockpitCanvas.drawDiscImmediate(pg, cx, cy, (float) outerR,
                0xFF0A0C0E);
        // Sector fill (arc range) in dim green.
        if (!fullSweep) {
            RVP_CockpitCanvas.drawSectorImmediate(pg, cx, cy, (float) (outerR * 0.95f),
                    yMin, yMax, 0xFF154D18);
        }
        // Center dot.
        RVP_CockpitCanvas.drawDiscImmediate(pg, cx, cy, 3f, 0xDD00FF00);
        // Pulse ring.
        RVP_CockpitCanvas.drawRingImmediate(pg, cx, cy, (float) (outerR * 0.5f + 2),
                (float) (outerR * 0.5f - 2), 0xDD00FF00);
        // Border ring.
        RVP_CockpitCanvas.drawRingImmediate(pg, cx, cy, (float) (outerR * 0.98f + 2),
                (float) (outerR * 0.98f - 2), 0xDD00FF00);

        // Scan line — only when not locked.
        if (radar.getLockedEntity() == null) {
            // Subtracting 90 degrees makes angle 0 point up: cos(-90°) = 0 and sin(-90°) = -1, and
            // screen y grows downward.
            float absoluteDeg = RVP_RadarOverlay.computeScanAngle(radar, 0, radar.yRotO, radar.getYRot());
            double rad = Math.toRadians(absoluteDeg - 90f);
            RVP_CockpitCanvas.drawLineImmediate(pg, cx, cy,
                    cx + (float) Math.cos(rad) * outerR * 0.95f,
                    cy + (float) Math.sin(rad) * outerR * 0.95f,
                    2f * elemScale, 0xDD00FF00);
        }

        // Detected objects.
        HashMap<Integer, RadarUnit.DetectedObject> detected = radar.getDetectedEntities();
        // With no detection map, the method returns before drawing the range label.
        if (detected == null) return;
        for (RadarUnit.DetectedObject dp : detected.values()) {
            Entity ent = dp.entity;
            Vec3 pos;
            if (ent != null) {
                // A live entity uses its interpolated render centre at partial tick 0. The
                // detected position is used only when the entity is null.
                pos = org.zenmerio.rvp.client.state.RVP_ClientProjectileRenderInterpolator.resolveRenderCenter(ent, 0f);
            } else {
                pos = dp.detectedPosition;
            }
            if (pos == null) continue;
            // The offset from the radar's world position is turned into the radar's local frame.
            Vec3 localVector = radar.worldVecToLocalVec(pos.m_82546_(radar.worldRadarPosition()));
            // The distance is clamped to the scan range, so contacts beyond range sit on the 95%
            // edge. With range 200, distance 100 and outerR 35, l = 0.5 * 33.25 = 16.625.
            double l = Math.min(1, localVector.m_82553_() / range) * (outerR * 0.95f);
            // The direction is scaled by -l, so local X and Z are both flipped before being used
            // as screen x and y. A zero offset puts the contact at the centre.
            Vec3 normalized = (localVector.m_82556_() > 1.0E-6) ? localVector.m_82541_().m_82490_(-l) : new Vec3(0, 0, 0);
            int color = isFriendly(dp.entity, owner)
                    ? 0xFF3D9140 : 0xDD00FF00;
            int sz = Math.max(1, Math.round(7f * elemScale));
            // Opens a pose-stack level that the matching call at the end of this loop body closes.
            pg.m_85836_();
            float sx = (float) cx + (float) normalized.f_82479_;
            float sy = (float) cy + (float) normalized.f_82481_;
            RVP_CockpitCanvas.fillRectImmediate(pg, sx - sz, sy - sz, sx + sz, sy + sz, color);
            // Dashed lock line.
            if (radar.getLockedEntity() != null && radar.getLockedEntity() == dp.entity) {
                float dx = sx - cx;
                float dy = sy - cy;
                float dist = (float) Math.sqrt(dx * dx + dy * dy);
                if (dist > 0.0001f) {
                    float nx = dx / dist;
                    float ny = dy / dist;
                    // Draws a dash of 9*elemScale every 12*elemScale pixels, and the last dash is
                    // cut at the contact. At scale 1 and distance 30, the dashes are 0–9, 12–21
                    // and 24–30.
                    float seg = 12f * elemScale;
                    float dash = 9f * elemScale;
                    for (float d = 0f; d < dist; d += seg) {
                        float d2 = Math.min(d + dash, dist);
                        RVP_CockpitCanvas.drawLineImmediate(pg,
                                cx + nx * d, cy + ny * d,
                                cx + nx * d2, cy + ny * d2,
                                4f * elemScale, 0xDD00FF00);
                    }
                }
            }
            if (dp.entity != null) {
                Vec3 vel = dp.entity.m_20184_();
                if (vel.m_82556_() > 1.0E-6) {
                    // The velocity is flipped with -5 to match the position flip, turned into the
                    // local frame, then renormalised to a fixed length of 26*elemScale pixels.
                    Vec3 local = radar.worldVecToLocalVec(vel.m_82541_().m_82490_(-5)).m_82541_().m_82490_(26f * elemScale);
                    RVP_CockpitCanvas.drawLineImmediate(pg, sx, sy, sx + (float) local.f_82479_,
                            sy + (float) local.f_82481_, 4f * elemScale, color);
                }
            }
            pg.m_85849_();
        }
        // Range text.
        RVP_CockpitCanvas.drawScaledCenteredString(gg, pg, range + " m", cx, cy + outerR - 10,
                0xDD00FF00, textScale);
    }

    /**
     * @return true if {@code entity} belongs to the same team as the
     * vehicle that owns this panel.
     */
    private static boolean isFriendly(Entity entity, AbstractVehicle owner) {
        // Uses the same team rule as the map renderer: no owner team or no entity gives false, and
        // vehicles are judged by their driver.
        Team myTeam = owner.m_5647_();
        if (myTeam == null || entity == null) return false;
        Entity driver = entity instanceof AbstractVehicle av ? av.getDriver() : entity;
        return driver != null && myTeam.m_83536_(driver.m_5647_());
    }

}
