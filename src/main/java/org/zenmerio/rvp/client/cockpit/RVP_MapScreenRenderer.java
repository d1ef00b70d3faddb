/*
 * Draws the cockpit map panel as a top-down view centred on the owner vehicle's X and Z. It fills
 * the background and draws cached terrain tiles inside a centred square. It then draws radar
 * contacts, bullet and ordnance markers coloured by the tactical map screen's rules, the vehicle
 * itself, and the GPS points and marked blocks of the player's dimension. Last come heading arrows
 * for the contacts and ammo. The contact and ammo passes fill three parallel lists that the arrow
 * pass reads by the same index. Every position goes through worldToScreenX/Y, so markers line up
 * with the tiles. describe gives a one-line diagnostic.
 */
package org.zenmerio.rvp.client.cockpit;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Team;

import org.zenmerio.rvp.client.map.RVP_TacticalMapCache;
import org.zenmerio.rvp.client.screen.RVP_TacticalMapScreen;
import org.zenmerio.rvp.client.state.RVP_ClientGPSState;
import org.zenmerio.rvp.client.state.RVP_ClientMarkedBlockState;
import org.zenmerio.rvp.entity.projectile.RVP_BaseBullet;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.entity.weapon.AmmoEntity;
import org.zenmerio.vehicle.vehicle.part.RadarUnit;

/**
 * Map 屏幕渲染：把**战术大地图缩略图**铺进屏幕。
 *
 * <p>标记叠加在地形瓦片之上，按此顺序绘制：
 *
 * <ol>
 *   <li>瓦片；</li>
 *   <li>雷达探测到的目标（友方 / 敌方异色）；</li>
 *   <li>弹药 + 炸弹/制导，颜色由战术地图规则决定；</li>
 *   <li>载具自身；</li>
 *   <li>GPS 点与标记方块；</li>
 *   <li>速度箭头。</li>
 * </ol>
 *
 * <p>坐标系 —— 以拥有方载具的 XZ 为中心；所有世界位置按 {@link #BLOCKS_PER_PIXEL} 缩放后映射到
 * 面板中央的方形内容框里。
 */
public final class RVP_MapScreenRenderer {

    /** 1 个屏幕像素 = 2 个世界方块。 */
    private static final double BLOCKS_PER_PIXEL = 2.0;
    /** 地图方形内容框边长占面板短边的比例。 */
    private static final double UV_DIAMETER_RATIO = 0.98;

    /**
     * Half-size of the self icon in pixels at elemScale 1, so the icon is about 10 pixels across.
     */
    private static final float SELF_ICON_HALF = 5f;
    /**
     * Half-size of a radar contact square at elemScale 1.
     */
    private static final float CONTACT_ICON_HALF = 3f;

    /**
     * Only static methods are used, so no instance is ever made.
     */
    private RVP_MapScreenRenderer() {
    }

