/*
 * Keeps an opt-in diagnostic log of the optical sight state of the weapon station the local player
 * is scoped into. The /rvpopticaldiag command opens or closes an RVP_OpticalSightLogFile under the
 * game directory and can insert marker lines. While that file is open, Forge handlers for client
 * ticks, render ticks and camera angles, plus public hooks called from input and focus code, each
 * append a line tagged with a stage name. Every line passes through write, which stamps the render
 * frame count and last input id, and many lines append snapshot's dump of station, vehicle and
 * camera state. Static fields hold the file, the counters and the last station and context seen,
 * so CONFIG and CONTEXT lines are written only on change, and logout closes the file.
 */
package org.zenmerio.rvp.client.debug;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.nio.file.Path;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;
import org.zenmerio.rvp.RVP_MOD;
import org.zenmerio.rvp.client.state.RVP_ClientHitlState;
import org.zenmerio.rvp.vehicle.RVP_OpticalWeaponUnit;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.util.VectorUtil;
import org.zenmerio.vehicle.vehicle.LocalVehiclePlayer;
import org.zenmerio.vehicle.vehicle.control.InputHandler;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;

@Mod.EventBusSubscriber(value = Dist.CLIENT, modid = "ywzj_rvp")
public final class RVP_OpticalSightDebug {
    /**
     * path() resolves this against the game directory, so the log sits in that directory's logs
     * folder.
     */
    private static final String LOG_NAME = "logs/rvp_optical_sight_debug.log";
    /**
     * 250,000,000 ns is a quarter second, and the tick handler flushes at most once per interval,
     * so up to that much recent output may still be unflushed.
     */
    private static final long FLUSH_INTERVAL_NANOS = 250_000_000L;

    /**
     * Null until the first "on". A closed file object can remain after "off" or logout, which is
     * why enabled also checks isOpen, and the next "on" replaces it.
     */
    private static @Nullable RVP_OpticalSightLogFile file;
    /**
     * Raised by beforeInput for each logged input and stamped on every line as last_input, so
     * later lines can be tied to the input before them; 0 means none yet.
     */
    private static long inputSequence;
    /**
     * Counts START phases of render ticks since logging began and is stamped on every line.
     */
    private static long frame;
    private static long lastFlushNanos;
    /**
     * Compared by identity at each tick end so CONFIG is written once per switch to a different
     * station object; clearing it forces a fresh CONFIG.
     */
    private static @Nullable WeaponUnit observedStation;
    /**
     * A built context always starts with "dimension=", so this empty value never matches and the
     * first tick after "on" or logout always writes CONTEXT.
     */
    private static String lastContext = "";

    private RVP_OpticalSightDebug() {
    }

    /**
     * Every hook checks this first, so by default each one returns without building any strings.
     */
    private static boolean enabled() {
        return file != null && file.isOpen();
    }

    @SubscribeEvent
    public static void register(RegisterClientCommandsEvent event) {
        event.getDispatcher().register(build());
    }

    /**
     * The bare command and "status" report state, "on" starts a log, "off" closes it, and "mark"
     * writes a MARK line whose text is the rest of the command line.
     */
    static LiteralArgumentBuilder<CommandSourceStack> build() {
        return Commands.m_82127_("rvpopticaldiag")
                .executes(context -> status(context.getSource()))
                .then(Commands.m_82127_("status").executes(context -> status(context.getSource())))
                .then(Commands.m_82127_("on").executes(context -> {
                    // A repeated "on" while logging keeps the current file and counters; otherwise
                    // counters and change trackers reset so the new log starts at frame 0 and
                    // input 0 and writes CONTEXT and CONFIG again.
                    if (!enabled()) {
                        file = new RVP_OpticalSightLogFile(path());
                        lastFlushNanos = 0L;
                        frame = 0L;
                        inputSequence = 0L;
                        observedStation = null;
                        lastContext = "";
                        // The header records the implementation version, the code source location
                        // and the units and input conventions the later values use.
                        file.open("mod=ywzj_rvp version="
                                + RVP_MOD.class.getPackage().getImplementationVersion()
                                + " code_source="
                                + RVP_MOD.class.getProtectionDomain().getCodeSource().getLocation()
                                + " angles=degrees positions=blocks input=handlePlayerTurn_"
                                + "sensitivity_adjusted_not_pixels input_model=constrained_sight_v4"
                                + " scope_exit_reset=aircraft_default_v1");
                    }
                    return status(context.getSource());
                }))
                .then(Commands.m_82127_("off").executes(context -> {
                    // observedStation is cleared even when no file exists.
                    if (file != null) {
                        file.close("command_off");
                    }
                    observedStation = null;
                    return status(context.getSource());
                }))
                .then(Commands.m_82127_("mark").then(Commands.m_82129_("text",
                        StringArgumentType.greedyString())
                        .executes(context -> {
                            // Without an open log, mark sends an error and returns 0, the
                            // command's failure result, instead of writing.
                            if (!enabled()) {
                                context.getSource().m_81352_(
                                        Component.m_237113_("[吊舱诊断] 请先执行 /rvpopticaldiag on"));
                                return 0;
                            }
                            write("MARK", "text=" + StringArgumentType.getString(
                                    context, "text"));
                            // Flushed at once so the marker reaches disk without waiting for the
                            // tick flush.
                            file.flush();
                            context.getSource().m_288197_(() -> Component.m_237113_(
                                    "[吊舱诊断] 已记录标记"), false);
                            return 1;
                        })));
    }

