/*
 * Drives the client side of an optical sight station: mouse deltas are scaled and turned into a
 * station view rotation, the camera-angle event replaces yaw, pitch and roll with that rotation,
 * and each client tick end sends the latest motion input to the server. The static fields station,
 * previous and inputRotation hold view state for one station at a time, and clearView wipes them
 * whenever the station changes or the scope stops being owned. A per-station Link keeps a session
 * id, a sequence counter and a bounded prediction history. receive drops predictions the server
 * has acknowledged and replays the rest through restoreMotion, while other players' stations are
 * re-requested from the server's direction.
 */
package org.zenmerio.rvp.client.state;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Quaternionf;
import org.zenmerio.rvp.client.debug.RVP_OpticalSightDebug;
import org.zenmerio.rvp.client.firecontrol.RVP_ManualSightInput;
import org.zenmerio.rvp.config.RVP_ClientConfig;
import org.zenmerio.rvp.event.RVP_TurretTraverseHandler;
import org.zenmerio.rvp.network.C2SOpticalSightCommand;
import org.zenmerio.rvp.network.RVP_Network;
import org.zenmerio.rvp.network.S2COpticalSightState;
import org.zenmerio.rvp.vehicle.RVP_OpticalSightMath;
import org.zenmerio.rvp.vehicle.RVP_OpticalSightMotion;
import org.zenmerio.rvp.vehicle.RVP_OpticalWeaponUnit;
import org.zenmerio.vehicle.client.handler.FirstPersonHandler;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.util.VectorUtil;
import org.zenmerio.vehicle.vehicle.LocalVehiclePlayer;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;

@Mod.EventBusSubscriber(value = Dist.CLIENT, modid = "ywzj_rvp")
public final class RVP_ClientOpticalSight {
    /**
     * Base factor of inputScale, multiplied by the configured sensitivity and the zoom-dependent
     * scale; with both at 1 each unit of mouse delta turns the view by 0.065625.
     */
    private static final double INPUT_DEGREES = 0.065625;
    /**
     * Keys are weak, so an unreferenced station can lose its link; onClientTick also purges
     * stations whose vehicle is removed or sits in another level.
     */
    private static final Map<RVP_OpticalWeaponUnit, Link> LINKS = new WeakHashMap<>();
    @Nullable
    private static RVP_OpticalWeaponUnit station;
    @Nullable
    private static RVP_OpticalSightMath.Angles previous;
    @Nullable
    private static Quaterniond inputRotation;

    private RVP_ClientOpticalSight() {
    }

    public static void clearView() {
        station = null;
        previous = null;
        inputRotation = null;
    }

    /**
     * A null station gives false. Otherwise a focus locker is required, plus either an optical
     * unit or a pitch range reaching more than 90 from xSelfRot on one side, e.g. xRotMax 100 with
     * xSelfRot 0 gives 100 > 90.
     */
    public static boolean usesContinuousInput(WeaponUnit station) {
        return station != null && station.withFocusLocker() && (station instanceof RVP_OpticalWeaponUnit
                || station.xRotMax - station.xSelfRot > 90 || station.xRotMin - station.xSelfRot < -90);
    }

    /**
     * Optical units supply their own view rotation at the current partial tick; other units
     * rebuild it from the camera angles plus FirstPersonHandler.zRot.
     */
    public static Quaterniond currentRotation(WeaponUnit station) {
        if (station instanceof RVP_OpticalWeaponUnit optical)
            return optical.viewRotation(Minecraft.m_91087_().m_91296_());
        Camera camera = Minecraft.m_91087_().f_91063_.m_109153_();
        return RVP_OpticalSightMath.rotation(
                camera.m_90589_(),
                camera.m_90590_(),
                FirstPersonHandler.zRot
        );
    }

    public static double inputScale(WeaponUnit station) {
        var minecraft = Minecraft.m_91087_();
        return INPUT_DEGREES
                * RVP_ClientConfig.opticalSightSensitivity()
                * RVP_FocusLockAim.sensitivityScale(
                VectorUtil.fov,
                minecraft.f_91066_.m_231837_().m_231551_(),
                station.getZoom()
        );
    }

