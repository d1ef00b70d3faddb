/*
 * Keeps traverse-limited weapon units and the local camera in step on the client. constrainedSight
 * decides when the local player is operating a unit that RVP_TurretTraverseHandler reports as
 * limited, outside third person and free camera. At the end of the player tick, any weapon unit
 * the player operates is constrained. At the end of the client tick, an eligible unit is
 * constrained again and the camera aim is copied from it. During camera-angle computation, the
 * unit's sight rotation overrides yaw, pitch and roll, and actualHitScreenPosition projects the
 * unit's hit points to the screen while scoped.
 */
package org.zenmerio.rvp.client.state;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.zenmerio.rvp.event.RVP_TurretTraverseHandler;
import org.zenmerio.rvp.vehicle.RVP_OpticalWeaponUnit;
import org.zenmerio.vehicle.client.handler.FirstPersonHandler;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.util.VectorUtil;
import org.zenmerio.vehicle.vehicle.LocalVehiclePlayer;
import org.zenmerio.vehicle.vehicle.control.InputHandler;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;

@Mod.EventBusSubscriber(modid = "ywzj_rvp", value = Dist.CLIENT)
public final class RVP_ClientTurretTraverseSight {

    private RVP_ClientTurretTraverseSight() {
    }

    /**
     * 玩家以非第三人称、非自由视角操作受限炮座时返回该炮座，否则返回 null。
     *
     * 本方法不区分镜内/镜外。
     */
    private static @Nullable WeaponUnit constrainedSight() {
        Minecraft mc = Minecraft.m_91087_();
        LocalVehiclePlayer local = LocalVehiclePlayer.instance;
        // Every view type except THIRD_PERSON passes; only third person, free camera, a failed
        // client check or an active RVP_ClientHitlState rule the unit out.
        if (mc.f_91074_ == null || mc.m_91288_() != mc.f_91074_
                || local.vehicle == null || !mc.f_91066_.m_92176_().m_90612_()
                || InputHandler.freeCamera
                || local.viewType == LocalVehiclePlayer.ViewType.THIRD_PERSON
                || RVP_ClientHitlState.isActive()) {
            return null;
        }
        return local.vehicle.getOwnOperatorUnit(mc.f_91074_) instanceof WeaponUnit unit
                && RVP_TurretTraverseHandler.isLimited(unit) ? unit : null;
    }

    public static boolean followsActualSight(@Nullable WeaponUnit unit) {
        // The comparison is by identity: it is true only for the very unit constrainedSight
        // returns, so null is always false.
        return unit != null && unit == constrainedSight();
    }

    /**
     * 瞄准镜内真实弹着点的屏幕坐标。
     *
     * 返回值按渲染分数 tick 在上一 tick 与当前 tick 的弹着点之间插值。
     */
    public static @Nullable Vec3 actualHitScreenPosition(@Nullable WeaponUnit unit,
                                                         float partial) {
        // followsActualSight runs before the field reads, so unit is known to be non-null there;
        // both the previous and the current hit positions are required.
        if (LocalVehiclePlayer.instance.viewType != LocalVehiclePlayer.ViewType.SCOPE
                || !followsActualSight(unit) || unit.weaponHitPos == null
                || unit.weaponHitPosO == null) {
            return null;
        }
        // Both tick positions are projected before blending, so the marker interpolates in screen
        // space.
        Vec3 previous = VectorUtil.worldToScreen(unit.weaponHitPosO);
        Vec3 current = VectorUtil.worldToScreen(unit.weaponHitPos);
        return previous.m_165921_(current, partial);
    }

    /**
     * 本地玩家 tick 结束时约束其所操作炮座的朝向。
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void beforePlayerTickEnd(TickEvent.PlayerTickEvent event) {
        // Only the client side, the END phase and the local player pass, and the operated unit is
        // constrained whether or not constrainedSight would accept it.
        if (event.side != LogicalSide.CLIENT) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (event.phase != TickEvent.Phase.END || event.player != mc.f_91074_) {
            return;
        }
        if (event.player.m_20202_() instanceof AbstractVehicle vehicle
                && vehicle.getOwnOperatorUnit(event.player) instanceof WeaponUnit unit) {
            RVP_TurretTraverseHandler.constrain(unit);
        }
    }

    /**
     * 客户端 tick 结束时约束炮座朝向，并把相机瞄向同步到炮座；旧值按最短角差重新对齐，避免插值绕圈。
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        WeaponUnit unit = constrainedSight();
        if (unit == null) {
            return;
        }
        // The unit is constrained before cameraAimWith reads it.
        RVP_TurretTraverseHandler.constrain(unit);

        LocalVehiclePlayer local = LocalVehiclePlayer.instance;
        local.cameraAimWith(unit);
        // Each previous angle is rebuilt as the current angle minus the wrapped difference, which
        // keeps the stored gap while moving the old value next to the current one.
        local.cameraAimRotXO = local.cameraAimRotX - Mth.m_14177_(
                local.cameraAimRotX - local.cameraAimRotXO);
        local.cameraAimRotYO = local.cameraAimRotY - Mth.m_14177_(
                local.cameraAimRotY - local.cameraAimRotYO);
        local.cameraAimRotZO = local.cameraAimRotZ - Mth.m_14177_(
                local.cameraAimRotZ - local.cameraAimRotZO);
    }

    /**
     * 把炮座瞄准姿态按 YXZ 欧拉角写入相机角度。
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onCamera(ViewportEvent.ComputeCameraAngles event) {
        // HIGHEST priority writes these angles before lower-priority listeners run.
        WeaponUnit unit = constrainedSight();
        if (unit == null) {
            return;
        }
        // RVP_OpticalWeaponUnit stations are still constrained on tick, but their camera angles
        // are left untouched here.
        if (unit instanceof RVP_OpticalWeaponUnit) {
            return;
        }
        float partial = (float) event.getPartialTick();
        Quaternionf rotation = RVP_TurretTraverseHandler.sightRotation(unit, partial);
        Vector3f euler = rotation.getEulerAnglesYXZ(new Vector3f());
        // The angles come out in radians and are converted to degrees; yaw takes the negated Y
        // angle, while pitch and roll take X and Z unchanged.
        event.setYaw((float) Math.toDegrees(-euler.y));
        event.setPitch((float) Math.toDegrees(euler.x));
        event.setRoll((float) Math.toDegrees(euler.z));
        // The roll just written is also copied to FirstPersonHandler.zRot.
        FirstPersonHandler.zRot = event.getRoll();
    }
}