    private static int status(CommandSourceStack source) {
        // When the file reports a failure, status is sent as an error and returns 0 even while
        // logging, so "on", "off" and "status" all surface write failures.
        String error = file == null ? null : file.failure();
        String message = "[吊舱诊断] " + (enabled() ? "记录中" : "已关闭（默认）")
                + " | " + path().toAbsolutePath()
                + " | /rvpopticaldiag on|off|status|mark <说明>";
        if (error != null) {
            source.m_81352_(Component.m_237113_(
                    message + " | 写入失败：" + error));
            return 0;
        }
        source.m_288197_(() -> Component.m_237113_(message), false);
        return 1;
    }

    private static Path path() {
        return FMLPaths.GAMEDIR.get().resolve(LOG_NAME);
    }

    /**
     * Returns the id to hand to afterInput, or 0 when nothing was logged because logging is off,
     * no scope station exists or HITL is active. Each logged call takes the next number, e.g. the
     * third logged input returns 3.
     */
    public static long beforeInput(double yawInput, double pitchInput) {
        if (!enabled()) {
            return 0L;
        }
        WeaponUnit unit = scopeStation();
        if (unit == null || RVP_ClientHitlState.isActive()) {
            return 0L;
        }
        long id = ++inputSequence;
        write("INPUT", "input_id=" + id + " yaw_input=" + yawInput
                + " pitch_input=" + pitchInput + snapshot(unit));
        return id;
    }

    public static void afterInput(long id, String route) {
        // An id of 0 means the matching INPUT line was skipped, so the route is skipped too.
        if (!enabled() || id == 0L) {
            return;
        }
        WeaponUnit unit = scopeStation();
        // The station is looked up again because it may have changed since beforeInput, giving
        // "station=none" when no scope station remains.
        write("INPUT_ROUTE", "input_id=" + id + " route=" + route
                + (unit == null ? " station=none" : snapshot(unit)));
    }

    public static void focusRequest(WeaponUnit unit, Vec3 origin,
                                    double sensitivityScale, @Nullable Vec3 requested) {
        if (!enabled()) {
            return;
        }
        // requested may be null and then prints as "null".
        write("FOCUS_REQUEST", "origin=" + origin
                + " sensitivity_scale=" + sensitivityScale
                + " requested_before_raycast=" + requested
                + snapshot(unit));
    }

    public static void aircraftViewReset(boolean toOperator, float pitch, float yaw, float roll) {
        if (!enabled()) {
            return;
        }
        // Records the default angles set when leaving the scope in an aircraft and the view it
        // returns to, without a station snapshot.
        write("AIRCRAFT_SCOPE_EXIT", "target="
                + (toOperator ? "OPERATOR" : "THIRD_PERSON")
                + " default_pitch=" + pitch
                + " default_yaw=" + yaw
                + " default_roll=" + roll);
    }

    public static void opticalCamera(String stage, WeaponUnit unit, ViewportEvent.ComputeCameraAngles event) {
        if (!enabled()) {
            return;
        }
        // The caller picks the stage name, so optical code can log angles at its own points in the
        // camera event for comparison with CAMERA_LOWEST.
        write(stage, cameraAngles(event) + snapshot(unit));
    }