    public static boolean inputSuppressed(WeaponUnit station) {
        return RVP_ManualSightInput.suppressed(station);
    }

    /**
     * Turning a different station than the stored one clears the old view state, so another
     * station's rotation is never used here.
     */
    public static Quaterniond turn(RVP_OpticalWeaponUnit station, Quaterniondc start, double yaw, double pitch) {
        if (RVP_ClientOpticalSight.station != station) {
            clearView();
            RVP_ClientOpticalSight.station = station;
        }
        float xAim = station.getXAimRot();
        float yAim = station.getYAimRot();
        // turnInView moves the aim rotations as a side effect; those moved values are read back as
        // the preview.
        var result = station.turnInView(start, yaw, pitch);
        float preview = station.getXAimRot();
        float yawPreview = station.getYAimRot();
        // 先恢复旧朝向再记录手动输入，随后写回预览朝向。
        station.setXAimRot(xAim);
        station.setYAimRot(yAim);
        RVP_ManualSightInput.recordPitch(station, preview, true);
        RVP_ManualSightInput.recordYaw(station, yawPreview, true);
        station.setXAimRot(preview);
        station.setYAimRot(yawPreview);
        // Stored as a copy, so later changes to the returned quaternion do not alter the start of
        // the next turn.
        inputRotation = new Quaterniond(result);
        return result;
    }

    /**
     * Returns false only when the caller should handle the mouse itself: no optical unit, scope
     * not owned, focus point locked, or both deltas zero. Non-finite or suppressed input returns
     * true and is swallowed without turning.
     */
    public static boolean tryHandleTurn(double yawDelta, double pitchDelta) {
        var minecraft = Minecraft.m_91087_();
        var player = LocalVehiclePlayer.instance;
        if (!(player.getWeaponUnit() instanceof RVP_OpticalWeaponUnit station)
                || !ownsScope(station)
                || station.getFocusLockPos() != null
                || yawDelta == 0.0D && pitchDelta == 0.0D)
            return false;
        if (!Double.isFinite(yawDelta) || !Double.isFinite(pitchDelta) || inputSuppressed(station))
            return true;
        // The first mouse move after entering the scope syncs the aim to the station's current
        // rotation, so turning starts from where it actually points.
        if (!player.mouseTurnedAfterScope) {
            station.setXAimRot(station.getXRot());
            station.setYAimRot(station.getYRot());
            station.updateWorldAimVec();
            player.mouseTurnedAfterScope = true;
        }
        double scale = inputScale(station);
        // inputRotation is reused only when it belongs to this same station; otherwise the turn
        // starts from the rendered rotation.
        Quaterniond start = station == RVP_ClientOpticalSight.station && inputRotation != null
                ? inputRotation : currentRotation(station);
        turn(station, start, yawDelta * scale, pitchDelta * scale);
        player.playerLerpSteps = 0F;
        return true;
    }

    /**
     * Resyncs the turn start to the rendered view, discarding accumulated input.
     */
    public static void resetInput(RVP_OpticalWeaponUnit station) {
        inputRotation = currentRotation(station);
    }
    /**
     * Hands out a copy, so callers cannot change the stored input rotation.
     */
    public static Quaterniond inputRotation(RVP_OpticalWeaponUnit station) {
        return station == RVP_ClientOpticalSight.station && inputRotation != null
                ? new Quaterniond(inputRotation) : currentRotation(station);
    }

    /**
     * Only optical units take the focus rotation as the new turn start; for other units the call
     * does nothing.
     */
    public static void acceptFocusRotation(WeaponUnit station, Quaterniondc rotation,
                                           RVP_OpticalSightMath.Angles angles) {
        if (station instanceof RVP_OpticalWeaponUnit)
            inputRotation = new Quaterniond(rotation);
    }

    @Nullable
    public static SightRay sampleRay(WeaponUnit station, float partialTick) {
        if (!(station instanceof RVP_OpticalWeaponUnit optical) || !ownsScope(optical))
            return null;
        return new SightRay(
                LocalVehiclePlayer.instance.cameraPosition(optical, partialTick),
                RVP_OpticalSightMath.direction(optical.viewRotation(partialTick))
        );
    }

    public record SightRay(Vec3 origin, Vec3 direction) {
    }

