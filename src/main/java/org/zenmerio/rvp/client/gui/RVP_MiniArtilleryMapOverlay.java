/*
 * Draws a small map panel in the top-left corner while the player rides a vehicle whose selected
 * weapon (or, in scope view, the vehicle's first qualifying weapon part) supports the artillery
 * map. The panel is centred on the predicted shell impact point, or on the vehicle until a
 * solution exists. Each frame, render resolves a Context, clears the cached solution when the
 * vehicle or weapon changes, re-solves the impact at most every SOLVE_INTERVAL_TICKS and blends it
 * into smoothImpact. It then draws, in order, map tiles, a dashed link to the vehicle, entity and
 * mark icons, GPS points and the impact reticle, all clipped to the panel. The static fields carry
 * the solver state from one frame to the next and are cleared whenever the overlay cannot show.
 */
package org.zenmerio.rvp.client.gui;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.rvp.client.RVP_Keys;
import org.zenmerio.rvp.client.map.RVP_TacticalMapCache;
import org.zenmerio.rvp.client.render.RVP_MapIconTexture;
import org.zenmerio.rvp.client.render.RVP_TargetingPodMarkerRenderer;
import org.zenmerio.rvp.client.screen.RVP_TacticalMapScreen;
import org.zenmerio.rvp.client.state.RVP_ClientGPSState;
import org.zenmerio.rvp.client.state.RVP_ClientMarkedBlockState;
import org.zenmerio.rvp.client.state.RVP_ClientTacticalRevealState;
import org.zenmerio.rvp.entity.projectile.RVP_BaseBullet;
import org.zenmerio.rvp.network.S2CMarkedBlockSync;
import org.zenmerio.rvp.network.S2CTacticalRevealSnapshot;
import org.zenmerio.rvp.util.RVP_RadarContactHelper;
import org.zenmerio.rvp.weapon.RVP_RocketBallistics;
import org.zenmerio.rvp.weapon.core.RVP_WeaponBase;
import org.zenmerio.rvp.weapon.data.RVP_WeaponData;
import org.zenmerio.rvp.weapon.util.RVP_WeaponLeafResolver;
import org.zenmerio.vehicle.client.render.util.GuiHelper;
import org.zenmerio.vehicle.custom.part.data.WeaponUnitData;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.util.RenderHelper;
import org.zenmerio.vehicle.vehicle.LocalVehiclePlayer;
import org.zenmerio.vehicle.vehicle.part.PartUnit;
import org.zenmerio.vehicle.vehicle.part.RadarUnit;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;
import org.zenmerio.vehicle.vehicle.weapon.AbstractVehicleWeapon;

public final class RVP_MiniArtilleryMapOverlay implements IGuiOverlay {

    /**
     * Panel height is this fraction of the window's pixel height; PANEL_ASPECT then sets width
     * from height.
     */
    private static final double PANEL_HEIGHT_FRAC = 0.33;
    private static final double PANEL_ASPECT = 4.0 / 3.0;
    private static final int MARGIN_PX = 12;
    private static final int FRAME_PAD_PX = 3;
    /**
     * Half the panel's vertical span in blocks at no zoom, so the content height always covers
     * 1320 blocks before zooming.
     */
    private static final double VIEW_RADIUS_BLOCKS = 660.0;
    private static final double ZOOM_VIEW_DIVISOR = 3.0;
    /**
     * Minimum world-time gap between impact solves; with 2 and a last solve at tick 100, the next
     * solve runs at tick 102.
     */
    private static final int SOLVE_INTERVAL_TICKS = 2;

    private static final float ELEMENT_SCALE = 0.4f;
    private static final float VEHICLE_ICON_SIZE = 4.8f;
    private static final float CONTACT_ICON_SIZE = 4.0f;
    private static final float CREATURE_ICON_SIZE = 2.8f;
    private static final float AMMO_ICON_SIZE = 4.0f;
    private static final float GPS_ICON_SIZE = 4.8f;
    private static final float TARGET_CIRCLE_RADIUS = 2.4f;
    private static final float IMPACT_CROSS_HALF = 2.0f;
    private static final float DASH_ON_PX = 2.4f;
    private static final float DASH_GAP_PX = 1.6f;