    /**
     * Render the map layer in panel pixels (top-left origin).
     */
    public static void render(GuiGraphics gg, int panelW, int panelH,
                              AbstractVehicle owner, float textScale, float elemScale) {
        // 1) 背景
        gg.m_280509_(0, 0, panelW, panelH, 0xFF0A0C0E);

        // 2) 地形瓦片
        int diam = (int) (Math.min(panelW, panelH) * UV_DIAMETER_RATIO);
        // Top-left corner of the content square, centred in the panel. For a 200x100 panel, diam =
        // (int)(100*0.98) = 98, dcx = 51 and dcy = 1.
        int dcx = (panelW - diam) / 2;
        int dcy = (panelH - diam) / 2;
        double ox = owner.m_20185_();
        double oz = owner.m_20189_();
        // Half-width of the visible area in world blocks: diam/2 pixels times 2 blocks per pixel,
        // so 98 blocks each way for diam 98. Only tiles overlapping this box are fetched.
        double half = diam / 2.0 * BLOCKS_PER_PIXEL;

        List<RVP_TacticalMapCache.TilePos> tiles = RVP_TacticalMapCache.getVisibleTiles(
                ox - half, oz - half, ox + half, oz + half);
        for (RVP_TacticalMapCache.TilePos t : tiles) {
            ResourceLocation tex = RVP_TacticalMapCache.getTileTexture(t);
            if (tex == null) continue;
            // A tile's world origin is its tile index times 256 blocks. It is drawn from that
            // corner.
            double wx0 = t.rx() * 256;
            double wz0 = t.rz() * 256;
            int sPx0 = worldToScreenX(wx0, ox, panelW, dcx, diam);
            int sPy0 = worldToScreenY(wz0, oz, panelH, dcy, diam);
            // A 256-block tile covers 128 screen pixels, and the whole 256x256 texture is scaled
            // into that square.
            int tilePx = (int) Math.round(256.0 / BLOCKS_PER_PIXEL);
            gg.m_280411_(tex, sPx0, sPy0, tilePx, tilePx,
                    0f, 0f, 256, 256, 256, 256);
        }

        // 3) 雷达探测到的目标（友方 / 敌方异色），画在瓦片之上。
        // 缓存触点位置，供后续速度箭头层复用。
        RadarUnit radar = RVP_CockpitScreenManager.mainRadarUnit(owner);
        // Parallel lists: each drawn contact or ammo marker adds one entry to all three, so index
        // i in each refers to the same marker for the arrow pass.
        List<double[]> arrowPts = new ArrayList<>();
        List<Entity> arrowEnt = new ArrayList<>();
        List<Integer> arrowCol = new ArrayList<>();
        if (radar != null) {
            HashMap<Integer, RadarUnit.DetectedObject> detected = radar.getDetectedEntities();
            if (detected != null) {
                for (RadarUnit.DetectedObject det : detected.values()) {
                    Entity ent = det.entity;
                    // Prefers the radar's reported position over the live entity position. A
                    // contact with neither is skipped.
                    Vec3Like pos = resolvePos(det);
                    if (pos == null) continue;
                    int sx = worldToScreenX(pos.x, ox, panelW, dcx, diam);
                    int sy = worldToScreenY(pos.z, oz, panelH, dcy, diam);
                    // Only markers inside the content square are drawn. The bounds are half-open,
                    // so sx == dcx + diam is already outside.
                    if (sx < dcx || sy < dcy
                            || sx >= dcx + diam
                            || sy >= dcy + diam) continue;
                    int color = isFriendly(det.entity, owner)
                            ? 0xFF3D9140 : 0xDD00FF00;
                    // Scaled half-size, never below 1 pixel. At elemScale 1 this is 3.
                    int sz = Math.max(1, Math.round(CONTACT_ICON_HALF * elemScale));
                    gg.m_280509_(sx - sz, sy - sz, sx + sz, sy + sz, color);
                    arrowPts.add(new double[] { sx, sy });
                    // This may be null when the position came only from the detected position. The
                    // arrow pass skips null entries.
                    arrowEnt.add(det.entity);
                    arrowCol.add(color);
                }
            }
        }

        // 3.4) 弹药 + 炸弹/制导标记，颜色由战术地图规则决定（0 = 不画）。
        Minecraft mcMap = Minecraft.m_91087_();
        net.minecraft.client.player.LocalPlayer mapPlayer = mcMap.f_91074_;
        // Holds the AbstractVehicle returned for the local player, or null when there is no player
        // or the result is not a vehicle.
        AbstractVehicle mapPlayerVehicle = (mapPlayer != null
                && mapPlayer.m_20202_() instanceof AbstractVehicle ride) ? ride : null;
        // Entity ids the radar can see: the detected-map keys plus the locked entity's id. The
        // colour rules take this set.
        java.util.Set<Integer> radarVisibleIds = new java.util.HashSet<>();
        if (radar != null && radar.getDetectedEntities() != null) {
            radarVisibleIds.addAll(radar.getDetectedEntities().keySet());
        }
        if (radar != null && radar.getLockedEntity() != null) {
            radarVisibleIds.add(radar.getLockedEntity().m_19879_());
        }
        // Ammo marker half-size. Math.round rounds 2.5 up, so it is 3 pixels at elemScale 1.
        int ME = Math.max(1, Math.round(2.5f * elemScale));

        net.minecraft.client.multiplayer.ClientLevel mapLevel = mcMap.f_91073_;
        if (mapLevel != null) {
            // Only RVP bullets and AmmoEntity instances that count as base ordnance get a colour.
            // Every other entity is skipped.
            for (Entity e : mapLevel.m_104735_()) {
                int ammoColor;
                if (e instanceof RVP_BaseBullet bullet) {
                    ammoColor = RVP_TacticalMapScreen.tacticalAmmoMarkerColor(
                            mapPlayer, mapPlayerVehicle, bullet, radarVisibleIds);
                } else if (e instanceof AmmoEntity ammo && RVP_TacticalMapScreen.isBaseOrdnance(e)) {
                    ammoColor = RVP_TacticalMapScreen.tacticalBaseAmmoMarkerColor(
                            mapPlayer, mapPlayerVehicle, ammo, radarVisibleIds);
                } else continue;
                if (ammoColor == 0) continue;
                int sx = worldToScreenX(e.m_20185_(), ox, panelW, dcx, diam);
                int sy = worldToScreenY(e.m_20189_(), oz, panelH, dcy, diam);
                if (sx < dcx || sy < dcy
                        || sx >= dcx + diam
                        || sy >= dcy + diam) continue;
                gg.m_280509_(sx - ME, sy - ME, sx + ME, sy + ME, ammoColor);
                arrowPts.add(new double[] { sx, sy });
                arrowEnt.add(e);
                arrowCol.add(ammoColor);
            }
        }
        // 4) 载具自身 —— 白边 + 蓝色内芯，画在中心。
        int selfR = Math.max(1, Math.round(SELF_ICON_HALF * elemScale));
        // The owner maps to the centre of the content square, because worldToScreen adds no offset
        // when the world position equals the owner's.
        int cxSelf = dcx + diam / 2;
        int cySelf = dcy + diam / 2;
        // A white square, then a blue square one pixel smaller on each side, leaving a 1-pixel
        // white border. selfR is 5 at elemScale 1.
        gg.m_280509_(cxSelf - selfR, cySelf - selfR, cxSelf + selfR,
                cySelf + selfR, 0xFFFFFFFF);
        gg.m_280509_(cxSelf - selfR + 1, cySelf - selfR + 1,
                cxSelf + selfR - 1, cySelf + selfR - 1, 0xFF1A73E8);

        // 4.3) GPS 点标记：只画当前维度的点，活动点放大并换色高亮。
        if (mapPlayer != null) {
            // Dimension id of the player's level. GPS points and marked blocks from other
            // dimensions are left out.
            ResourceLocation mapDim = mapPlayer.m_9236_()
                    .m_46472_().m_135782_();
            java.util.List<RVP_ClientGPSState.Point> gpsPts = RVP_ClientGPSState.getPoints();
            if (!gpsPts.isEmpty()) {
                // The active index is clamped into 0..count-1. With 3 points, a next index of 7
                // gives 2 and -1 gives 0.
                int active = Math.max(0, Math.min(RVP_ClientGPSState.getPointCount() - 1,
                        RVP_ClientGPSState.getNextIndex()));
                int ms = Math.max(1, Math.round(2.5f * elemScale));
                for (int gi = 0; gi < gpsPts.size(); gi++) {
                    RVP_ClientGPSState.Point p = gpsPts.get(gi);
                    if (!mapDim.equals(p.dimension())) continue;
                    int gsx = worldToScreenX(p.pos().f_82479_, ox, panelW, dcx, diam);
                    int gsy = worldToScreenY(p.pos().f_82481_, oz, panelH, dcy, diam);
                    if (gsx < dcx || gsy < dcy || gsx >= dcx + diam
                            || gsy >= dcy + diam) continue;
                    boolean act = gi == active;
                    // The active point is one pixel larger and brighter than the others.
                    int r = act ? ms + 1 : ms;
                    int c = act ? 0xFFFFF08A : 0xFF8F8440;
                    gg.m_280509_(gsx - r, gsy - r, gsx + r, gsy + r, c);
                }
            }

            // 4.9) 当前维度中被标记的方块，画在 GPS 点之上。
            for (org.zenmerio.rvp.network.S2CMarkedBlockSync.MarkedBlockEntry m
                    : RVP_ClientMarkedBlockState.getMarkedBlocks(mapDim)) {
                int gsx = worldToScreenX(m.x(), ox, panelW, dcx, diam);
                int gsy = worldToScreenY(m.z(), oz, panelH, dcy, diam);
                if (gsx < dcx || gsy < dcy
                        || gsx >= dcx + diam
                        || gsy >= dcy + diam) continue;
                // Marked blocks use half-size round(3.5*elemScale), which is 4 at scale 1. That
                // makes them larger than GPS points, and they share the active GPS colour.
                int ms = Math.max(1, Math.round(3.5f * elemScale));
                gg.m_280509_(gsx - ms, gsy - ms, gsx + ms, gsy + ms, 0xFFFFF08A);
            }
        }

        // 5) 速度指示箭头，沿水平速度方向，画在其他所有标记之上。
        gg.m_280262_();
        PoseStack pg = gg.m_280168_();
        // Arrows have a fixed length, so only the direction of travel is shown, not the speed.
        float arrowLen = 14f * elemScale;
        for (int i = 0; i < arrowPts.size(); i++) {
            Entity e = arrowEnt.get(i);
            if (e == null) continue;
            Vec3 vel = e.m_20184_();
            // Horizontal speed uses X and Z only. Below 0.001 no arrow is drawn, which also avoids
            // dividing by a near-zero length.
            double speed = Math.sqrt(vel.f_82479_ * vel.f_82479_
                    + vel.f_82481_ * vel.f_82481_);
            if (speed < 0.001) continue;
            float sx = (float) arrowPts.get(i)[0];
            float sy = (float) arrowPts.get(i)[1];
            // Unit direction times arrowLen. For a velocity of (0.3, y, 0.4), speed is 0.5 and the
            // end offset is (8.4, 11.2) at elemScale 1.
            float ex = sx + (float) (vel.f_82479_ / speed) * arrowLen;
            float ey = sy + (float) (vel.f_82481_ / speed) * arrowLen;
            RVP_CockpitCanvas.drawLineImmediate(pg, sx, sy, ex, ey,
                    3f * elemScale, arrowCol.get(i));
        }
    }

