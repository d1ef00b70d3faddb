/*
 * When the client leaves a fixed- or rotary-wing seat's scope view while HITL mode is inactive,
 * points the camera and player back to the seat's forward view. beforeViewChange receives the
 * target view flags and calls reset. reset checks the local riding state and builds a body
 * rotation from the vehicle orientation turned by the seat's yaw offset. It writes the resulting
 * angles into LocalVehiclePlayer's camera, lerp and local fields, the player's current and
 * previous rotations and FirstPersonHandler's roll. It then clears the focus lock and optical
 * sight view.
 */
package org.zenmerio.rvp.client.state;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.zenmerio.rvp.client.debug.RVP_OpticalSightDebug;
import org.zenmerio.rvp.vehicle.RVP_OpticalSightMath;
import org.zenmerio.vehicle.client.handler.FirstPersonHandler;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.entity.vehicle.FixedWingVehicle;
import org.zenmerio.vehicle.entity.vehicle.RotaryWingVehicle;
import org.zenmerio.vehicle.util.VectorUtil;
import org.zenmerio.vehicle.vehicle.LocalVehiclePlayer;

/**
 * Resets the camera and player rotation of an aircraft seat to the seat's forward
 * view when leaving the scope view.
 */
public final class RVP_ClientAircraftViewReset {

    private RVP_ClientAircraftViewReset() {
    }

    public static void beforeViewChange(boolean toScope, boolean toOperator) {
        if (toScope || RVP_ClientHitlState.isActive()) {
            return;
        }
        reset(
                LocalVehiclePlayer.instance,
                Minecraft.m_91087_().f_91074_,
                toScope,
                toOperator
        );
    }

    static boolean reset(
            LocalVehiclePlayer local,
            Player player,
            boolean toScope,
            boolean toOperator
    ) {
        // Repeats the toScope check because reset is callable directly; true means the view was
        // changed.
        if (toScope || local == null || player == null) {
            return false;
        }
        // Acts only when the current view is SCOPE and the player rides the seat's own aircraft.
        if (
                local.viewType != LocalVehiclePlayer.ViewType.SCOPE ||
                local.vehicle == null ||
                local.seat == null ||
                local.seat.partUnit == null ||
                player.m_20202_() != local.vehicle ||
                local.seat.partUnit.getVehicle() != local.vehicle ||
                (!(local.vehicle instanceof FixedWingVehicle) && !(local.vehicle instanceof RotaryWingVehicle))
        ) {
            return false;
        }

        AbstractVehicle vehicle = local.vehicle;
        // Seat yaw relative to vehicle heading, wrapped to [-180, 180): seat 190 and vehicle 0
        // give -170.
        float relativeSeatYaw = Mth.m_14177_(local.seat.partUnit.getSeatRot() - vehicle.m_146908_());
        // JOML rotate calls change this quaternion in place, so each branch below uses it exactly
        // once.
        Quaternionf bodyWorldRotation = vehicle
                .rotYXZ()
                .rotateY((float) Math.toRadians(-relativeSeatYaw));

        RVP_OpticalSightMath.Angles viewAngles;
        if (toOperator) {
            // Operator view tilts the body rotation 10 degrees about its local X axis and keeps
            // the roll that this produces.
            viewAngles = RVP_OpticalSightMath.cameraAngles(
                    bodyWorldRotation.rotateX((float) Math.toRadians(10.0D)),
                    null
            );
        } else {
            // Otherwise only the forward vector is used, offset by the same 10 degrees, with zero
            // roll.
            Vec2 bodyAngles = VectorUtil.vecToRot(new Vec3(bodyWorldRotation.transform(new Vector3f(0.0F, 0.0F, 1.0F))));
            viewAngles = new RVP_OpticalSightMath.Angles(
                    Mth.m_14177_(bodyAngles.f_82470_ + 10.0F),
                    Mth.m_14177_(bodyAngles.f_82471_),
                    0.0F
            );
        }

        // Current and previous values are set equal so the next frame's interpolation does not
        // sweep from the old scope angle.
        local.cameraAimRotX = viewAngles.pitch();
        local.cameraAimRotXO = viewAngles.pitch();
        local.cameraAimRotY = viewAngles.yaw();
        local.cameraAimRotYO = viewAngles.yaw();
        local.cameraAimRotZ = viewAngles.roll();
        local.cameraAimRotZO = viewAngles.roll();

        // Rotation, head and body yaw each get both current and previous values for the same
        // reason.
        player.m_146926_(viewAngles.pitch());
        player.f_19860_ = viewAngles.pitch();
        player.m_146922_(viewAngles.yaw());
        player.f_19859_ = viewAngles.yaw();
        player.m_5616_(viewAngles.yaw());
        player.f_20886_ = viewAngles.yaw();
        player.m_5618_(viewAngles.yaw());
        player.f_20884_ = viewAngles.yaw();

        local.playerLerpXRot = viewAngles.pitch();
        local.playerLerpYRot = viewAngles.yaw();
        // Local rotation is stored relative to the seat: pitch 10 and the seat's yaw offset.
        local.playerLerpSteps = 0.0F;
        local.playerLocalXRot = 10.0F;
        local.playerLocalYRot = relativeSeatYaw;
        local.mouseTurnedAfterScope = false;
        FirstPersonHandler.zRot = viewAngles.roll();

        // Focus lock and optical sight view apply only to the scope, so both are dropped.
        RVP_ClientFocusLock.clear();
        RVP_ClientOpticalSight.clearView();
        RVP_OpticalSightDebug.aircraftViewReset(toOperator, viewAngles.pitch(), viewAngles.yaw(), viewAngles.roll());
        return true;
    }
}
