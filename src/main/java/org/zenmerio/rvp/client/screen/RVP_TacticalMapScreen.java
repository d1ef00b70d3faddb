/*
 * The screen's state is a world point (centerX, centerZ) shown at the map middle plus a zoom in
 * blocks per map pixel. The layout code builds a viewport from the real window size and a layout
 * in reference units, and every mouse position is converted to reference units through
 * viewport.mapX and mapY before any hit test. Ticks keep the centre on the player until a drag
 * turns following off. Rendering scales the pose to the viewport, draws tiles, chrome and ruler,
 * then hands the side panel to the optional tool, which also gets the first claim on mouse events.
 * The static helpers below serve other map views and keep no state.
 */
package org.zenmerio.rvp.client.screen;

import java.util.List;
import java.util.Set;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.scores.Team;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.rvp.RVP_MOD;
import org.zenmerio.rvp.client.RVP_Keys;
import org.zenmerio.rvp.client.map.RVP_TacticalMapCache;
import org.zenmerio.rvp.client.render.RVP_MapIconTexture;
import org.zenmerio.rvp.client.screen.tool.RVP_PodFireSupportMapTool;
import org.zenmerio.rvp.client.screen.tool.RVP_TacticalMapHost;
import org.zenmerio.rvp.client.screen.tool.RVP_TacticalMapTool;
import org.zenmerio.rvp.entity.projectile.RVP_BaseBullet;
import org.zenmerio.rvp.util.RVP_WeaponResolveHelper;
import org.zenmerio.rvp.weapon.core.RVP_WeaponBase;
import org.zenmerio.rvp.weapon.data.RVP_EnumWeaponKind;
import org.zenmerio.rvp.weapon.data.RVP_TargetingPodData;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.entity.vehicle.FixedWingVehicle;
import org.zenmerio.vehicle.entity.vehicle.RotaryWingVehicle;
import org.zenmerio.vehicle.entity.vehicle.TrackedVehicle;
import org.zenmerio.vehicle.entity.vehicle.WheeledVehicle;
import org.zenmerio.vehicle.entity.weapon.AerialBombEntity;
import org.zenmerio.vehicle.entity.weapon.AmmoEntity;
import org.zenmerio.vehicle.entity.weapon.MissileEntity;
import org.zenmerio.vehicle.entity.weapon.RocketEntity;
import org.zenmerio.vehicle.vehicle.LocalVehiclePlayer;

/**
 * The tactical map screen. Here are its map rules that the HUD map and the cockpit map share: the
 * icons, the relation colours of contacts and which rounds are shown. A colour of 0 means "do not
 * show".
 *
 * The screen draws the remembered terrain around the player at a 960x540 reference size, pans by
 * dragging and zooms with the wheel. When the weapon in use offers pod fire support, its tool takes
 * the side panel.
 */
public class RVP_TacticalMapScreen extends Screen implements RVP_TacticalMapHost {
    /**
     * Icon textures under textures/gui/map/ in this mod's namespace. The public ones are reachable
     * from any package, the rest only from within this one.
     */
    public static final ResourceLocation GPS_ICON = icon("gps");
    public static final ResourceLocation MONSTER_ICON = icon("monster");
    public static final ResourceLocation NORMAL_ICON = icon("normal");
    static final ResourceLocation MISSILE_ICON = icon("missile");
    static final ResourceLocation ROCKET_ICON = icon("rocket");
    static final ResourceLocation BOMB_ICON = icon("bomb");
    static final ResourceLocation FIXED_WING_ICON = icon("fixed_wing");
    static final ResourceLocation ROTARY_WING_ICON = icon("rotary_wing");
    static final ResourceLocation TRACKED_ICON = icon("tracked");
    static final ResourceLocation WHEELED_ICON = icon("wheeled");
    static final ResourceLocation VEHICLE_ICON = icon("vehicle");
    static final ResourceLocation PLAYER_ICON = icon("player");
    static final ResourceLocation CONTACT_ICON = icon("contact");