    private static final int COLOR_MAP_BACKGROUND = 0xFF0A0C0E;
    private static final int COLOR_GPS = 0xFFFFF08A;
    private static final int COLOR_LINK = 0xA8FFF08A;
    private static final int COLOR_IMPACT_CROSS = 0xFFFFFFFF;

    /**
     * Long.MIN_VALUE marks "never solved", so the next frame solves at once instead of waiting out
     * the interval.
     */
    private static long lastSolveTick = Long.MIN_VALUE;
    /**
     * Identity of the vehicle and weapon the cached smoothImpact belongs to; a change in either
     * discards the cached solution.
     */
    private static int lastVehicleId = Integer.MIN_VALUE;
    @Nullable
    private static ResourceLocation lastWeaponId = null;
    @Nullable
    private static Vec3 smoothImpact = null;

    @Override
    public void render(ForgeGui gui, GuiGraphics graphics, float partialTick, int screenWidth, int screenHeight) {
        // Each early exit calls resetState so a stale solution is never reused when the overlay
        // comes back.
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        if (player == null || mc.f_91073_ == null || mc.f_91066_.f_92062_) {
            resetState();
            return;
        }

        Context context = resolveContext(mc, player);
        if (context == null) {
            resetState();
            return;
        }

        // Switching vehicle or weapon makes the old solution meaningless, so it is dropped and the
        // throttle is cleared to solve on this same frame.
        if (context.vehicle().m_19879_() != lastVehicleId
                || !Objects.equals(context.weaponId(), lastWeaponId)) {
            lastVehicleId = context.vehicle().m_19879_();
            lastWeaponId = context.weaponId();
            lastSolveTick = Long.MIN_VALUE;
            smoothImpact = null;
        }

        // launchUnit can be null only through the record's nullable type; both paths in
        // resolveContext fill it, but the guard keeps the solver from receiving null.
        if (context.launchUnit() != null) {
            solveImpact(mc, context);
        }

        // Without a solution yet, the map is centred on the vehicle so it still shows something
        // useful.
        Vec3 center = smoothImpact != null ? smoothImpact : context.vehicle().m_20182_();
        drawPanel(mc, graphics, player, context, center, partialTick);
    }

    @Nullable
    private static Context resolveContext(Minecraft mc, LocalPlayer player) {
        if (!(player.m_20202_() instanceof AbstractVehicle vehicle)) {
            return null;
        }
        LocalVehiclePlayer lvp = LocalVehiclePlayer.instance;
        if (lvp == null) {
            return null;
        }
        WeaponUnit operatorUnit = lvp.getWeaponUnit();
        if (operatorUnit == null) {
            return null;
        }
        // In scope view the operator's own unit is kept for radar and zoom data, while launch data
        // comes from another part; a unit that needs power disables the panel here.
        if (lvp.viewType == LocalVehiclePlayer.ViewType.SCOPE) {
            if (operatorUnit.needPower) {
                return null;
            }
            // In scope view, use the first artillery-capable weapon on the vehicle
            for (PartUnit<?> part : vehicle.getPartUnits()) {
                if (!(part instanceof WeaponUnit unit)) continue;
                AbstractVehicleWeapon<?> partWeapon = RVP_WeaponLeafResolver.resolveLeaf(unit).orElse(null);
                if (!(partWeapon instanceof RVP_WeaponBase partRvpWeapon)) continue;
                RVP_WeaponData partData = partRvpWeapon.getData();
                if (RVP_RocketBallistics.supportsArtilleryMap(partData) && partData.getWeaponId() != null) {
                    // The last flag marks the scope path, which lets drawPanel take zoom from the
                    // operator unit's hand-crank zoom.
                    return new Context(vehicle, operatorUnit, unit, partData, partData.getWeaponId(), true);
                }
            }
            return null;
        }
        // Outside scope view the weapon currently resolved on the operator unit must itself
        // support the artillery map.
        AbstractVehicleWeapon<?> currentWeapon = RVP_WeaponLeafResolver.resolveLeaf(operatorUnit).orElse(null);
        if (!(currentWeapon instanceof RVP_WeaponBase weapon)) {
            return null;
        }
        RVP_WeaponData data = weapon.getData();
        if (!RVP_RocketBallistics.supportsArtilleryMap(data)) {
            return null;
        }
        // The launch unit is the one that owns the resolved leaf weapon, which may differ from the
        // operator unit.
        WeaponUnit launchUnit = currentWeapon.getWeaponUnit();
        ResourceLocation weaponId = data.getWeaponId();
        if (launchUnit == null || weaponId == null) {
            return null;
        }
        return new Context(vehicle, operatorUnit, launchUnit, data, weaponId, false);
    }

