/*
 * Carries a weapon station's aim across the switch from third-person view into the scope on the
 * client. During third-person camera-angle computation it stores a frame holding the camera origin
 * and angles for the current eligible station. beforeViewChange consumes that frame once, aims the
 * station at whatever the tilted view ray hits, and seeds the camera aim from the station. After
 * entering the scope, tryHandleTurn holds back the first small mouse movements in one shared
 * accumulator and forwards them only once their sum reaches the threshold. Logging out and every
 * view change drop both the frame and the accumulator.
 */
package org.zenmerio.rvp.client.state;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.zenmerio.rvp.client.firecontrol.RVP_ManualSightInput;
import org.zenmerio.rvp.vehicle.RVP_OpticalSightMath;
import org.zenmerio.rvp.vehicle.RVP_OpticalWeaponUnit;
import org.zenmerio.vehicle.custom.part.data.WeaponUnitData;
import org.zenmerio.vehicle.entity.vehicle.RotaryWingVehicle;
import org.zenmerio.vehicle.util.VectorUtil;
import org.zenmerio.vehicle.vehicle.LocalVehiclePlayer;
import org.zenmerio.vehicle.vehicle.control.InputHandler;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;

@Mod.EventBusSubscriber(modid = "ywzj_rvp", value = Dist.CLIENT)
public final class RVP_ClientScopeTransition {

    /**
     * Last recorded third-person frame; set to null when no eligible station was found on the
     * latest recorded pass, and cleared as soon as beforeViewChange takes it.
     */
    private static @Nullable ThirdPersonFrame thirdPersonFrame;
    private static final MouseAccumulator MOUSE = new MouseAccumulator();
    /**
     * Station the accumulated mouse input belongs to; switching stations discards the sum, so
     * movement never carries over between stations.
     */
    private static @Nullable WeaponUnit mouseStation;
    /**
     * True only while tryHandleTurn is forwarding an accumulated turn to handlePlayerTurn.
     */
    private static boolean forwardingMouse;

    private RVP_ClientScopeTransition() {
    }

    /**
     * 记录第三人称下主相机的位置和角度，供切入瞄准镜时使用。
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        // LOWEST priority makes this listener run after higher-priority ones, so the stored angles
        // are the ones they leave behind. Only third-person passes for the camera compared below
        // are recorded, and other cameras are ignored.
        Minecraft mc = Minecraft.m_91087_();
        LocalVehiclePlayer local = LocalVehiclePlayer.instance;
        if (local.viewType != LocalVehiclePlayer.ViewType.THIRD_PERSON
                || event.getCamera() != mc.f_91063_.m_109153_()) {
            return;
        }
        WeaponUnit station = ordinaryStation(mc, local);
        thirdPersonFrame = station == null ? null : new ThirdPersonFrame(station,
                event.getCamera().m_90583_(), event.getPitch(), event.getYaw(), event.getRoll());
    }

    /**
     * 在视角切换前执行。
     *
     * 切入瞄准镜时，按记录的第三人称目标瞄准并初始化相机；切出时只清空临时状态。
     */
    public static void beforeViewChange(boolean toScope) {
        // The frame is taken and cleared first, so it serves at most one switch and a stale frame
        // cannot aim a later entry; the mouse sum is dropped in both directions.
        ThirdPersonFrame frame = thirdPersonFrame;
        thirdPersonFrame = null;
        clearMouse();
        if (!toScope) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        LocalVehiclePlayer local = LocalVehiclePlayer.instance;
        // The station is looked up again at switch time, and applyThirdPersonAim ignores the frame
        // unless it was recorded for this same station.
        WeaponUnit station = ordinaryStation(mc, local);
        if (station == null) {
            return;
        }
        // The station is aimed before the camera is initialized from it.
        applyThirdPersonAim(mc, local, station, frame);
        initializeCamera(local, station);
    }

    private static void applyThirdPersonAim(Minecraft mc, LocalVehiclePlayer local,
                                            WeaponUnit station, @Nullable ThirdPersonFrame frame) {
        // The method skips when the view is not third person, when there is no frame, or when the
        // frame belongs to another station. Free camera or a positive playerLerpSteps also skip,
        // but not for RotaryWingVehicle, because the && applies before the surrounding ||s.
        if (local.viewType != LocalVehiclePlayer.ViewType.THIRD_PERSON
                || frame == null
                || frame.station() != station
                || (InputHandler.freeCamera || local.playerLerpSteps > 0.0F)
                        && !(local.vehicle instanceof RotaryWingVehicle)) {
            return;
        }
        // The ray runs from the recorded camera origin along the tilted direction for
        // renderDistance, and hitPosition supplies the point the station aims at.
        Vec3 direction = thirdPersonAimDirection(frame.pitch(),
                frame.yaw(), frame.roll());
        Vec3 end = frame.origin().m_82549_(
                direction.m_82490_(LocalVehiclePlayer.renderDistance()));
        Vec3 target = VectorUtil.hitPosition(mc.f_91074_, frame.origin(), end);
        station.aim(target);
    }

