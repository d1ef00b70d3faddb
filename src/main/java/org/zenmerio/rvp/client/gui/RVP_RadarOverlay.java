/*
 * Draws the radar scope each frame from the main RadarUnit of the local player's station. render
 * finds the shown radar, places the scope from the screen size and draws the rings, plus the
 * interpolated sweep when there is no lock. It then maps each detected contact through
 * scopePosition and adds the range and lock labels. The static helpers hold the geometry and can
 * be called on their own.
 */
package org.zenmerio.rvp.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.rvp.client.state.RVP_ClientHitlState;
import org.zenmerio.vehicle.client.render.util.GuiHelper;
import org.zenmerio.vehicle.vehicle.LocalVehiclePlayer;
import org.zenmerio.vehicle.vehicle.part.RadarUnit;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;

/**
 * The radar scope (overlay ywzj_rvp:rvp_radar), bottom left: the main radar of the player's
 * station while it is on and shown. Contacts sit at their bearing relative to the radar, their
 * distance scaled to the scan range; the sweep line turns with the radar until a lock is held.
 */
public final class RVP_RadarOverlay implements IGuiOverlay {
    static final int COLOR = 0xDD00FF00;
    static final int COLOR_DIM = 0x6600FF00;
    static final int COLOR_LOCK = 0xFFFF4A3D;
    private static final int MARGIN = 8;

    @Override
    public void render(ForgeGui gui, GuiGraphics graphics, float partialTick, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        // The scope is hidden while a HITL view is active, and while the options flag f_92062_ is
        // set.
        if (mc.f_91066_.f_92062_ || RVP_ClientHitlState.isActive()) {
            return;
        }
        RadarUnit radar = shownRadar(LocalVehiclePlayer.instance);
        if (radar == null) {
            return;
        }
        int radius = scopeRadius(width, height);
        int cx = MARGIN + radius;
        // For a 480x270 GUI the radius is 27 and the centre sits at x 35. The scope ends above one
        // font line plus 2 px, which leaves room for the range label.
        int cy = height - MARGIN - radius - mc.f_91062_.f_92710_ - 2;
        PoseStack pose = graphics.m_280168_();
        GuiHelper.drawCircle(pose, cx, cy, radius, COLOR, 1.0F, 0.0F, 360.0F);
        GuiHelper.drawCircle(pose, cx, cy, radius * 0.5F, COLOR_DIM, 1.0F, 0.0F, 360.0F);
        graphics.m_280509_(cx - 1, cy - 1, cx + 1, cy + 1, COLOR);

        // Held at 1 m or more, so scopePosition never divides by a zero range.
        double range = Math.max(1.0D, radar.getMaxScanDistance());
        Entity locked = radar.getLockedEntity();
        if (locked == null) {
            // Interpolated between the radar's last and current yaw, so the sweep moves smoothly
            // between ticks.
            float angle = computeScanAngle(radar, partialTick, radar.yRotO, radar.getYRot());
            pose.m_85836_();
            pose.m_252880_(cx, cy, 0.0F);
            // The scope's up is the radar's forward, so angle 0 points up.
            pose.m_252781_(Axis.f_252403_.m_252977_(angle - 180.0F));
            // A 1 px line along +y from the centre, turned into place by the rotation above.
            graphics.m_280509_(0, 0, 1, radius, COLOR);
            pose.m_85849_();
        }
        for (RadarUnit.DetectedObject contact : radar.getDetectedEntities().values()) {
            // A live entity is placed at its interpolated position; a contact without an entity
            // falls back to where it was detected.
            Vec3 pos = contact.entity != null ? contact.entity.m_20318_(partialTick) : contact.detectedPosition;
            int[] at = scopePosition(radar, pos, range, radius);
            if (at == null) {
                continue;
            }
            // Only the locked contact's square is red and 5 px wide; the others are 3 px, since
            // half is 2 or 1 around the centre pixel.
            boolean isLocked = locked != null && contact.entity == locked;
            int half = isLocked ? 2 : 1;
            graphics.m_280509_(cx + at[0] - half, cy + at[1] - half, cx + at[0] + half + 1, cy + at[1] + half + 1,
                    isLocked ? COLOR_LOCK : COLOR);
        }
        RVP_EodasHudMask.drawRadarLabel(graphics, mc.f_91062_, rangeLabel(range), cx, cy + radius + 2, COLOR);
        if (locked != null) {
            // The lock distance is measured from the radar's world position, not from the
            // player's.
            double distance = locked.m_20182_().m_82554_(radar.worldRadarPosition());
            RVP_EodasHudMask.drawRadarLabel(graphics, mc.f_91062_, lockLabel(distance), cx,
                    cy - radius - mc.f_91062_.f_92710_ - 2, COLOR_LOCK);
        }
    }