    private static void solveImpact(Minecraft mc, Context context) {
        long now = mc.f_91073_.m_46467_();
        // The sentinel check comes first so that now - Long.MIN_VALUE, which would overflow, is
        // never evaluated.
        if (lastSolveTick != Long.MIN_VALUE && now - lastSolveTick < SOLVE_INTERVAL_TICKS) {
            return;
        }
        // The tick is recorded before solving, so a failed solve also waits out the interval
        // instead of retrying every frame.
        lastSolveTick = now;

        // The solver uses the launch unit, the vehicle's velocity and its height, and takes
        // terrain heights from the tactical map cache's cached heights.
        Vec3 raw = RVP_RocketBallistics.computeArtilleryWeaponImpact(
                mc.f_91073_,
                context.launchUnit(),
                context.vehicle().m_20184_(),
                context.data(),
                context.vehicle(),
                context.vehicle().m_20186_(),
                RVP_TacticalMapCache::getCachedHeight
        );
        // A null result keeps the previous smoothed point, so the reticle holds still rather than
        // jumping back to the vehicle.
        if (raw == null) {
            return;
        }
        if (smoothImpact == null) {
            smoothImpact = raw;
            return;
        }
        // Blend toward the new solution; larger jumps converge faster
        double distance = raw.m_82554_(smoothImpact);
        // Worked values: a 0-block jump gives alpha 0.20, a 2-block jump gives 0.36, and a 6-block
        // jump would give 0.68, which is capped at 0.62.
        double alpha = Math.max(0.16, Math.min(0.62, 0.20 + distance * 0.08));
        // Moves smoothImpact the fraction alpha of the way toward raw: smooth + (raw - smooth) *
        // alpha.
        smoothImpact = smoothImpact.m_82549_(raw.m_82546_(smoothImpact).m_82490_(alpha));
    }

