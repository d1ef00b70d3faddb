/*
 * Tracks the local player's single HITL missile session as static state: the missile id (-1 when
 * there is none), the control mode, video mode and zoom, the link and jam flags and the server's
 * lock snapshot. The server drives it through begin and the on-callbacks, which ignore any missile
 * id other than the active one. The player drives it through right click, scroll and mouse turn,
 * and each action goes to the server as a C2SHitlControl. The client tick counts down the jam and,
 * in mouse mode, sends steering only when it has changed. resetView returns the session to its
 * defaults but leaves the signal-loss presentation running, so NO IMAGE can outlast the session.
 */
package org.zenmerio.rvp.client.state;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.rvp.entity.projectile.RVP_BaseBullet;
import org.zenmerio.rvp.entity.projectile.RVP_MissileEntity;
import org.zenmerio.rvp.guidance.RVP_EnumHitlControlMode;
import org.zenmerio.rvp.hitl.RVP_HitlLockSnapshot;
import org.zenmerio.rvp.network.C2SHitlControl;
import org.zenmerio.rvp.network.RVP_Network;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;

/**
 * The local operator's HITL missile camera: which missile is being flown or watched and how (view,
 * mouse steering, designation), its video mode and zoom, the link and lock the server reports, and
 * the snow / NO IMAGE presentation when the link is blocked or ends.
 */
@Mod.EventBusSubscriber(modid = "ywzj_rvp", value = Dist.CLIENT)
public final class RVP_ClientHitlState {
    /** Trail particles closer than this to the watched missile would cover the camera. */
    public static final double PARTICLE_SUPPRESS_RADIUS = 4.0D;
    public static final float MIN_ZOOM = 1.0F;
    public static final float MAX_ZOOM = 8.0F;
    /**
     * Survives resetView so NO IMAGE and snow keep playing after a session ends; only begin with a
     * new missile, and clear, reset it.
     */
    private static final RVP_HitlSignalLossPresentation SIGNAL = new RVP_HitlSignalLossPresentation();
    /**
     * Gathers mouse input between ticks and is reset together with the view.
     */
    private static final RVP_HitlSteeringInput STEERING = new RVP_HitlSteeringInput();

    /**
     * -1 means there is no session; isActive checks this, and every input path and most getters
     * depend on it.
     */
    private static int activeMissileId = -1;
    private static RVP_EnumHitlControlMode controlMode = RVP_EnumHitlControlMode.VIEW;
    private static RVP_EnumVideoMode videoMode = RVP_EnumVideoMode.COLOR;
    private static float zoom = MIN_ZOOM;
    private static boolean linkBlocked;
    private static boolean dircmJam;
    /**
     * Counted down once per client tick while a session runs; isDircmJammed needs both the flag
     * and a count above zero.
     */
    private static int dircmJamRemainTick;
    private static RVP_HitlLockSnapshot lock = RVP_HitlLockSnapshot.EMPTY;
    /**
     * The last steering values sent. NaN makes the first mouse-mode tick send, because any
     * comparison with NaN is false, which is why the explicit isNaN check is needed.
     */
    private static float sentYaw = Float.NaN;
    private static float sentPitch = Float.NaN;

    private RVP_ClientHitlState() {
    }

    /** The server started (or changed) this player's HITL view of a missile. */
    public static void begin(int missileId, RVP_EnumHitlControlMode mode) {
        // Negative ids are ignored, so -1 can never be started as a session.
        if (missileId < 0) return;
        // A repeated begin for the same missile only updates the mode and keeps the zoom, video
        // mode, lock and steering; a different missile starts from the defaults and drops any
        // leftover signal-loss effect.
        if (missileId != activeMissileId) {
            resetView();
            SIGNAL.clear();
        }
        activeMissileId = missileId;
        // A null mode falls back to VIEW.
        controlMode = mode == null ? RVP_EnumHitlControlMode.VIEW : mode;
    }

    public static boolean isActive() {
        return activeMissileId >= 0;
    }

    public static int getActiveMissileId() {
        return activeMissileId;
    }

    public static RVP_EnumHitlControlMode getControlMode() {
        return controlMode;
    }

    public static boolean isDesignateMode() {
        return isActive() && controlMode == RVP_EnumHitlControlMode.DESIGNATE;
    }

    /** In designate mode, once the server's no-redesignate countdown has run out. */
    public static boolean canRedesignate() {
        // Example: while the lock snapshot still counts 20 ticks, redesignate sends nothing.
        return isDesignateMode() && lock.noRedesignateTicks() == 0;
    }

    public static RVP_EnumVideoMode getVideoMode() {
        return videoMode;
    }

    /** COLOR, BW, THERMAL, then COLOR. */
    public static void cycleVideoMode() {
        if (!isActive()) return;
        videoMode = RVP_EnumVideoMode.values()[(videoMode.ordinal() + 1) % RVP_EnumVideoMode.values().length];
    }

