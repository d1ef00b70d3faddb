/*
 * Draws a CCIP impact marker in the world for the local player's vehicle weapon: a ring around the
 * predicted impact point that follows the terrain, plus a short upright line rising from that
 * point. Each frame, onRenderLevelStage runs a chain of checks and returns at the first one that
 * fails, logging the reason through diag. The checks cover the vehicle, weapon unit, fire-control
 * state, CCIP sensor, vehicle and weapon pairing, explosion radius, hit position and ground
 * contact. drawMarker sizes the ring and line from camera distance and marker data, samples
 * terrain heights around the ring through surfaceY, smooths them, and submits all quads in one
 * batch. diag keeps its throttle state in two static fields shared across frames.
 */
package org.zenmerio.rvp.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;
import org.zenmerio.rvp.client.map.RVP_TacticalMapCache;
import org.zenmerio.rvp.client.state.RVP_ClientFcsState;
import org.zenmerio.rvp.util.RVP_WeaponResolveHelper;
import org.zenmerio.rvp.weapon.core.RVP_WeaponBase;
import org.zenmerio.rvp.weapon.core.RVP_WeaponSensorHelper;
import org.zenmerio.rvp.weapon.data.RVP_CcipMarkerData;
import org.zenmerio.rvp.weapon.data.RVP_EnumWeaponKind;
import org.zenmerio.rvp.weapon.data.RVP_Explosion;
import org.zenmerio.vehicle.custom.part.data.WeaponUnitData;
import org.zenmerio.vehicle.custom.weapon.data.VehicleAerialBombWeaponData;
import org.zenmerio.vehicle.custom.weapon.data.VehicleRocketWeaponData;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.entity.vehicle.FixedWingVehicle;
import org.zenmerio.vehicle.entity.vehicle.RotaryWingVehicle;
import org.zenmerio.vehicle.entity.vehicle.TrackedVehicle;
import org.zenmerio.vehicle.entity.vehicle.WheeledVehicle;
import org.zenmerio.vehicle.vehicle.LocalVehiclePlayer;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;
import org.zenmerio.vehicle.vehicle.weapon.AbstractVehicleWeapon;
import org.zenmerio.vehicle.vehicle.weapon.VehicleAerialBomb;
import org.zenmerio.vehicle.vehicle.weapon.VehicleRocket;

/**
 * Subscribes on the Forge event bus for the client only, so the bus calls onRenderLevelStage
 * without any explicit registration.
 */