    /** Relation colours: own side, hostile, and everything else. */
    public static final int COLOR_FRIEND = 0xFF4FA3FF;
    public static final int COLOR_ENEMY = 0xFFFF4A3D;
    public static final int COLOR_NEUTRAL = 0xFFE6E6E6;
    /** Rounds the player's own vehicle fired. */
    public static final int COLOR_OWN_AMMO = 0xFFFFF08A;

    /**
     * Zoom limits: at 0.25 one block spans four map pixels, and at 32 one map pixel spans 32
     * blocks.
     */
    private static final double MIN_BLOCKS_PER_PIXEL = 0.25D;
    private static final double MAX_BLOCKS_PER_PIXEL = 32.0D;

    private RVP_TacticalViewport viewport;
    private RVP_TacticalLayout layout;
    /**
     * Null when the seated weapon offered no pod fire support at the first layout; every use of
     * the tool is guarded by a null test.
     */
    @Nullable
    private RVP_TacticalMapTool tool;
    /**
     * Kept separate from the tool being null, so a screen without a pod tool does not look for one
     * again on each resize.
     */
    private boolean toolChosen;
    private double centerX;
    private double centerZ;
    /** Follows the player until the map is dragged. */
    private boolean follow = true;
    /**
     * Set by a left click inside the map and cleared on any button release.
     */
    private boolean panning;
    /**
     * Starts at 2, so 100 map pixels cover 200 blocks.
     */
    private double blocksPerPixel = 2.0D;

    public RVP_TacticalMapScreen() {
        super(Component.m_237115_("screen.ywzj_rvp.tactical_map"));
    }

    @Override
    protected void m_7856_() {
        // The tool is chosen once, on the first layout; a resize keeps it.
        if (!toolChosen) {
            toolChosen = true;
            // The seat is read only at this moment, so a weapon switched later does not change the
            // tool while this screen stays open.
            tool = podFireSupportTool();
            if (tool != null) tool.initialize(this);
        }
        // Rebuilt each time this runs, resizes included, so scale and layout follow the new window
        // size.
        viewport = RVP_TacticalViewport.of(f_96543_, f_96544_);
        // A tool lays itself out from the map's top to its bottom, so its side panel is full height.
        layout = RVP_TacticalLayout.of(viewport.width(), viewport.height(), tool != null, tool != null, 0);
        // Recentres on the player at once, so the first frame is not drawn around the world origin
        // before the first tick.
        followPlayer();
    }

    /** The pod fire-support tool of the seat's selected RVP weapon, when its pod offers entries. */
    @Nullable
    private static RVP_TacticalMapTool podFireSupportTool() {
        LocalVehiclePlayer local = LocalVehiclePlayer.instance;
        // No local vehicle player, or a player not on a vehicle, means no weapon and therefore no
        // tool.
        RVP_WeaponBase weapon = local == null || !local.onVehicle() ? null
                : RVP_WeaponResolveHelper.currentPrimaryRvp(local.getWeaponUnit());
        RVP_TargetingPodData pod = weapon == null ? null : weapon.getData().getTargetingPodData();
        // A pod without fire-support entries gives no tool, just like having no pod.
        if (pod == null || pod.getFireSupportEntries().isEmpty()) return null;
        return new RVP_PodFireSupportMapTool(weapon.getData().getWeaponId().m_135815_(), pod.getFireSupportEntries());
    }

    private void followPlayer() {
        // Both the client field and its player are checked, so this does nothing when either is
        // null or when following is off.
        Player player = f_96541_ == null ? null : f_96541_.f_91074_;
        if (follow && player != null) {
            centerX = player.m_20185_();
            centerZ = player.m_20189_();
        }
    }

    /**
     * These host accessors give the tool the layout's edges in reference units.
     */
    @Override
    public int sideLeft() { return layout.sideLeft(); }