    public static float getHitlZoom() {
        return zoom;
    }

    /** Each notch of the wheel doubles or halves the zoom, within 1x..8x. */
    public static void zoom(double notches) {
        if (!isActive() || !Double.isFinite(notches)) return;
        // Example: from 2x, one notch up gives 4x, and two more notches clamp at 8x rather than
        // reaching 16x; NaN or infinite notches are ignored.
        zoom = (float) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom * Math.pow(2.0D, notches)));
    }

    /** The watched missile, alive in the client level, or null. */
    public static @Nullable RVP_MissileEntity resolveActiveMissile(Minecraft mc) {
        if (activeMissileId < 0 || mc == null || mc.f_91073_ == null) return null;
        Entity entity = mc.f_91073_.m_6815_(activeMissileId);
        // A dead or missing entity gives null but does not end the session; only the server
        // callbacks, exitView and clear end it.
        return entity instanceof RVP_MissileEntity missile && missile.m_6084_() ? missile : null;
    }

    /** The operator leaves the view; the server is told to end the session. */
    public static void exitView(Minecraft mc) {
        if (!isActive()) return;
        // EXIT is sent before resetView, while activeMissileId still names the missile.
        RVP_Network.CHANNEL.sendToServer(new C2SHitlControl(activeMissileId, C2SHitlControl.Action.EXIT, 0.0F, 0.0F));
        resetView();
    }

    /** The feed of this missile ended (link severed, session closed): NO IMAGE plays for a moment. */
    public static void endFeed(int missileId) {
        if (missileId < 0 || missileId != activeMissileId) return;
        Minecraft mc = Minecraft.m_91087_();
        // Whether the player sits in a vehicle is passed on, and it decides with the ids whether
        // NO IMAGE starts.
        boolean onVehicle = mc.f_91074_ != null && mc.f_91074_.m_20202_() instanceof AbstractVehicle;
        if (RVP_HitlSignalLossPresentation.shouldBegin(activeMissileId, missileId, true, onVehicle)) {
            // The effect is started before resetView so that it survives the session being
            // cleared.
            SIGNAL.endLink(mc.f_91073_, System.nanoTime());
        }
        resetView();
    }

    /** The watched missile blew up: the picture cuts to NO IMAGE at once. */
    public static void onDetonation(int missileId) {
        if (missileId < 0 || missileId != activeMissileId) return;
        // Unlike endFeed, detonation starts the effect without checking for a vehicle.
        SIGNAL.detonate(Minecraft.m_91087_().f_91073_, System.nanoTime());
        resetView();
    }

    public static void onHitlLinkState(int missileId, boolean blocked, boolean severed) {
        // Reports for any other missile, including late ones that arrive after the session ended,
        // are ignored.
        if (missileId != activeMissileId) return;
        linkBlocked = blocked;
        SIGNAL.setBlocked(Minecraft.m_91087_().f_91073_, blocked, System.nanoTime());
        // A severed link also ends the feed, after the blocked flag has already reached the
        // presentation.
        if (severed) endFeed(missileId);
    }

    public static void onHitlDircmJam(int missileId, boolean jammed, int remainTick, int totalTick) {
        if (missileId != activeMissileId) return;
        dircmJam = jammed;
        // remainTick is clamped at zero, and it is forced to zero when the missile is not jammed.
        dircmJamRemainTick = jammed ? Math.max(0, remainTick) : 0;
    }

    public static void onHitlLockState(int missileId, RVP_HitlLockSnapshot snapshot) {
        if (missileId != activeMissileId) return;
        // A null snapshot becomes EMPTY, so the status checks never see null.
        lock = snapshot == null ? RVP_HitlLockSnapshot.EMPTY : snapshot;
    }

    public static boolean isHitlLinkBlocked() {
        return isActive() && linkBlocked;
    }

    public static boolean isDircmJammed() {
        return isActive() && dircmJam && dircmJamRemainTick > 0;
    }

    /** The ground point the server confirmed as locked, or null. */
    public static @Nullable Vec3 getConfirmedGroundLock() {
        return lock.status() == RVP_HitlLockSnapshot.Status.POINT ? lock.point() : null;
    }

    /** The entity the server confirmed as locked, or -1. */
    public static int getClientDesignatedEntityId() {
        return lock.status() == RVP_HitlLockSnapshot.Status.ENTITY ? lock.entityId() : -1;
    }

    /** The NO IMAGE card shows after the feed ended or the missile blew up. */
    public static boolean isNoImage(@Nullable ClientLevel level) {
        return SIGNAL.isVisible(level, System.nanoTime());
    }

    public static float getSnowOpacity(@Nullable ClientLevel level) {
        return SIGNAL.opacity(level, System.nanoTime());
    }

    /** Asks the server to let the operator designate again. */
    public static void redesignate() {
        if (!canRedesignate()) return;
        RVP_Network.CHANNEL.sendToServer(new C2SHitlControl(activeMissileId, C2SHitlControl.Action.REDESIGNATE, 0.0F, 0.0F));
    }

    /**
     * Mouse movement while flying by mouse steers the missile; in any HITL mode the vehicle does not
     * turn with it.
     */
    public static boolean handleTurn(double yawInput, double pitchInput) {
        if (!isActive()) return false;
        // Only MOUSE mode feeds the steering; VIEW and DESIGNATE still swallow the turn by
        // returning true.
        if (controlMode == RVP_EnumHitlControlMode.MOUSE) STEERING.add(yawInput, pitchInput, System.nanoTime());
        return true;
    }

    /** In first person the watched missile's own plume and light would fill the camera. */
    public static boolean shouldHideActiveMissileVfx(int entityId) {
        return isActive() && entityId == activeMissileId && Minecraft.m_91087_().f_91066_.m_92176_().m_90612_();
    }

    public static boolean shouldHideActiveMissileVfx(@Nullable RVP_BaseBullet bullet) {
        return bullet != null && shouldHideActiveMissileVfx(bullet.m_19879_());
    }

    public static boolean shouldSuppressParticleNearActiveMissile(double x, double y, double z) {
        Minecraft mc = Minecraft.m_91087_();
        RVP_MissileEntity missile = resolveActiveMissile(mc);
        // The distance is compared squared, so a particle closer than 4 blocks (16 squared) is
        // suppressed.
        return missile != null && mc.f_91066_.m_92176_().m_90612_()
                && missile.m_20275_(x, y, z) < PARTICLE_SUPPRESS_RADIUS * PARTICLE_SUPPRESS_RADIUS;
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs at the END phase of each tick, and only while a session runs.
        if (event.phase != TickEvent.Phase.END || !isActive()) return;
        if (dircmJamRemainTick > 0) dircmJamRemainTick--;
        if (controlMode != RVP_EnumHitlControlMode.MOUSE) return;
        // The steering decays on its own; the server hears of it only when it changed.
        STEERING.advance(System.nanoTime());
        float yaw = STEERING.yaw();
        float pitch = STEERING.pitch();
        // Sends when either angle has moved by more than 0.05 since the last send: going from 0.00
        // to 0.04 sends nothing, while going to 0.06 sends.
        if (Math.abs(yaw - sentYaw) > 0.05F || Math.abs(pitch - sentPitch) > 0.05F || Float.isNaN(sentYaw)) {
            sentYaw = yaw;
            sentPitch = pitch;
            RVP_Network.CHANNEL.sendToServer(new C2SHitlControl(activeMissileId, C2SHitlControl.Action.STEER, yaw, pitch));
        }
    }

    /** Asks the server to blow up the watched missile, if it is one that allows it. */
    public static boolean detonate(Minecraft mc) {
        RVP_MissileEntity missile = resolveActiveMissile(mc);
        if (missile == null || !missile.rvp$isHitlRightClickDetonate()) return false;
        RVP_Network.CHANNEL.sendToServer(new C2SHitlControl(activeMissileId, C2SHitlControl.Action.DETONATE, 0.0F, 0.0F));
        return true;
    }

    /** Right click detonates a missile that allows it. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onMouse(InputEvent.MouseButton.Pre event) {
        // Only a GLFW button-1 press during a session is handled.
        if (event.getButton() != 1 || event.getAction() != 1 || !isActive()) return;
        Minecraft mc = Minecraft.m_91087_();
        // This applies only with no screen open, and the click is cancelled only when DETONATE was
        // actually sent, so other right clicks pass through.
        if (mc.f_91080_ == null && detonate(mc)) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onScroll(InputEvent.MouseScrollingEvent event) {
        // With a screen open, the wheel is left to the screen.
        if (!isActive() || Minecraft.m_91087_().f_91080_ != null) return;
        // signum turns any scroll amount into one notch, so each event zooms by one step;
        // cancelling stops the wheel from reaching other handlers.
        zoom(Math.signum(event.getScrollDelta()));
        event.setCanceled(true);
    }

    /**
     * Every exit path comes through here, so any new piece of session state has to be reset here
     * too.
     */
    private static void resetView() {
        activeMissileId = -1;
        controlMode = RVP_EnumHitlControlMode.VIEW;
        videoMode = RVP_EnumVideoMode.COLOR;
        zoom = MIN_ZOOM;
        linkBlocked = false;
        dircmJam = false;
        dircmJamRemainTick = 0;
        lock = RVP_HitlLockSnapshot.EMPTY;
        STEERING.reset();
        sentYaw = Float.NaN;
        sentPitch = Float.NaN;
    }

    /**
     * Unlike resetView, this also wipes the signal effect; it runs on level unload and on logout.
     */
    public static void clear() {
        resetView();
        SIGNAL.clear();
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        if (event.getLevel().m_5776_()) clear();
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }
}