    private static void drawPanel(Minecraft mc, GuiGraphics gg, LocalPlayer player, Context context,
                                  Vec3 center, float partialTick) {
        Window window = mc.m_91268_();
        double guiScale = window.m_85449_();
        // Sizes are converted from window pixels to GUI units. For example, a 1080-pixel window at
        // GUI scale 2 gives 1080*0.33/2 = 178.2, so the panel is 178 tall, 237 wide, and the
        // margin is 6.
        int panelH = Math.max(48, (int) Math.round(window.m_85444_() * PANEL_HEIGHT_FRAC / guiScale));
        int panelW = Math.max(64, (int) Math.round(panelH * PANEL_ASPECT));
        int margin = Math.max(2, (int) (MARGIN_PX / guiScale));
        int x0 = margin;
        int y0 = margin;
        int x1 = x0 + panelW;
        int y1 = y0 + panelH;
        // The frame helper returns its border thickness, which the content rectangle below is
        // inset by.
        int border = RVP_HitIndicatorOverlay.drawPanelFrame(gg, x0, y0, x1, y1, guiScale);

        // Queued drawing is flushed here and again later so that layers drawn earlier are already
        // on screen before the clip and the next layers are applied.
        gg.m_280262_();
        int pad = Math.max(1, (int) (FRAME_PAD_PX / guiScale));
        int contentX0 = x0 + border + pad;
        int contentY0 = y0 + border + pad;
        int contentX1 = x1 - border - pad;
        int contentY1 = y1 - border - pad;
        int midX = (contentX0 + contentX1) / 2;
        int midY = (contentY0 + contentY1) / 2;

        gg.m_280509_(contentX0, contentY0, contentX1, contentY1, COLOR_MAP_BACKGROUND);
        // Everything until the finally block is clipped to the content rectangle; the finally
        // block removes the clip even if drawing throws.
        gg.m_280588_(contentX0, contentY0, contentX1, contentY1);
        try {
            double zoomDivisor = 1.0;
            // Vehicle view zoom takes priority. Otherwise the hand-crank ratio applies in scope
            // mode, e.g. zoom 8 with zoomMin 2 gives divisor 4 and a radius of 165 blocks.
            if (context.vehicle().isViewZoomed()) {
                zoomDivisor = ZOOM_VIEW_DIVISOR;
            } else if (context.scopeHandCrank()) {
                float zoomMin = context.operatorUnit().getData().getZoomMin();
                if (context.operatorUnit().getZoom() > zoomMin) {
                    zoomDivisor = context.operatorUnit().getZoom() / zoomMin;
                }
            }
            double radiusBlocks = VIEW_RADIUS_BLOCKS / zoomDivisor;
            // The scale is fixed by the content height. With a 660-block radius and a 170-pixel
            // content height, one pixel covers 1320/170 ≈ 7.76 blocks.
            double blocksPerPixel = (radiusBlocks * 2.0) / (contentY1 - contentY0);

            // The visible world rectangle in X/Z is passed to the tile query so that only tiles
            // overlapping the panel are fetched.
            double halfWidth = (contentX1 - contentX0) / 2.0 * blocksPerPixel;
            double halfHeight = (contentY1 - contentY0) / 2.0 * blocksPerPixel;
            double minX = center.f_82479_ - halfWidth;
            double maxX = center.f_82479_ + halfWidth;
            double minZ = center.f_82481_ - halfHeight;
            double maxZ = center.f_82481_ + halfHeight;

            drawTiles(gg, center.f_82479_, center.f_82481_, midX, midY, blocksPerPixel, minX, minZ, maxX, maxZ);
            gg.m_280262_();

            int ownX = worldToScreen(context.vehicle().m_20185_(), center.f_82479_, midX, blocksPerPixel);
            int ownY = worldToScreen(context.vehicle().m_20189_(), center.f_82481_, midY, blocksPerPixel);
            // A vehicle outside the view is pulled back to the panel edge along the same
            // direction, so the dashed link from the impact centre always ends inside the panel.
            int[] linkEnd = clampToContent(ownX, ownY, midX, midY, contentX0, contentY0, contentX1, contentY1);
            drawDashedLine(gg, midX, midY, linkEnd[0], linkEnd[1], COLOR_LINK);

            drawEntities(gg, mc, player, context, center, midX, midY, blocksPerPixel,
                    partialTick, contentX0, contentY0, contentX1, contentY1);
            drawGPSAndMarks(gg, player, center, midX, midY, blocksPerPixel, contentX0, contentY0, contentX1, contentY1);

            // The reticle is drawn last and at the panel centre, so it sits above every icon and
            // always marks the map centre, i.e. the smoothed impact.
            gg.m_280262_();
            PoseStack impactPose = gg.m_280168_();
            impactPose.m_85836_();
            impactPose.m_85837_(midX, midY, 0.0);
            drawImpactRing(gg);
            RenderHelper.drawCross(gg, 0, 0, Math.max(4, Math.round(IMPACT_CROSS_HALF * 2)), COLOR_IMPACT_CROSS);
            impactPose.m_85849_();
            gg.m_280262_();
        } finally {
            gg.m_280618_();
        }

        // The hint is drawn after the clip is removed because it sits 2 units below the panel,
        // horizontally centred on the panel width.
        Component hint = Component.m_237110_("hud.ywzj_rvp.mini_artillery.open_map",
                RVP_VehicleActionHudOverlay.keyHint(RVP_Keys.OPEN_GPS_PANEL));
        gg.m_280614_(mc.f_91062_, hint, x0 + (panelW - mc.f_91062_.m_92852_(hint)) / 2, y1 + 2, 0xFFE6E6E6, true);
    }

