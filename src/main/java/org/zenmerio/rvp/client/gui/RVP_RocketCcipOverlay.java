/*
 * Draws the rocket CCIP pipper each frame for a vehicle station whose selected weapon passes
 * isBallisticRocketWeapon. render blends the station's previous and current hit positions by
 * partialTick and projects the result to the screen. RVP_RocketCcipScreenState then smooths that
 * point per vehicle over real time, and the ring, centre dot and range text are drawn there.
 */
package org.zenmerio.rvp.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.rvp.client.state.RVP_ClientHitlState;
import org.zenmerio.rvp.client.state.RVP_RocketCcipScreenState;
import org.zenmerio.rvp.guidance.RVP_EnumGuidanceType;
import org.zenmerio.rvp.util.RVP_WeaponResolveHelper;
import org.zenmerio.rvp.weapon.core.RVP_WeaponBase;
import org.zenmerio.rvp.weapon.core.RVP_WeaponSensorHelper;
import org.zenmerio.rvp.weapon.data.RVP_EnumWeaponKind;
import org.zenmerio.rvp.weapon.data.RVP_WeaponData;
import org.zenmerio.vehicle.client.render.util.GuiHelper;
import org.zenmerio.vehicle.custom.part.data.WeaponUnitData;
import org.zenmerio.vehicle.util.VectorUtil;
import org.zenmerio.vehicle.vehicle.LocalVehiclePlayer;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;
import org.zenmerio.vehicle.vehicle.weapon.AbstractVehicleWeapon;
import org.zenmerio.vehicle.vehicle.weapon.VehicleRocket;

/**
 * The rocket CCIP pipper: a ring where the selected unguided rocket would land (the station's
 * weaponHitPos, which the rocket aim solves), with the slant range under it. The ring is eased
 * across the screen by RVP_RocketCcipScreenState, so the solver's steps do not make it jump.
 */
public final class RVP_RocketCcipOverlay implements IGuiOverlay {
    static final int COLOR = 0xFF6CFF6C;
    static final float RING_RADIUS = 6.0F;

    @Override
    public void render(ForgeGui gui, GuiGraphics graphics, float partialTick, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        LocalVehiclePlayer local = LocalVehiclePlayer.instance;
        // Nothing is drawn while the options flag f_92062_ is set, a screen is open, the player is
        // off a vehicle, or a HITL view is active.
        if (mc.f_91066_.f_92062_ || mc.f_91080_ != null || local == null || !local.onVehicle()
                || RVP_ClientHitlState.isActive()) {
            return;
        }
        WeaponUnit unit = local.getWeaponUnit();
        // Without a hit position there is nothing to mark.
        if (unit == null || unit.weaponHitPos == null
                || !isBallisticRocketWeapon(RVP_WeaponResolveHelper.currentPrimary(unit), unit)) {
            return;
        }
        // When there is no previous position, the blend starts from the current one.
        Vec3 previous = unit.weaponHitPosO != null ? unit.weaponHitPosO : unit.weaponHitPos;
        // partialTick is clamped to 0..1, so the blended point never goes past the two tick
        // positions.
        Vec3 hit = previous.m_165921_(unit.weaponHitPos, Mth.m_14036_(partialTick, 0.0F, 1.0F));
        Vec3 screen = VectorUtil.worldToScreen(hit);
        // Behind the camera the projection gives nothing to draw.
        if (screen == null || screen.f_82481_ < 0.0D) {
            return;
        }
        // Smoothing is keyed by the vehicle's entity id and fed System.nanoTime as its clock.
        RVP_RocketCcipScreenState.Position at = RVP_RocketCcipScreenState.smooth(local.vehicle.m_19879_(),
                (float) screen.f_82479_, (float) screen.f_82480_, System.nanoTime());
        GuiHelper.drawCircle(graphics.m_280168_(), at.x(), at.y(), RING_RADIUS, COLOR, 1.0F, 0.0F, 360.0F);
        int cx = Math.round(at.x());
        int cy = Math.round(at.y());
        graphics.m_280509_(cx - 1, cy - 1, cx + 1, cy + 1, COLOR);
        // Slant range is measured from the vehicle's position, not the camera, and rounded to
        // whole metres.
        String range = Math.round(hit.m_82554_(local.vehicle.m_20182_())) + " m";
        // The text is centred under the ring and starts 3 px below its edge, 6 + 3 px below the
        // centre.
        graphics.m_280056_(mc.f_91062_, range, cx - mc.f_91062_.m_92895_(range) / 2,
                cy + Math.round(RING_RADIUS) + 3, COLOR, true);
    }

    /**
     * An unguided rocket on a CCIP station: the vehicle mod's rocket, or an RVP rocket without
     * guidance.
     */
    public static boolean isBallisticRocketWeapon(@Nullable AbstractVehicleWeapon<?> weapon, @Nullable WeaponUnit unit) {
        // The station's effective sensor type must be CCIP before the weapon itself is looked at.
        if (weapon == null || unit == null
                || RVP_WeaponSensorHelper.effectiveSensorType(unit) != WeaponUnitData.FireControlSensorType.CCIP) {
            return false;
        }
        // Every vehicle-mod rocket counts as unguided.
        if (weapon instanceof VehicleRocket) {
            return true;
        }
        if (weapon instanceof RVP_WeaponBase rvp) {
            RVP_WeaponData data = rvp.getData();
            // An RVP weapon must be of rocket kind with guidance type NONE; any other weapon gives
            // false.
            return data.getWeaponKind() == RVP_EnumWeaponKind.ROCKET
                    && data.getGuidanceData().getGuidanceType() == RVP_EnumGuidanceType.NONE;
        }
        return false;
    }
}