    @Override
    public int sideRight() { return layout.sideRight(); }

    @Override
    public int mapTop() { return layout.mapTop(); }

    @Override
    public int mapBottom() { return layout.mapBottom(); }

    @Override
    public Font font() { return f_96547_; }

    @Override
    public void m_86600_() {
        followPlayer();
        if (tool != null) tool.tick(this);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public void m_7861_() {
        // The frost is suspended whether or not a tool exists; after that, the tool gets its close
        // call.
        RVP_MapFrost.suspend();
        if (tool != null) tool.onClose();
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // The map key closes the map it opened.
        if (RVP_Keys.OPEN_GPS_PANEL.m_90832_(keyCode, scanCode)) {
            m_7379_();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    private boolean overClose(double x, double y) {
        // The close button is a square of buttonHeight at the map's top right, with exclusive
        // right and bottom edges. For example, mapRight 900 and height 20 cover x 880 to 899.
        int size = layout.buttonHeight();
        return x >= layout.mapRight() - size && x < layout.mapRight() && y >= layout.margin() && y < layout.margin() + size;
    }

    private boolean overMap(double x, double y) {
        // The map area in reference units, from the left margin to mapRight and from mapTop to
        // mapBottom, with exclusive right and bottom edges.
        return x >= layout.margin() && x < layout.mapRight() && y >= layout.mapTop() && y < layout.mapBottom();
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // These coordinates are in the reference space that the layout and the tool use.
        double x = viewport.mapX(mouseX);
        double y = viewport.mapY(mouseY);
        // The side panel belongs to the tool.
        if (tool != null && layout.overDrawer(x, y)) return tool.mouseClicked(this, x, y, button);
        // Tested before the map, so the close button wins wherever the two areas overlap.
        if (button == 0 && overClose(x, y)) {
            m_7379_();
            return true;
        }
        if (button == 0 && overMap(x, y)) {
            // Only the left button starts a pan; while this flag holds, the drag handler moves the
            // map.
            panning = true;
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        double x = viewport.mapX(mouseX);
        double y = viewport.mapY(mouseY);
        // Drag deltas are divided by the viewport scale to turn them into reference units. If the
        // tool consumes the drag, the map stays still.
        if (tool != null && tool.mouseDragged(this, x, y, button, dragX / viewport.scaleX(), dragY / viewport.scaleY())) {
            return true;
        }
        if (panning) {
            // Nothing in this class sets following back to true.
            follow = false;
            // The minus moves the world with the cursor. For example, dragging 10 pixels right at
            // scale 1 and 2 blocks per pixel moves the centre 20 blocks toward lower X.
            centerX -= dragX / viewport.scaleX() * blocksPerPixel;
            centerZ -= dragY / viewport.scaleY() * blocksPerPixel;
            return true;
        }
        return false;
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // Any button's release ends panning, before the tool sees the event.
        panning = false;
        return tool != null && tool.mouseReleased(this, viewport.mapX(mouseX), viewport.mapY(mouseY), button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        double x = viewport.mapX(mouseX);
        double y = viewport.mapY(mouseY);
        if (tool != null && layout.overDrawer(x, y)) return tool.mouseScrolled(this, x, y, delta);
        // Each wheel step zooms by a quarter, in (up) or out (down).
        blocksPerPixel = Mth.m_14008_(blocksPerPixel * (delta > 0 ? 0.8D : 1.25D), MIN_BLOCKS_PER_PIXEL, MAX_BLOCKS_PER_PIXEL);
        return true;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Fills the real window before the pose is scaled, so the background covers all of it.
        graphics.m_280509_(0, 0, f_96543_, f_96544_, 0xFF0A0C0E);
        PoseStack pose = graphics.m_280168_();
        pose.m_85836_();
        // From here on, drawing is in reference units. The pose is popped at the end, so later GUI
        // drawing is not scaled.
        pose.m_85841_(viewport.scaleX(), viewport.scaleY(), 1.0F);
        // The mouse position in reference units, used for the hover test on the close glyph and
        // passed to the tool.
        int x = (int) viewport.mapX(mouseX);
        int y = (int) viewport.mapY(mouseY);
        drawMap(graphics, partialTick);
        int margin = layout.margin();
        RVP_MapChrome.title(graphics, f_96547_, Component.m_237115_("screen.ywzj_rvp.tactical_map").getString(),
                margin, margin, layout.titleRight(), margin + layout.buttonHeight());
        int size = layout.buttonHeight();
        RVP_MapGlyph.CLOSE.draw(graphics, layout.mapRight() - size / 2, margin + size / 2, size * 2 / 3,
                overClose(x, y) ? RVP_MapChrome.ACCENT : RVP_MapChrome.INK);
        drawRuler(graphics);
        if (tool != null) {
            // The panel frosts the map drawn so far.
            RVP_MapFrost.capture(graphics);
            RVP_MapChrome.glass(graphics, layout.sideLeft(), layout.sideTop(), layout.sideRight(), layout.sideBottom());
            tool.renderOverlay(this, graphics, x, y, partialTick);
        }
        pose.m_85849_();
    }

    /** Terrain tiles and the player's mark, clipped to the map area, the map centre in its middle. */
    private void drawMap(GuiGraphics graphics, float partialTick) {
        int left = layout.margin();
        int right = layout.mapRight();
        int top = layout.mapTop();
        int bottom = layout.mapBottom();
        double midX = (left + right) / 2.0D;
        double midY = (top + bottom) / 2.0D;
        // Half the map's extent in blocks, which bounds the tiles fetched. For example, a
        // 600-pixel-wide map at 2 blocks per pixel gives 600 blocks either side of the centre.
        double halfW = (right - left) / 2.0D * blocksPerPixel;
        double halfH = (bottom - top) / 2.0D * blocksPerPixel;
        // Clips the tiles and the player mark to the map rectangle.
        RVP_MapChrome.scissor(graphics, left, top, right, bottom);
        PoseStack pose = graphics.m_280168_();
        pose.m_85836_();
        pose.m_252880_((float) midX, (float) midY, 0.0F);
        pose.m_85841_((float) (1.0D / blocksPerPixel), (float) (1.0D / blocksPerPixel), 1.0F);
        pose.m_85837_(-centerX, -centerZ, 0.0D);
        List<RVP_TacticalMapCache.TilePos> tiles = RVP_TacticalMapCache.getVisibleTiles(
                centerX - halfW, centerZ - halfH, centerX + halfW, centerZ + halfH);
        for (RVP_TacticalMapCache.TilePos tile : tiles) {
            ResourceLocation texture = RVP_TacticalMapCache.getTileTexture(tile);
            // A tile with no texture yet is skipped, and the background shows through.
            if (texture != null) {
                // Tiles are drawn at tile index times TILE_BLOCKS, in world block units, under the
                // transform pushed above.
                graphics.m_280411_(texture, tile.rx() * RVP_TacticalMapCache.TILE_BLOCKS, tile.rz() * RVP_TacticalMapCache.TILE_BLOCKS,
                        RVP_TacticalMapCache.TILE_BLOCKS, RVP_TacticalMapCache.TILE_BLOCKS, 0.0F, 0.0F,
                        RVP_TacticalMapCache.TILE_BLOCKS, RVP_TacticalMapCache.TILE_BLOCKS,
                        RVP_TacticalMapCache.TILE_BLOCKS, RVP_TacticalMapCache.TILE_BLOCKS);
            }
        }
        pose.m_85849_();
        Player player = f_96541_.f_91074_;
        if (player != null) {
            // Places the mark with the same mapping as the tiles, mid + (world − centre) /
            // blocksPerPixel, computed by hand. For example, centre 100, player X 140, 2 blocks
            // per pixel and mid 480 give px 500.
            int px = (int) Math.round(midX + (player.m_20185_() - centerX) / blocksPerPixel);
            int py = (int) Math.round(midY + (player.m_20189_() - centerZ) / blocksPerPixel);
            RVP_MapIconTexture.blitIcon(graphics, PLAYER_ICON, px, py,
                    RVP_TacticalLayout.trackedMarkerSize(viewport.width(), viewport.height()) / 4.0F,
                    COLOR_FRIEND, true, mapIconYaw(player.m_146908_()), true);
        }
        graphics.m_280618_();
    }

    /** A scale bar of a round length, at most 120 map pixels, in the map's bottom left corner. */
    private void drawRuler(GuiGraphics graphics) {
        // rulerMeters picks a length that fits in 120 map pixels at this zoom, and dividing by
        // blocksPerPixel turns it back into pixels. For example, 200 m at 2 blocks per pixel draws
        // 100 pixels.
        double meters = RVP_TacticalLayout.rulerMeters(blocksPerPixel, 120);
        int length = (int) Math.round(meters / blocksPerPixel);
        int x = layout.margin() + 6;
        int y = layout.mapBottom() - 8;
        graphics.m_280509_(x, y, x + length, y + 2, RVP_MapChrome.INK);
        // From 1000 up the label is in whole kilometres, truncated, so 1500 m shows "1 km".
        RVP_MapChrome.line(graphics, f_96547_, meters >= 1000 ? (long) (meters / 1000) + " km" : (long) meters + " m",
                x, y - 11, 120, RVP_MapChrome.TEXT);
    }

    private static ResourceLocation icon(String name) {
        return RVP_MOD.modLocation("textures/gui/map/" + name + ".png");
    }

    /**
     * The relation of a contact to the player: the player, its vehicle and team mates (a vehicle
     * by its driver) are friends; hostile mobs, other players and crewed vehicles are enemies; an
     * empty vehicle or anything else is neutral. Dead, removed or spectating entities give 0.
     */
    public static int relationColorForEntity(@Nullable Player player, @Nullable Entity entity) {
        if (entity == null || !entity.m_6084_() || entity.m_5833_()) {
            return 0;
        }
        // Without a player there is no side to compare, so every live contact is neutral.
        if (player == null) {
            return COLOR_NEUTRAL;
        }
        // Tested before the driver lookup, so this case holds even when the entity has no driver.
        if (entity == player || entity == player.m_20202_()) {
            return COLOR_FRIEND;
        }
        // A vehicle is judged by its driver, and any other entity by itself.
        Entity crew = entity instanceof AbstractVehicle vehicle ? vehicle.getDriver() : entity;
        if (crew == null) {
            return COLOR_NEUTRAL;
        }
        // A driver on the player's team makes the vehicle a friend; allied returns false when the
        // player has no team.
        if (crew == player || allied(player, crew)) {
            return COLOR_FRIEND;
        }
        // Players outside the team count as enemies, while entities that are neither Enemy nor
        // Player stay neutral.
        if (crew instanceof Enemy || crew instanceof Player) {
            return COLOR_ENEMY;
        }
        return COLOR_NEUTRAL;
    }

    /** Friends are shown as they move; other contacts only while a radar or a reveal holds them. */
    public static boolean isRealtimeVisibleRelation(int color) {
        // True only for friends; the enemy and neutral colours and 0 all give false.
        return color == COLOR_FRIEND;
    }

    /**
     * The colour of an RVP round: the player's own vehicle's rounds and friends' rounds always
     * show; others only while a radar sees them. Machine-gun bullets are never drawn.
     */
    public static int tacticalAmmoMarkerColor(@Nullable Player player, @Nullable AbstractVehicle playerVehicle,
            RVP_BaseBullet bullet, Set<Integer> radarVisibleIds) {
        // The machine-gun kind returns 0 before any relation check, so even the player's own
        // bullets of that kind are hidden.
        if (bullet == null || !bullet.m_6084_() || bullet.getWeaponKind() == RVP_EnumWeaponKind.MACHINEGUN) {
            return 0;
        }
        return ammoColor(player, playerVehicle, bullet.getShooterVehicle(), bullet.m_19879_(), radarVisibleIds);
    }

    /** The same rule for the vehicle mod's own missiles, rockets and bombs. */
    public static int tacticalBaseAmmoMarkerColor(@Nullable Player player, @Nullable AbstractVehicle playerVehicle,
            AmmoEntity ammo, Set<Integer> radarVisibleIds) {
        // Ammo other than missiles, rockets and aerial bombs returns 0.
        if (ammo == null || !ammo.m_6084_() || !isBaseOrdnance(ammo)) {
            return 0;
        }
        return ammoColor(player, playerVehicle, ammo.vehicle, ammo.m_19879_(), radarVisibleIds);
    }

    private static int ammoColor(@Nullable Player player, @Nullable AbstractVehicle playerVehicle,
            @Nullable AbstractVehicle shooter, int id, Set<Integer> radarVisibleIds) {
        // Tested first, so own rounds keep their own colour instead of the friend colour.
        if (shooter != null && shooter == playerVehicle) {
            return COLOR_OWN_AMMO;
        }
        if (shooter != null && relationColorForEntity(player, shooter) == COLOR_FRIEND) {
            return COLOR_FRIEND;
        }
        // Rounds that are not friendly, or that have no shooter vehicle, show as enemy only while
        // their id is in the radar set. A null set hides them.
        return radarVisibleIds != null && radarVisibleIds.contains(id) ? COLOR_ENEMY : 0;
    }

    /** The vehicle mod's guided or heavy rounds: missiles, rockets and aerial bombs. */
    public static boolean isBaseOrdnance(Entity entity) {
        return entity instanceof MissileEntity || entity instanceof RocketEntity || entity instanceof AerialBombEntity;
    }

    public static ResourceLocation resolveMissileIcon(RVP_BaseBullet bullet) {
        // Every kind other than ROCKET or BOMB gets the missile icon.
        RVP_EnumWeaponKind kind = bullet.getWeaponKind();
        if (kind == RVP_EnumWeaponKind.ROCKET) {
            return ROCKET_ICON;
        }
        return kind == RVP_EnumWeaponKind.BOMB ? BOMB_ICON : MISSILE_ICON;
    }

    public static ResourceLocation resolveVehicleIcon(AbstractVehicle vehicle) {
        // Tests run in order and the first match wins; a vehicle that matches none of these types
        // gets the generic icon.
        if (vehicle instanceof FixedWingVehicle) {
            return FIXED_WING_ICON;
        }
        if (vehicle instanceof RotaryWingVehicle) {
            return ROTARY_WING_ICON;
        }
        if (vehicle instanceof TrackedVehicle) {
            return TRACKED_ICON;
        }
        return vehicle instanceof WheeledVehicle ? WHEELED_ICON : VEHICLE_ICON;
    }

    public static ResourceLocation resolveFallbackEntityIcon(Entity entity) {
        return entity instanceof Player ? PLAYER_ICON : CONTACT_ICON;
    }

    /**
     * The icon's turn on a north-up map, where the icon art points up (north). Minecraft yaw 0
     * faces south, so yaw 0 turns the icon half round; the result is kept to -180..180.
     */
    public static float mapIconYaw(float entityYaw) {
        // For example, yaw 90 gives 270, which wraps to -90.
        return Mth.m_14177_(entityYaw + 180.0F);
    }

    private static boolean allied(Player player, Entity other) {
        Team team = player.m_5647_();
        // A player without a team has no allies. The other entity's team is passed as found, and
        // it may be null.
        return team != null && team.m_83536_(other.m_5647_());
    }
}