    /**
     * Returns early when no tiles are visible. Otherwise the pose maps world X/Z to panel pixels:
     * translate to the panel centre, scale by 1/blocksPerPixel, then shift by minus the map
     * centre, so tiles can be placed in plain block coordinates.
     */
    private static void drawTiles(GuiGraphics gg, double centerX, double centerZ, int midX, int midY,
                                  double blocksPerPixel, double minX, double minZ, double maxX, double maxZ) {
        List<RVP_TacticalMapCache.TilePos> tiles = RVP_TacticalMapCache.getVisibleTiles(minX, minZ, maxX, maxZ);
        if (tiles.isEmpty()) {
            return;
        }
        
        PoseStack pose = gg.m_280168_();
        pose.m_85836_();
        pose.m_252880_((float) midX, (float) midY, 0.0f);
        pose.m_85841_((float) (1.0 / blocksPerPixel), (float) (1.0 / blocksPerPixel), 1.0f);
        pose.m_85837_(-centerX, -centerZ, 0.0);
        
        for (RVP_TacticalMapCache.TilePos tile : tiles) {
            ResourceLocation texture = RVP_TacticalMapCache.getTileTexture(tile);
            if (texture == null) continue;
            // rx << 8 turns a tile index into its block origin; each tile covers 256×256 blocks
            // and its whole 256×256 texture is drawn.
            gg.m_280411_(texture, tile.rx() << 8, tile.rz() << 8, 256, 256,
                    0.0f, 0.0f, 256, 256, 256, 256);
        }
        
        pose.m_85849_();
    }