    /** The main radar of the player's station, when it is on and not hidden from the UI. */
    @Nullable
    static RadarUnit shownRadar(@Nullable LocalVehiclePlayer local) {
        if (local == null || !local.onVehicle()) {
            return null;
        }
        WeaponUnit unit = local.getWeaponUnit();
        RadarUnit radar = unit == null ? null : unit.getMainRadarUnit();
        return radar != null && radar.isOn() && !radar.isUiHide() ? radar : null;
    }

    /** A tenth of the shorter screen side, kept to 24..56 px. */
    static int scopeRadius(int width, int height) {
        return Mth.m_14045_(Math.min(width, height) / 10, 24, 56);
    }

    /**
     * Scope offset of a world position from the centre: forward up, right to the right, the
     * distance scaled so the scan range reaches the rim; contacts beyond it sit on the rim.
     */
    @Nullable
    static int[] scopePosition(RadarUnit radar, @Nullable Vec3 world, double range, int radius) {
        if (world == null) {
            return null;
        }
        Vec3 local = radar.worldVecToLocalVec(world.m_82546_(radar.worldRadarPosition()));
        double horizontal = Math.sqrt(local.f_82479_ * local.f_82479_ + local.f_82481_ * local.f_82481_);
        // A point straight above or below the radar maps to the centre, which also avoids dividing
        // by zero.
        if (horizontal < 1.0E-6D) {
            return new int[] {0, 0};
        }
        // Height is ignored. With range 2000 and radius 40, a contact 500 m out gets 500 * 0.02 =
        // 10 px, and one 3000 m out is capped at 40 px, the rim.
        double scale = Math.min(1.0D, horizontal / range) * radius / horizontal;
        // Local +z is forward and +x is left, so both flip on the way to screen right and up.
        return new int[] {(int) Math.round(-local.f_82479_ * scale), (int) Math.round(-local.f_82481_ * scale)};
    }

    static String rangeLabel(double range) {
        // 1500 m reads "1.5 km" and 800.4 m reads "800 m"; Locale.ROOT keeps the decimal point a
        // dot in every locale.
        return range >= 1000.0D
                ? String.format(Locale.ROOT, "%.1f km", range / 1000.0D)
                : Math.round(range) + " m";
    }

    static String lockLabel(double distance) {
        return "LOCK " + Math.round(distance) + " m";
    }

    /**
     * The sweep's bearing in degrees from the radar's forward, 0..360, at partialTick between
     * yRotO and yRot. A radar that turns all the way round takes the short way across 0; a sector
     * radar sweeps back and forth, so it is interpolated straight.
     */
    public static float computeScanAngle(RadarUnit radar, float partialTick, float yRotO, float yRot) {
        // A null radar, or one whose yaw limits span less than 360 degrees, counts as a sector
        // radar.
        boolean fullSweep = radar != null && radar.getYRotMax() - radar.getYRotMin() >= 360.0F;
        float angle = fullSweep
                ? yRotO + Mth.m_14177_(yRot - yRotO) * partialTick
                : Mth.m_14179_(partialTick, yRotO, yRot);
        // Java's % keeps the sign, so -30 stays -30 here and the next line lifts it to 330.
        angle %= 360.0F;
        return angle < 0.0F ? angle + 360.0F : angle;
    }
}