    /**
     * Writes the camera angles of the current rotation into the player's cameraAimRot fields.
     * previous is only read as reference and is not updated here.
     */
    public static void prepareSelection(WeaponUnit station) {
        if (!(station instanceof RVP_OpticalWeaponUnit optical) || !ownsScope(optical))
            return;
        var angles = RVP_OpticalSightMath.cameraAngles(new Quaternionf(currentRotation(optical)), previous);
        var player = LocalVehiclePlayer.instance;
        player.cameraAimRotX = angles.pitch();
        player.cameraAimRotY = angles.yaw();
        player.cameraAimRotZ = angles.roll();
    }

    /**
     * Every condition must hold, so any single failure, such as HITL being active, a view type
     * other than SCOPE, a different owner, or the vehicle in another level, makes all callers
     * treat the scope as unused.
     */
    private static boolean ownsScope(RVP_OpticalWeaponUnit station) {
        var minecraft = Minecraft.m_91087_();
        var player = LocalVehiclePlayer.instance;
        return minecraft.f_91074_ != null
                && minecraft.f_91073_ != null
                && minecraft.f_91080_ == null
                && !minecraft.m_91104_()
                && minecraft.f_91066_.m_92176_().m_90612_()
                && !RVP_ClientHitlState.isActive()
                && player.vehicle == station.getVehicle()
                && player.viewType == LocalVehiclePlayer.ViewType.SCOPE
                && station.getOwner() == minecraft.f_91074_
                && station.getVehicle().m_9236_() == minecraft.f_91073_;
    }