    private static void drawEntities(GuiGraphics gg, Minecraft mc, LocalPlayer player, Context context,
                                     Vec3 center, int midX, int midY, double blocksPerPixel, float partialTick,
                                     int contentX0, int contentY0, int contentX1, int contentY1) {
        // Radar ids are gathered once per frame and decide whether non-realtime contacts and ammo
        // markers may be shown.
        Set<Integer> radarVisibleIds = collectRadarVisibleIds(context.operatorUnit());
        Set<Integer> drawnIds = new HashSet<>();
        ResourceLocation dimension = mc.f_91073_.m_46472_().m_135782_();
        // Raw entities are first mapped to a radar identity, and drawnIds then stops two raw
        // entities with the same identity from drawing twice. The player is added to the set
        // before being skipped, so a marked entry with the player's id is skipped too.
        for (Entity rawEntity : mc.f_91073_.m_104735_()) {
            Entity entity = RVP_RadarContactHelper.resolveRadarIdentity(rawEntity);
            if (entity == null || !drawnIds.add(entity.m_19879_()) || entity == player) continue;
            int x = worldToScreen(entity.m_20185_(), center.f_82479_, midX, blocksPerPixel);
            int y = worldToScreen(entity.m_20189_(), center.f_82481_, midY, blocksPerPixel);
            // Positions are tested in screen space, with the lower bounds inclusive and the upper
            // bounds exclusive, matching the clip rectangle.
            if (x < contentX0 || y < contentY0 || x >= contentX1 || y >= contentY1) continue;
            if (entity instanceof RVP_BaseBullet bullet) {
                int color = RVP_TacticalMapScreen.tacticalAmmoMarkerColor(player, context.vehicle(), bullet, radarVisibleIds);
                // A colour of 0 from the ammo colour rule means this projectile must not be shown.
                if (color == 0) continue;
                RVP_MapIconTexture.blitIcon(gg, RVP_TacticalMapScreen.resolveMissileIcon(bullet),
                        x, y, AMMO_ICON_SIZE, color, true,
                        RVP_TacticalMapScreen.mapIconYaw(markerYaw(entity, partialTick)), true);
            } else {
                int color = RVP_TacticalMapScreen.relationColorForEntity(player, entity);
                // A contact is drawn only if its relation is shown in real time, a radar unit
                // detects it, or the server reveal state lists it; a relation colour of 0 hides it
                // in every case.
                if ((!RVP_TacticalMapScreen.isRealtimeVisibleRelation(color)
                        && !radarVisibleIds.contains(entity.m_19879_())
                        && !RVP_ClientTacticalRevealState.isVisible(dimension, entity.m_19879_()))
                        || color == 0) continue;
                if (entity instanceof AbstractVehicle vehicle) {
                    RVP_MapIconTexture.blitIcon(gg, RVP_TacticalMapScreen.resolveVehicleIcon(vehicle),
                            x, y, VEHICLE_ICON_SIZE, color, true,
                            RVP_TacticalMapScreen.mapIconYaw(vehicle.m_5675_(partialTick)), true);
                } else if (RVP_RadarContactHelper.usesMonsterIcon(entity)) {
                    // Monster and neutral creatures use fixed white, unrotated icons; vehicles and
                    // other contacts take the relation colour and face their yaw.
                    RVP_MapIconTexture.blitIcon(gg, RVP_TacticalMapScreen.MONSTER_ICON,
                            x, y, CREATURE_ICON_SIZE, 0xFFFFFFFF, false, 0.0f, false);
                } else if (RVP_RadarContactHelper.usesNeutralIcon(entity)) {
                    RVP_MapIconTexture.blitIcon(gg, RVP_TacticalMapScreen.NORMAL_ICON,
                            x, y, CREATURE_ICON_SIZE, 0xFFFFFFFF, false, 0.0f, false);
                } else {
                    RVP_MapIconTexture.blitIcon(gg, RVP_TacticalMapScreen.resolveFallbackEntityIcon(entity),
                            x, y, CONTACT_ICON_SIZE, color, true,
                            RVP_TacticalMapScreen.mapIconYaw(entity.m_5675_(partialTick)), true);
                }
            }
        }
        // Marked entries cover entities with a server-sent position that were not drawn from the
        // local entity list, so none is drawn twice.
        for (S2CTacticalRevealSnapshot.MarkedEntry mark : RVP_ClientTacticalRevealState.getMarkedEntries(dimension)) {
            if (drawnIds.contains(mark.entityId())) continue;
            int x = worldToScreen(mark.pos().f_82479_, center.f_82479_, midX, blocksPerPixel);
            int y = worldToScreen(mark.pos().f_82481_, center.f_82481_, midY, blocksPerPixel);
            if (x < contentX0 || y < contentY0 || x >= contentX1 || y >= contentY1) continue;
            RVP_TargetingPodMarkerRenderer.drawEntityMarker(gg, x, y, 0.5f, mark.iffType());
        }
    }

    /**
     * Missiles matched by isHbmMissile face along their horizontal velocity. Velocity (0,0,1)
     * gives atan2(1,0)=90°, so the yaw is 0; velocity (1,0,0) gives -90. Near-zero horizontal
     * speed falls back to the entity's own yaw.
     */
    private static float markerYaw(Entity entity, float partialTick) {
        if (RVP_RadarContactHelper.isHbmMissile(entity)) {
            Vec3 velocity = entity.m_20184_();
            double horizontalSqr = velocity.f_82479_ * velocity.f_82479_ + velocity.f_82481_ * velocity.f_82481_;
            if (horizontalSqr > 1.0e-6) {
                return (float) (Math.toDegrees(Math.atan2(velocity.f_82481_, velocity.f_82479_)) - 90.0);
            }
        }
        return entity.m_5675_(partialTick);
    }