    /**
     * Lowest priority makes this run after listeners of higher priority, so CAMERA_LOWEST shows
     * the angles they leave behind.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onCamera(ViewportEvent.ComputeCameraAngles event) {
        if (!enabled()) {
            return;
        }
        WeaponUnit unit = scopeStation();
        // Cameras attached to any entity other than the client's local player field are ignored.
        if (unit == null || event.getCamera().m_90592_() != Minecraft.m_91087_().f_91074_) {
            return;
        }
        write("CAMERA_LOWEST", cameraAngles(event) + snapshot(unit));
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderTick(TickEvent.RenderTickEvent event) {
        if (!enabled()) {
            return;
        }
        // START only advances the frame counter and END logs the camera, so each frame gives at
        // most one RENDER_END line.
        if (event.phase == TickEvent.Phase.START) {
            frame++;
            return;
        }

        WeaponUnit unit = scopeStation();
        if (unit == null) {
            return;
        }
        Camera camera = Minecraft.m_91087_().f_91063_.m_109153_();
        Vector3f look = camera.m_253058_();
        Vector3f up = camera.m_253028_();
        write("RENDER_END", "camera_object_pitch=" + camera.m_90589_()
                + " camera_object_yaw=" + camera.m_90590_()
                + " camera_object_look=" + vector(look.x, look.y, look.z)
                + " camera_object_up_without_event_roll=" + vector(up.x, up.y, up.z)
                + " camera_position=" + camera.m_90583_()
                + snapshot(unit));
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Restricting to END makes CONTEXT, CONFIG and TICK_END appear at most once per client
        // tick.
        if (!enabled() || event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        LocalVehiclePlayer local = LocalVehiclePlayer.instance;
        WeaponUnit unit = scopeStation();

        String context = "dimension="
                + (minecraft.f_91073_ == null
                ? "none" : minecraft.f_91073_.m_46472_().m_135782_())
                + " view=" + (local == null ? "none" : local.viewType)
                + " camera_type=" + minecraft.f_91066_.m_92176_()
                + " screen=" + (minecraft.f_91080_ == null
                ? "none" : minecraft.f_91080_.getClass().getSimpleName())
                + " paused=" + minecraft.m_91104_()
                + " hitl=" + RVP_ClientHitlState.isActive()
                + " station=" + (unit == null ? "none"
                : unit.getVehicle().m_19879_() + ":" + unit.getIndex());
        // Only a change in any context field writes a new CONTEXT line.
        if (!context.equals(lastContext)) {
            write("CONTEXT", context);
            lastContext = context;
        }

        // Leaving the scope also updates the tracker, to null, but writes nothing.
        if (unit != observedStation) {
            observedStation = unit;
            if (unit != null) {
                write("CONFIG", "station_class=" + unit.getClass().getName()
                        + " optical_subclass=" + (unit instanceof RVP_OpticalWeaponUnit)
                        + " pitch_limits=" + unit.xRotMin + "," + unit.xRotMax
                        + " yaw_limits=" + unit.yRotMin + "," + unit.yRotMax
                        + " self_angles=" + unit.xSelfRot + "," + unit.ySelfRot
                        + " barrel_angles=" + unit.xBarrelSelfRot + ","
                        + unit.yBarrelSelfRot
                        + " speeds=" + unit.getXRotSpeed() + "," + unit.getYRotSpeed()
                        + " stabilizer=" + unit.withStabilizer()
                        + " focus_locker=" + unit.withFocusLocker()
                        + " sight_type=" + unit.getOpticalSightType()
                        + snapshot(unit));
            }
        }
        if (unit != null) {
            write("TICK_END", snapshot(unit));
        }

        long now = System.nanoTime();
        // Flushes once the elapsed time reaches the interval, e.g. 300 ms after the last flush it
        // flushes, 100 ms after it waits.
        if (now - lastFlushNanos >= FLUSH_INTERVAL_NANOS) {
            file.flush();
            lastFlushNanos = now;
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Logging stays off after logout until "on" is run again.
        if (file != null) {
            file.close("logout");
        }
        observedStation = null;
        lastContext = "";
    }

    /**
     * A station is returned only with a client player field set, a local vehicle player that has a
     * vehicle, and SCOPE view; null silences most hooks.
     */
    private static @Nullable WeaponUnit scopeStation() {
        LocalVehiclePlayer local = LocalVehiclePlayer.instance;
        if (Minecraft.m_91087_().f_91074_ == null || local == null || local.vehicle == null
                || local.viewType != LocalVehiclePlayer.ViewType.SCOPE) {
            return null;
        }
        return local.getWeaponUnit();
    }