    /**
     * HIGHEST priority makes this run before lower-priority listeners of the same event.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        var player = LocalVehiclePlayer.instance;
        // Any other camera state clears the view state, so a stale previous is not reused when the
        // scope becomes active again.
        if (!(player.getWeaponUnit() instanceof RVP_OpticalWeaponUnit station)
                || !ownsScope(station)
                || event.getCamera().m_90592_() != Minecraft.m_91087_().f_91074_) {
            clearView();
            return;
        }
        if (RVP_ClientOpticalSight.station != station) {
            clearView();
            RVP_ClientOpticalSight.station = station;
        }
        RVP_OpticalSightDebug.opticalCamera("OPTICAL_BEFORE", station, event);
        var rotation = station.viewRotation((float) event.getPartialTick());
        // The new angles continue from the previous frame. The roll is also copied into
        // FirstPersonHandler.zRot, which currentRotation reads for non-optical units.
        previous = RVP_OpticalSightMath.cameraAngles(new Quaternionf(rotation), previous);
        event.setYaw(previous.yaw());
        event.setPitch(previous.pitch());
        event.setRoll(previous.roll());
        FirstPersonHandler.zRot = previous.roll();
        RVP_OpticalSightDebug.opticalCamera("OPTICAL_AFTER", station, event);
    }

    /**
     * Only the END phase is handled, after lower-priority listeners.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END)
            return;
        var minecraft = Minecraft.m_91087_();
        var player = LocalVehiclePlayer.instance;
        LINKS.keySet().removeIf(station -> station.getVehicle().m_213877_()
                || station.getVehicle().m_9236_() != minecraft.f_91073_);
        if (minecraft.f_91074_ == null
                || minecraft.f_91073_ == null
                || minecraft.m_91104_()
                || !(player.getWeaponUnit() instanceof RVP_OpticalWeaponUnit station)
                || station.getOwner() != minecraft.f_91074_)
            return;
        var last = station.lastMotionInput();
        if (last == null)
            return;

        var link = LINKS.computeIfAbsent(station, ignored -> new Link());
        // Level time stamps the send, so at most one command goes out per tick.
        long now = minecraft.f_91073_.m_46467_();
        if (link.lastSentTick == now)
            return;
        Vec3 requestedSight = station.requestedPoint();
        // 指令未变且运动空闲时，最多每 20 tick 重发一次。
        if (last.direction().equals(link.lastDirection)
                && Objects.equals(requestedSight, link.lastPoint)
                && station.motionPhase() == RVP_OpticalSightMotion.Phase.IDLE
                && now - link.lastSentTick < 20L)
            return;

        // The sequence grows by one per send, and the server echoes it back in receive. History
        // keeps only the newest 64 inputs, and older ones are dropped.
        long sequence = ++link.sequence;
        link.history.addLast(new Prediction(sequence, last));
        while (link.history.size() > 64)
            link.history.removeFirst();
        link.lastDirection = last.direction();
        link.lastPoint = requestedSight;
        link.lastSentTick = now;
        RVP_Network.CHANNEL.sendToServer(new C2SOpticalSightCommand(
                minecraft.f_91073_.m_46472_().m_135782_(),
                station.getVehicle().m_19879_(),
                station.getVehicle().m_20148_(),
                station.getIndex(),
                link.session,
                sequence,
                // 无稳定器且无目标点时，发送相对基座姿态的方向。
                (!station.withStabilizer() && station.requestedPoint() == null)
                        ? RVP_OpticalSightMotion.inverse(last.baseAfter(), last.direction()).m_82541_()
                        : last.direction(),
                station.requestedPoint()));
    }

    /**
     * Drops messages for another dimension, an unknown vehicle or a mismatched UUID, an
     * out-of-range station index, a non-optical unit, or a tick that acceptsSnapshot rejects.
     */
    public static void receive(S2COpticalSightState message) {
        var level = Minecraft.m_91087_().f_91073_;
        if (level == null || !level.m_46472_().m_135782_().equals(message.dimension()))
            return;
        if (!(level.m_6815_(message.vehicleId()) instanceof AbstractVehicle vehicle)
                || !vehicle.m_20148_().equals(message.vehicleUUID())
                || message.stationIndex() < 0
                || message.stationIndex() >= vehicle.getPartUnits().size()
                || !(vehicle.getPartUnits().get(message.stationIndex()) instanceof RVP_OpticalWeaponUnit station))
            return;
        if (!station.acceptsSnapshot(message.tick()))
            return;
        var minecraft = Minecraft.m_91087_();
        var link = LINKS.get(station);
        // The local owner counts as self only once it has sent something, since the Link is
        // created on the first send.
        boolean self = station.getOwner() == minecraft.f_91074_ && link != null;
        var predictions = new ArrayList<RVP_OpticalSightMotion.Input>();
        if (self) {
            // Example: sends 1 to 10 and an acknowledgement of 7 removes entries 1 to 7 and
            // replays 8 to 10. A foreign session or a sequence above 10 is ignored.
            if (!link.session.equals(message.session()) || message.sequence() > link.sequence)
                return;
            while (!link.history.isEmpty() && link.history.peekFirst().sequence() <= message.sequence())
                link.history.removeFirst();
            for (var prediction : link.history)
                predictions.add(prediction.input());
        } else {
            Vec3 direction = message.direction();
            // An unstabilized direction without a point is relative to the sender's base. It is
            // mapped back through baseAfter and onto the local sight base rotation.
            if (!message.stabilized() && message.point() == null) {
                Quaternionf base = RVP_TurretTraverseHandler.sightBaseRotation(station, 1.0F);
                direction = RVP_OpticalSightMotion.transform(
                        new Quaterniond(base),
                        RVP_OpticalSightMotion.inverse(message.baseAfter(), direction)
                ).m_82541_();
            }
            station.request(direction, message.point());
        }
        station.restoreMotion(message.state(), predictions, message.tick(), message.accelerationSeconds(),
                self, minecraft.m_91296_());
    }

    /**
     * Send state for one station. The session is random per Link, so acknowledgements from an
     * earlier Link never match.
     */
    private static final class Link {
        private final UUID session = UUID.randomUUID();
        private long sequence;
        /**
         * Starts at Long.MIN_VALUE, which never equals a real level time, so the same-tick check
         * cannot block the first send.
         */
        private long lastSentTick = Long.MIN_VALUE;
        @org.jetbrains.annotations.Nullable
        private Vec3 lastDirection;
        @org.jetbrains.annotations.Nullable
        private Vec3 lastPoint;
        /**
         * Unacknowledged inputs, oldest first, trimmed in receive.
         */
        private final ArrayDeque<Prediction> history = new ArrayDeque<>();
    }

    private record Prediction(long sequence, RVP_OpticalSightMotion.Input input) {
    }
}