    /**
     * @return true if {@code entity} belongs to the same team as the
     * vehicle that owns this panel.
     */
    private static boolean isFriendly(Entity entity, AbstractVehicle owner) {
        // Returns false when the owner has no team or the entity is null. A vehicle is judged by
        // its driver's team, so a driverless vehicle is never friendly.
        Team myTeam = owner.m_5647_();
        if (myTeam == null || entity == null) return false;
        Entity driver = entity instanceof AbstractVehicle av ? av.getDriver() : entity;
        return driver != null && myTeam.m_83536_(driver.m_5647_());
    }

    /**
     * 世界 XZ → 屏幕像素，给定拥有方载具的 XZ 中心点和内容框（屏幕像素）。
     *
     * <p>1 个屏幕像素 = {@link #BLOCKS_PER_PIXEL} 个世界方块，结果四舍五入到整像素，
     * 与地形瓦片使用同一映射。
     */
    private static int worldToScreenX(double worldX, double ownerX, int panelW, int dcx, int diam) {
        // Screen x is the content centre plus the world offset divided by 2. With owner x 100,
        // world x 140, dcx 51 and diam 98: 51 + 49 + 20 = 120.
        return (int) Math.round(dcx + diam / 2.0 + (worldX - ownerX) / BLOCKS_PER_PIXEL);
    }