    private static void drawGPSAndMarks(GuiGraphics gg, LocalPlayer player, Vec3 center, int midX, int midY,
                                        double blocksPerPixel, int contentX0, int contentY0, int contentX1, int contentY1) {
        // GPS points from other dimensions are skipped by comparing each point's dimension with
        // the player's current one.
        ResourceLocation dimension = player.m_9236_().m_46472_().m_135782_();
        List<RVP_ClientGPSState.Point> points = RVP_ClientGPSState.getPoints();
        if (!points.isEmpty()) {
            for (RVP_ClientGPSState.Point point : points) {
                if (!dimension.equals(point.dimension())) continue;
                int x = worldToScreen(point.pos().f_82479_, center.f_82479_, midX, blocksPerPixel);
                int y = worldToScreen(point.pos().f_82481_, center.f_82481_, midY, blocksPerPixel);
                if (x >= contentX0 && y >= contentY0 && x < contentX1 && y < contentY1) {
                    RVP_MapIconTexture.blitIcon(gg, RVP_TacticalMapScreen.GPS_ICON,
                            x, y, GPS_ICON_SIZE, COLOR_GPS, false, 0.0f, true);
                }
            }
        }
        // Marked blocks are already fetched per dimension and share the GPS icon and colour.
        for (S2CMarkedBlockSync.MarkedBlockEntry mark : RVP_ClientMarkedBlockState.getMarkedBlocks(dimension)) {
            int x = worldToScreen(mark.x(), center.f_82479_, midX, blocksPerPixel);
            int y = worldToScreen(mark.z(), center.f_82481_, midY, blocksPerPixel);
            if (x >= contentX0 && y >= contentY0 && x < contentX1 && y < contentY1) {
                RVP_MapIconTexture.blitIcon(gg, RVP_TacticalMapScreen.GPS_ICON,
                        x, y, GPS_ICON_SIZE, COLOR_GPS, false, 0.0f, true);
            }
        }
    }

    private static void drawImpactRing(GuiGraphics gg) {
        // The max of two constants always yields 0.22916666, so the ring thickness is fixed.
        float ringThickness = Math.max(0.08f, 0.22916666f);
        GuiHelper.drawCircle(gg.m_280168_(), 0.0f, 0.0f, TARGET_CIRCLE_RADIUS, COLOR_GPS,
                ringThickness, 0.0f, 0.0f);
    }

    /**
     * Scales the offset from the centre uniformly so it stays 2 pixels inside the content box
     * while keeping its direction. Example: width 200 gives limitX 98; dx 150, dy 30 give scale
     * 98/150 ≈ 0.653, so the point lands at (+98, +19.6).
     */
    private static int[] clampToContent(int x, int y, int midX, int midY,
                                        int contentX0, int contentY0, int contentX1, int contentY1) {
        double dx = x - midX;
        double dy = y - midY;
        // A zero offset returns the centre directly; the vehicle then sits at the map centre and
        // the dashed line draws nothing.
        if (dx == 0 && dy == 0) return new int[]{midX, midY};
        double limitX = (contentX1 - contentX0) / 2.0 - 2.0;
        double limitY = (contentY1 - contentY0) / 2.0 - 2.0;
        double scale = 1.0;
        if (Math.abs(dx) > limitX) scale = Math.min(scale, limitX / Math.abs(dx));
        if (Math.abs(dy) > limitY) scale = Math.min(scale, limitY / Math.abs(dy));
        return new int[]{(int) Math.round(midX + dx * scale), (int) Math.round(midY + dy * scale)};
    }