@Mod.EventBusSubscriber(value = Dist.CLIENT, modid = "ywzj_rvp", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RVP_CcipGroundMarkerOverlay {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Number of points on the ring; each adjacent pair can become one quad, and the last point
     * joins back to the first.
     */
    private static final int RING_SEGMENTS = 48;
    /**
     * Used when the projection matrix gives no usable scale; the fallback scale is then 1/0.7,
     * about 1.43.
     */
    private static final double FALLBACK_TAN_HALF_FOV = 0.7;
    // Maximum height difference between the hit point and the surface for the hit to count as ground.
    private static final double GROUND_TOLERANCE = 1.5;
    // Diagnostics: "drawn" is logged once, other reasons at most once per second.
    private static final boolean DIAG_ENABLED = true;
    /**
     * Time of the last written diagnostic, shared by every reason, so it gates all logs, including
     * the one-time drawn log.
     */
    private static long diagLastMs = 0L;
    /**
     * Set only when a drawn diagnostic is actually written, and never cleared by this class.
     */
    private static boolean diagDrawnLogged = false;

    private RVP_CcipGroundMarkerOverlay() {
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // Every other stage returns at once, so the marker is drawn a single time per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        // Skips the frame when there is no player or level, when the f_92062_ option is set, or
        // when f_91080_ holds a value.
        if (player == null || mc.f_91073_ == null || mc.f_91066_.f_92062_ || mc.f_91080_ != null) {
            return;
        }
        LocalVehiclePlayer lvp = LocalVehiclePlayer.instance;
        // Requires the player to be riding an AbstractVehicle, bound as vehicle for the checks and
        // logs below.
        if (lvp == null || !lvp.onVehicle() || !(player.m_20202_() instanceof AbstractVehicle vehicle)) {
            return;
        }

        WeaponUnit operatorUnit = lvp.getWeaponUnit();
        if (operatorUnit == null || operatorUnit.getCurrentWeapon().isEmpty()) {
            if (DIAG_ENABLED) {
                diag("noWeaponUnit", vehicle, null, null, null, 0.0F);
            }
            return;
        }
        // A destroyed fire-control system shows no marker.
        if (RVP_ClientFcsState.isDestroyed(operatorUnit)) {
            if (DIAG_ENABLED) {
                diag("fcs_destroyed", vehicle, operatorUnit, null, null, 0.0F);
            }
            return;
        }
        WeaponUnitData.FireControlSensorType sensor = RVP_WeaponSensorHelper.effectiveSensorType(operatorUnit);
        // Resolved before the sensor check so that the diagnostics can name the weapon even when
        // the sensor is not CCIP.
        AbstractVehicleWeapon<?> currentWeapon = RVP_WeaponResolveHelper.currentPrimary(operatorUnit);
        if (sensor != WeaponUnitData.FireControlSensorType.CCIP) {
            if (DIAG_ENABLED) {
                diag("sensor=" + sensor, vehicle, operatorUnit, currentWeapon, null, 0.0F);
            }
            return;
        }
        if (!supportsVehicleWeapon(vehicle, currentWeapon)) {
            if (DIAG_ENABLED) {
                diag("unsupported", vehicle, operatorUnit, currentWeapon, null, 0.0F);
            }
            return;
        }
        float radius = resolveExplosionRadius(currentWeapon);
        // A radius up to 0.05 blocks counts as no explosion, so a weapon without explosion data
        // (radius 0) draws nothing.
        if (radius <= 0.05F) {
            if (DIAG_ENABLED) {
                diag("radius=0", vehicle, operatorUnit, currentWeapon, null, radius);
            }
            return;
        }
        RVP_CcipMarkerData marker = resolveMarkerData(currentWeapon);

        Vec3 hit = operatorUnit.weaponHitPos;
        if (hit == null) {
            if (DIAG_ENABLED) {
                diag("hit=null", vehicle, operatorUnit, currentWeapon, null, radius);
            }
            return;
        }
        float partialTick = event.getPartialTick();
        Vec3 previous = operatorUnit.weaponHitPosO;
        // Blends the previous and current hit positions by the partial tick, clamped to 0..1, so
        // the marker moves smoothly between ticks; with no previous position the current hit is
        // used as is.
        Vec3 impact = previous != null
                ? previous.m_165921_(hit, Mth.m_14036_(partialTick, 0.0F, 1.0F))
                : hit;

        if (!isOnGround(mc.f_91073_, impact)) {
            if (DIAG_ENABLED) {
                diag("notGround", vehicle, operatorUnit, currentWeapon, impact, radius);
            }
            return;
        }

        drawMarker(event, mc.f_91073_, impact, radius, marker);
        if (DIAG_ENABLED) {
            diag("drawn", vehicle, operatorUnit, currentWeapon, impact, radius);
        }
    }

    /**
     * Ground vehicles (tracked, wheeled) qualify only with rockets, and aircraft (fixed or rotary
     * wing) only with bombs; any other vehicle type, or a null weapon, returns false.
     */
    private static boolean supportsVehicleWeapon(AbstractVehicle vehicle, AbstractVehicleWeapon<?> weapon) {
        if (weapon == null) {
            return false;
        }
        if (vehicle instanceof TrackedVehicle || vehicle instanceof WheeledVehicle) {
            return isRocket(weapon);
        }
        if (vehicle instanceof FixedWingVehicle || vehicle instanceof RotaryWingVehicle) {
            return isBomb(weapon);
        }
        return false;
    }

    private static boolean isRocket(AbstractVehicleWeapon<?> weapon) {
        if (weapon instanceof VehicleRocket) {
            return true;
        }
        // RVP weapons are classified by the weapon kind stored in their data, not by their class.
        return weapon instanceof RVP_WeaponBase rvp
                && rvp.getData().getWeaponKind() == RVP_EnumWeaponKind.ROCKET;
    }

    private static boolean isBomb(AbstractVehicleWeapon<?> weapon) {
        if (weapon instanceof VehicleAerialBomb) {
            return true;
        }
        return weapon instanceof RVP_WeaponBase rvp
                && rvp.getData().getWeaponKind() == RVP_EnumWeaponKind.BOMB;
    }

    /**
     * Checks rocket data, then bomb data, then RVP explosion data. A rocket or bomb with null data
     * falls through to the RVP check, and anything unmatched yields 0, which the caller treats as
     * no marker.
     */
    private static float resolveExplosionRadius(AbstractVehicleWeapon<?> weapon) {
        if (weapon instanceof VehicleRocket rocket && rocket.getData() != null) {
            return ((VehicleRocketWeaponData) rocket.getData()).getExplosion().radius;
        }
        if (weapon instanceof VehicleAerialBomb bomb && bomb.getData() != null) {
            return ((VehicleAerialBombWeaponData) bomb.getData()).getExplosion().radius;
        }
        if (weapon instanceof RVP_WeaponBase rvp) {
            RVP_Explosion explosion = rvp.getData().getExplosionData();
            return explosion != null ? explosion.radius : 0.0F;
        }
        return 0.0F;
    }

    /**
     * Only RVP weapons carry their own marker tuning; every other weapon, and an RVP weapon with
     * null data, gets DEFAULT.
     */
    private static RVP_CcipMarkerData resolveMarkerData(AbstractVehicleWeapon<?> weapon) {
        if (weapon instanceof RVP_WeaponBase rvp && rvp.getData() != null) {
            return rvp.getData().getCcipMarkerData();
        }
        return RVP_CcipMarkerData.DEFAULT;
    }

    // Uses the loaded chunk's heightmap; otherwise falls back to the tactical map's cached height.
    private static Integer surfaceY(Level level, int x, int z) {
        // The y of 0 only selects the chunk column. For a column outside a loaded chunk the cache
        // is used, and it may return null when the height is unknown.
        if (level.m_46805_(new BlockPos(x, 0, z))) {
            return level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z);
        }
        return RVP_TacticalMapCache.getCachedHeight(x, z);
    }

    private static boolean isOnGround(Level level, Vec3 hit) {
        // Floors both horizontal coordinates to find the block column. Example: a hit at y 64.8
        // over surface 64 differs by 0.8, within 1.5, so it counts as ground; an unknown surface
        // never does.
        Integer surface = surfaceY(level, Mth.m_14107_(hit.f_82479_), Mth.m_14107_(hit.f_82481_));
        return surface != null && Math.abs(hit.f_82480_ - surface) <= GROUND_TOLERANCE;
    }

    private static void drawMarker(RenderLevelStageEvent event, Level level, Vec3 impact, float radius,
            RVP_CcipMarkerData marker) {
        Camera camera = event.getCamera();
        Vec3 cameraPos = camera.m_90583_();
        // The camera-to-impact distance drives every size below, so the marker stays readable as
        // the camera moves away; each size is clamped to the marker's min and max.
        double centerDistance = cameraPos.m_82554_(impact);
        float width = (float) Mth.m_14008_(centerDistance * marker.getRingWidthPerBlock(),
                marker.getRingMinWidth(), marker.getRingMaxWidth());
        float lineWidth = (float) Mth.m_14008_(centerDistance * marker.getLineWidthPerBlock(),
                marker.getLineMinWidth(), marker.getLineMaxWidth());
        // In a standard perspective matrix this element is 1/tan(half vertical FOV). The negated
        // comparison also catches NaN.
        double projectionM11 = event.getProjectionMatrix().m11();
        if (!(projectionM11 > 0.0001D) || !Double.isFinite(projectionM11)) {
            projectionM11 = 1.0D / FALLBACK_TAN_HALF_FOV;
        }
        // At distance d the view spans 2·d/m11 blocks vertically, so the line covers a fixed
        // fraction of screen height. Example: d 100, fraction 0.05 and m11 1.43 give about 7
        // blocks before clamping.
        double lineHeight = Mth.m_14008_(
                centerDistance * marker.getLineHeightScreenFraction() * 2.0D / projectionM11,
                marker.getLineMinHeight(), marker.getLineMaxHeight());

        double physicalRadius = radius * marker.getRadiusScale();
        double minimumRadius = centerDistance * marker.getMinRingScreenFraction() / projectionM11;
        // Combines the blast radius and the screen-based minimum in quadrature, so the ring is
        // never smaller than either. Example: physical 4 and minimum 3 give 5.
        double ringRadius = Math.sqrt(physicalRadius * physicalRadius + minimumRadius * minimumRadius);

        Integer impactSurface = surfaceY(level, Mth.m_14107_(impact.f_82479_), Mth.m_14107_(impact.f_82481_));
        // Without a height to clamp against, the whole marker is skipped.
        if (impactSurface == null) {
            return;
        }

        double[] ringX = new double[RING_SEGMENTS];
        double[] ringY = new double[RING_SEGMENTS];
        double[] ringZ = new double[RING_SEGMENTS];
        boolean[] visible = new boolean[RING_SEGMENTS];

        // Sample the surface height under each ring point; points without a known surface stay hidden.
        double angleStep = Math.PI * 2.0D / RING_SEGMENTS;
        // Point i sits at angle i·2π/48 on the ring, placed at the surface height of its block
        // column so the ring follows the terrain.
        for (int i = 0; i < RING_SEGMENTS; i++) {
            double angle = angleStep * i;
            double worldX = impact.f_82479_ + Math.cos(angle) * ringRadius;
            double worldZ = impact.f_82481_ + Math.sin(angle) * ringRadius;
            Integer surface = surfaceY(level, Mth.m_14107_(worldX), Mth.m_14107_(worldZ));
            if (surface != null) {
                ringX[i] = worldX;
                ringY[i] = surface;
                ringZ[i] = worldZ;
                visible[i] = true;
            }
        }

        // Average each sample with its visible neighbours, clamp it around the impact surface
        // height and lift it slightly above the ground.
        double[] smoothY = ringY.clone();
        // Neighbours wrap around, so index 0 uses 47 and 1. Averaging reads the unsmoothed ringY,
        // so loop order does not matter. Example: 64, 65 and 66 average to 65; with impact surface
        // 64 and a clamp of 0.5 the point becomes 64.5 plus the lift.
        for (int i = 0; i < RING_SEGMENTS; i++) {
            if (!visible[i]) {
                continue;
            }
            int previous = (i + RING_SEGMENTS - 1) % RING_SEGMENTS;
            int next = (i + 1) % RING_SEGMENTS;
            double sum = ringY[i];
            int count = 1;
            if (visible[previous]) {
                sum += ringY[previous];
                count++;
            }
            if (visible[next]) {
                sum += ringY[next];
                count++;
            }
            double smoothed = sum / count;
            smoothY[i] = Mth.m_14008_(smoothed, impactSurface - marker.getHeightClamp(), impactSurface + marker.getHeightClamp())
                    + marker.getSurfaceLift();
        }

        // The upright line is a flat quad turned toward the camera: its half-width offset is
        // perpendicular to the horizontal camera-to-impact direction. Example: dx 3 and dz 4 give
        // the unit normal (-0.8, 0.6), scaled by half the line width.
        double dx = impact.f_82479_ - cameraPos.f_82479_;
        double dz = impact.f_82481_ - cameraPos.f_82481_;
        double horizontalLength = Math.sqrt(dx * dx + dz * dz);
        double lineNormalX;
        double lineNormalZ;
        // With the camera almost straight above the impact there is no horizontal direction, so
        // the offset is placed along z.
        if (horizontalLength < 0.0001D) {
            lineNormalX = 0.0D;
            lineNormalZ = lineWidth * 0.5D;
        } else {
            lineNormalX = -dz / horizontalLength * lineWidth * 0.5D;
            lineNormalZ = dx / horizontalLength * lineWidth * 0.5D;
        }

        Minecraft mc = Minecraft.m_91087_();
        // Flush pending buffered geometry before drawing.
        mc.m_91269_().m_110104_().m_109911_();
        // Draw with the event's pose as the model-view matrix.
        PoseStack view = RenderSystem.getModelViewStack();
        // The stack is pushed before the pose is loaded, and the finally block pops and reapplies
        // it, so the previous model-view matrix comes back even if drawing throws.
        view.m_85836_();
        try {
            view.m_166856_();
            view.m_252931_(event.getPoseStack().m_85850_().m_252922_());
            RenderSystem.applyModelViewMatrix();

            // The depth test lets terrain in front hide the marker. With depth writes off, the
            // translucent quads hide nothing else, and with culling off both faces show.
            RenderSystem.enableDepthTest();
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableCull();
            RenderSystem.depthMask(false);
            RenderSystem.setShader(GameRenderer::m_172811_);

            BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
            // All ring quads and the line quad share this one batch, uploaded in a single call.
            buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
            for (int i = 0; i < RING_SEGMENTS; i++) {
                int next = (i + 1) % RING_SEGMENTS;
                // A segment is drawn only when both of its endpoints have a known surface, which
                // leaves gaps where terrain height is unknown.
                if (!visible[i] || !visible[next]) {
                    continue;
                }
                appendGroundSegment(buffer, cameraPos, ringX[i], smoothY[i], ringZ[i],
                        ringX[next], smoothY[next], ringZ[next], width, marker.getRingColor());
            }
            appendVerticalLine(buffer, cameraPos, impact, lineNormalX, lineNormalZ, lineHeight,
                    marker.getLineBottomColor(), marker.getLineTopColor());
            BufferUploader.m_231202_(buffer.m_231175_());

            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            RenderSystem.disableBlend();
        } finally {
            view.m_85849_();
            RenderSystem.applyModelViewMatrix();
        }
    }

    /**
     * Turns one ring segment into a band of the given width, offset on both sides perpendicular to
     * it in the horizontal plane. Each endpoint keeps its own height, so the band tilts with the
     * terrain. A zero-length segment adds no vertices, which keeps the QUADS batch in groups of
     * four.
     */
    private static void appendGroundSegment(BufferBuilder buffer, Vec3 camera, double x0, double y0, double z0,
            double x1, double y1, double z1, float width, int color) {
        double dx = x1 - x0;
        double dz = z1 - z0;
        double length = Math.sqrt(dx * dx + dz * dz);
        if (length < 0.0001D) {
            return;
        }
        double offsetX = -dz / length * width * 0.5D;
        double offsetZ = dx / length * width * 0.5D;
        vertex(buffer, camera, x0 + offsetX, y0, z0 + offsetZ, color);
        vertex(buffer, camera, x1 + offsetX, y1, z1 + offsetZ, color);
        vertex(buffer, camera, x1 - offsetX, y1, z1 - offsetZ, color);
        vertex(buffer, camera, x0 - offsetX, y0, z0 - offsetZ, color);
    }

    /**
     * Builds a quad rising height blocks from the impact point, with separate bottom and top
     * colours so the colour fades along it.
     */
    private static void appendVerticalLine(BufferBuilder buffer, Vec3 camera, Vec3 impact,
            double normalX, double normalZ, double height, int bottomColor, int topColor) {
        double bottomY = impact.f_82480_;
        double topY = impact.f_82480_ + height;
        vertex(buffer, camera, impact.f_82479_ + normalX, bottomY, impact.f_82481_ + normalZ, bottomColor);
        vertex(buffer, camera, impact.f_82479_ + normalX, topY, impact.f_82481_ + normalZ, topColor);
        vertex(buffer, camera, impact.f_82479_ - normalX, topY, impact.f_82481_ - normalZ, topColor);
        vertex(buffer, camera, impact.f_82479_ - normalX, bottomY, impact.f_82481_ - normalZ, bottomColor);
    }

    /**
     * Positions are sent relative to the camera to match the event pose. Example: ARGB 0x80FF0000
     * gives red 1.0, green 0, blue 0 and alpha 128/255 ≈ 0.5; the unsigned shift keeps alpha
     * non-negative.
     */
    private static void vertex(BufferBuilder buffer, Vec3 camera, double x, double y, double z, int argb) {
        buffer.m_5483_((float) (x - camera.f_82479_), (float) (y - camera.f_82480_), (float) (z - camera.f_82481_))
                .m_85950_(((argb >> 16) & 0xFF) / 255.0F, ((argb >> 8) & 0xFF) / 255.0F,
                        (argb & 0xFF) / 255.0F, (argb >>> 24) / 255.0F)
                .m_5752_();
    }

    // Logs why the marker was or was not drawn, with a short state snapshot.
    private static void diag(String reason, AbstractVehicle vehicle, WeaponUnit unit,
            AbstractVehicleWeapon<?> weapon, Vec3 impact, float radius) {
        // An already logged drawn reason is dropped before the timer check, so it never moves
        // diagLastMs.
        if ("drawn".equals(reason) && diagDrawnLogged) {
            return;
        }
        long now = System.currentTimeMillis();
        // All reasons share one timer, so a message within a second of any earlier one is dropped;
        // a drawn message may therefore wait for a later frame.
        if (now - diagLastMs < 1000L) {
            return;
        }
        diagLastMs = now;
        if ("drawn".equals(reason)) {
            diagDrawnLogged = true;
        }
        Minecraft mc = Minecraft.m_91087_();
        String detail = "";
        // The surface detail is added only when an impact exists; dist is measured from the
        // vehicle, not from the camera.
        if (impact != null && mc.f_91073_ != null) {
            int x = Mth.m_14107_(impact.f_82479_);
            int z = Mth.m_14107_(impact.f_82481_);
            Integer surface = surfaceY(mc.f_91073_, x, z);
            detail = String.format(" surface=%s delta=%s chunk=%s dist=%.1f",
                    surface, surface == null ? "?" : String.format("%.2f", impact.f_82480_ - surface),
                    mc.f_91073_.m_46805_(new BlockPos(x, 0, z)),
                    Math.sqrt(vehicle.m_20182_().m_82557_(impact)));
        }
        LOGGER.info("[RVP][CcipMarker] reason={} vehicle={} unit={} weapon={} sensor={} hit={} radius={}{}",
                reason, vehicle.getClass().getSimpleName(),
                unit == null ? "null" : unit.getId(),
                weapon == null ? "null" : weapon.getClass().getSimpleName(),
                unit == null ? "?" : RVP_WeaponSensorHelper.effectiveSensorType(unit),
                impact, radius, detail);
    }
}