    static void initializeCamera(LocalVehiclePlayer local, WeaponUnit station) {
        local.cameraAimWith(station);
        // Setting each previous aim rotation equal to the current one leaves nothing to
        // interpolate across, so the first scoped frame starts at the station's aim.
        local.cameraAimRotXO = local.cameraAimRotX;
        local.cameraAimRotYO = local.cameraAimRotY;
        local.cameraAimRotZO = local.cameraAimRotZ;
    }

    /**
     * 切入瞄准镜后首次转动鼠标时累积输入，累积量达到阈值后再转交给载具处理。
     */
    public static boolean tryHandleTurn(double yawInput, double pitchInput) {
        LocalVehiclePlayer local = LocalVehiclePlayer.instance;
        // Outside the scope, or once mouseTurnedAfterScope is set, nothing is held back and the
        // sum is discarded.
        if (local.viewType != LocalVehiclePlayer.ViewType.SCOPE
                || local.mouseTurnedAfterScope) {
            clearMouse();
            return false;
        }
        // Zero input leaves the sum untouched and is not consumed.
        if (yawInput == 0.0 && pitchInput == 0.0) {
            return false;
        }
        WeaponUnit station = ordinaryStation(Minecraft.m_91087_(), local);
        // When there is no eligible station, or its manual sight input is suppressed, nothing is
        // accumulated and the sum is reset.
        if (station == null || RVP_ManualSightInput.suppressed(station)) {
            clearMouse();
            return false;
        }
        if (mouseStation != station) {
            MOUSE.clear();
            mouseStation = station;
        }
        MouseDelta turn = MOUSE.add(yawInput, pitchInput);
        // Returning true swallows the input while the sum is below the threshold, including
        // non-finite input that the accumulator ignores.
        if (turn == null) {
            return true;
        }
        // The sum is cleared before forwarding, and the finally block resets forwardingMouse even
        // if handlePlayerTurn throws.
        clearMouse();
        forwardingMouse = true;
        try {
            return local.handlePlayerTurn(turn.yaw(), turn.pitch());
        } finally {
            forwardingMouse = false;
        }
    }

    public static boolean isForwardingMouse() {
        return forwardingMouse;
    }

    public static void clearMouse() {
        mouseStation = null;
        MOUSE.clear();
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        thirdPersonFrame = null;
        clearMouse();
    }

    static Vec3 thirdPersonAimDirection(float pitch, float yaw, float roll) {
        // The recorded angles are rotated a further ten degrees about the X axis before the
        // direction is taken.
        Quaterniond rotation = RVP_OpticalSightMath.rotation(pitch, yaw, roll)
                .rotateX(Math.toRadians(-10.0));
        return RVP_OpticalSightMath.direction(rotation);
    }

    private static @Nullable WeaponUnit ordinaryStation(
            Minecraft mc, LocalVehiclePlayer local) {
        // Any failed client or vehicle check, or RVP_ClientHitlState being active, means there is
        // no station.
        if (mc.f_91074_ == null || mc.f_91080_ != null
                || mc.m_91288_() != mc.f_91074_ || local.vehicle == null
                || mc.f_91074_.m_20202_() != local.vehicle
                || !mc.f_91066_.m_92176_().m_90612_()
                || RVP_ClientHitlState.isActive()) {
            return null;
        }
        WeaponUnit station = local.getWeaponUnit();
        // Optical-unit stations, stations with no optical sight and stations holding a focus lock
        // position are left out.
        return station == null || station instanceof RVP_OpticalWeaponUnit
                || station.getOpticalSightType() == WeaponUnitData.OpticalSightType.NONE
                || station.getFocusLockPos() != null
                ? null : station;
    }

    private record ThirdPersonFrame(WeaponUnit station, Vec3 origin,
                                    float pitch, float yaw, float roll) {
    }

    record MouseDelta(double yaw, double pitch) {
    }

    static final class MouseAccumulator {

        /**
         * Takeover happens when the larger absolute accumulated axis reaches 0.5. For example, yaw
         * inputs of 0.2 and then 0.35 sum to 0.55 and return MouseDelta(0.55, summed pitch), while
         * 0.2 alone returns null.
         */
        private static final double TAKEOVER_THRESHOLD = 0.5;

        private double yaw;
        private double pitch;

        @Nullable MouseDelta add(double yawInput, double pitchInput) {
            // Non-finite input returns null without touching the sums, so a NaN or infinity cannot
            // poison later totals.
            if (!Double.isFinite(yawInput) || !Double.isFinite(pitchInput)) {
                return null;
            }
            yaw += yawInput;
            pitch += pitchInput;
            return Math.max(Math.abs(yaw), Math.abs(pitch))
                    >= TAKEOVER_THRESHOLD
                            ? new MouseDelta(yaw, pitch) : null;
        }

        void clear() {
            yaw = 0.0;
            pitch = 0.0;
        }
    }
}