    private static int worldToScreenY(double worldZ, double ownerZ, int panelH, int dcy, int diam) {
        // World Z maps to screen y the same way, so positive Z goes down the panel.
        return (int) Math.round(dcy + diam / 2.0 + (worldZ - ownerZ) / BLOCKS_PER_PIXEL);
    }

    /** 探测对象的位置：优先取探测位置，否则取实体位置。 */
    private static Vec3Like resolvePos(RadarUnit.DetectedObject det) {
        // Copies the detected position when one exists. Otherwise it falls back to the entity, and
        // returns null if there is no entity.
        if (det.detectedPosition != null) {
            return new Vec3Like(det.detectedPosition.f_82479_,
                    det.detectedPosition.f_82480_, det.detectedPosition.f_82481_);
        }
        Entity ent = det.entity;
        if (ent == null) return null;
        return new Vec3Like(ent.m_20185_(), ent.m_20186_(), ent.m_20189_());
    }

    /**
     * Holds three coordinates. render reads only x and z.
     */
    private record Vec3Like(double x, double y, double z) {
    }

    /** 诊断用一行快照。 */
    public static String describe(AbstractVehicle owner) {
        // Any Throwable is turned into a text line, so building the diagnostic never throws to the
        // caller.
        try {
            // A fixed half-extent, independent of any panel size.
            double half = 501.76;
            double ox = owner.m_20185_();
            double oz = owner.m_20189_();
            List<RVP_TacticalMapCache.TilePos> t =
                    RVP_TacticalMapCache.getVisibleTiles(ox - half, oz - half,
                            ox + half, oz + half);
            // The pixel offset is the negated owner position divided by 2 and rounded, so x = 100
            // gives -50. Locale.ROOT keeps the number format the same in every locale.
            return String.format(Locale.ROOT,
                    "地图 像素偏移=%d,%d 瓦片=%d",
                    Math.round(-ox / BLOCKS_PER_PIXEL),
                    Math.round(-oz / BLOCKS_PER_PIXEL),
                    t.size());
        } catch (Throwable t) {
            return "地图 签名异常:" + t;
        }
    }
}