    /**
     * Draws dashes every DASH_ON_PX + DASH_GAP_PX = 4.0 pixels along the line. For a 10-pixel line
     * the dashes cover 0–2.4, 4–6.4 and 8–10, with the last one trimmed to the line's end.
     */
    private static void drawDashedLine(GuiGraphics gg, int x0, int y0, int x1, int y1, int color) {
        double dx = x1 - x0;
        double dy = y1 - y0;
        double length = Math.sqrt(dx * dx + dy * dy);
        if (length < 1.0) return;
        for (double start = 0.0; start < length; start += DASH_ON_PX + DASH_GAP_PX) {
            double end = Math.min(length, start + DASH_ON_PX);
            drawLine(gg, (float) (x0 + dx * start / length), (float) (y0 + dy * start / length),
                    (float) (x0 + dx * end / length), (float) (y0 + dy * end / length), 1, color);
        }
    }

    /**
     * Draws the segment as a filled rectangle in a rotated pose: translate to the start point,
     * rotate by the segment angle, then fill along local X. For width 1, up is 0 and down is 1, so
     * the rectangle spans one pixel below the axis.
     */
    private static void drawLine(GuiGraphics gg, float x0, float y0, float x1, float y1, int width, int color) {
        float dx = x1 - x0;
        float dy = y1 - y0;
        float length = (float) Math.sqrt(dx * dx + dy * dy);
        if (length < 0.5f) return;
        float angle = (float) Math.toDegrees(Math.atan2(dy, dx));
        int up = width / 2;
        int down = width - up;
        PoseStack pose = gg.m_280168_();
        pose.m_85836_();
        pose.m_252880_(x0, y0, 0.0f);
        pose.m_252781_(Axis.f_252403_.m_252977_(angle));
        gg.m_280509_(0, -up, Math.round(length), down, color);
        pose.m_85849_();
    }

    /**
     * Skips radar units that are null, hidden from the UI or switched off. Each detection adds
     * both its map key and, when present, its entity's id, and any locked target is included as
     * well.
     */
    private static Set<Integer> collectRadarVisibleIds(WeaponUnit operatorUnit) {
        Set<Integer> ids = new HashSet<>();
        for (RadarUnit radarUnit : operatorUnit.getRadarUnits()) {
            if (radarUnit == null || radarUnit.isUiHide() || !radarUnit.isOn()) continue;
            radarUnit.getDetectedEntities().forEach((entityId, detectedObject) -> {
                ids.add(entityId);
                if (detectedObject != null && detectedObject.entity != null) {
                    ids.add(detectedObject.entity.m_19879_());
                }
            });
            Entity locked = radarUnit.getLockedEntity();
            if (locked != null) {
                ids.add(locked.m_19879_());
            }
        }
        return ids;
    }

    /**
     * Converts one world axis to a panel pixel. Example: mid 100, world 1000, centre 922 and 7.76
     * blocks per pixel give 100 + 78/7.76 ≈ 110.05, rounded to 110.
     */
    private static int worldToScreen(double world, double center, int mid, double blocksPerPixel) {
        return (int) Math.round(mid + (world - center) / blocksPerPixel);
    }

    /**
     * Restores every static field to its "nothing cached" value, so the next valid frame starts a
     * fresh solve.
     */
    private static void resetState() {
        lastSolveTick = Long.MIN_VALUE;
        lastVehicleId = Integer.MIN_VALUE;
        lastWeaponId = null;
        smoothImpact = null;
    }

    /**
     * Per-frame inputs from resolveContext. operatorUnit supplies radar and zoom data, launchUnit
     * and data feed the ballistic solver, and scopeHandCrank marks the scope-view path.
     */
    private record Context(AbstractVehicle vehicle, WeaponUnit operatorUnit,
                           @Nullable WeaponUnit launchUnit, @Nullable RVP_WeaponData data,
                           @Nullable ResourceLocation weaponId, boolean scopeHandCrank) {
    }
}