    /**
     * The result begins with a space so callers can append it directly; motion fields appear only
     * for RVP_OpticalWeaponUnit, and actual and aim directions both go through worldVec so they
     * can be compared.
     */
    private static String snapshot(WeaponUnit unit) {
        LocalVehiclePlayer local = LocalVehiclePlayer.instance;
        AbstractVehicle vehicle = unit.getVehicle();
        Vec3 target = unit.getFocusLockPos();
        Quaternionf base = unit.baseRot();
        return " tick=" + vehicle.m_9236_().m_46467_()
                + " vehicle=" + vehicle.getVehicleId()
                + " entity=" + vehicle.m_19879_()
                + " station=" + unit.getId()
                + " station_index=" + unit.getIndex()
                + " actual_pitch=" + unit.getXRot()
                + " actual_yaw=" + unit.getYRot()
                + (unit instanceof RVP_OpticalWeaponUnit optical
                ? " motion_phase=" + optical.motionPhase()
                + " accepted_sequence=" + optical.acceptedSequence()
                + " acceleration_seconds=" + optical.accelerationSeconds() : "")
                + " aim_pitch=" + unit.getXAimRot()
                + " aim_yaw=" + unit.getYAimRot()
                + " previous_pitch=" + unit.xRotO
                + " previous_yaw=" + unit.yRotO
                + " actual_world_direction=" + unit.worldVec()
                + " aim_world_direction=" + unit.worldVec(
                unit.getXAimRot(), unit.getYAimRot())
                + " base_rotation_xyzw=" + base.x + "," + base.y + "," + base.z
                + "," + base.w
                + " vehicle_angles=" + vehicle.m_146909_()
                + "," + vehicle.m_146908_() + "," + vehicle.getZRot()
                + " vehicle_position=" + vehicle.m_20182_()
                + " logical_camera=" + local.cameraAimRotX + "," + local.cameraAimRotY
                + "," + local.cameraAimRotZ
                + " mouse_turned=" + local.mouseTurnedAfterScope
                + " lerp_steps=" + local.playerLerpSteps
                + " free_camera=" + InputHandler.freeCamera
                + " focus=" + target
                + " zoom=" + unit.getZoom()
                + " fov=" + VectorUtil.fov;
    }

    private static String cameraAngles(ViewportEvent.ComputeCameraAngles event) {
        // Rebuilds the camera orientation from the event angles in yaw, pitch, roll order with yaw
        // negated, then turns fixed axes into screen directions; all angles zero give right
        // (-1,0,0), up (0,1,0) and forward (0,0,1).
        Quaterniond rotation = new Quaterniond()
                .rotateY(Math.toRadians(-event.getYaw()))
                .rotateX(Math.toRadians(event.getPitch()))
                .rotateZ(Math.toRadians(event.getRoll()));
        Vector3d right = rotation.transform(new Vector3d(-1, 0, 0));
        Vector3d up = rotation.transform(new Vector3d(0, 1, 0));
        Vector3d forward = rotation.transform(new Vector3d(0, 0, 1));
        return "partial=" + event.getPartialTick()
                + " event_pitch=" + event.getPitch()
                + " event_yaw=" + event.getYaw()
                + " event_roll=" + event.getRoll()
                + " screen_right=" + vector(right.x, right.y, right.z)
                + " screen_up=" + vector(up.x, up.y, up.z)
                + " screen_forward=" + vector(forward.x, forward.y, forward.z);
    }

    private static String vector(double x, double y, double z) {
        return "(" + x + "," + y + "," + z + ")";
    }

    /**
     * The single write path rechecks enabled and prefixes frame and last_input, so every stage
     * line carries both.
     */
    private static void write(String stage, String details) {
        if (enabled()) {
            file.write(stage, "frame=" + frame + " last_input=" + inputSequence + " " + details);
        }
    }
}
