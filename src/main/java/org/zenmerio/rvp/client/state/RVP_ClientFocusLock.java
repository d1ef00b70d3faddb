/*
 * Client-side aim for a weapon station's focus lock while the local player looks through its
 * scope. Mouse turns go into a per-unit aim. The aim's target is written back to the unit's focus
 * lock position. A high-priority camera-angle handler then points the view along that aim. The
 * shared static state belongs to the one station currently being scoped and is reset through
 * clear() whenever that station changes or stops qualifying. Each client tick prunes stale locks,
 * finishes an optional asynchronous far-terrain raycast and re-anchors direction-only locks, so
 * that only one terrain query is in flight at a time.
 */
package org.zenmerio.rvp.client.state;

import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;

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
import org.joml.Quaternionf;
import org.zenmerio.rvp.client.compat.distanthorizons.RVP_DistantHorizonsCompatBootstrap;
import org.zenmerio.rvp.client.debug.RVP_OpticalSightDebug;
import org.zenmerio.rvp.vehicle.RVP_OpticalSightMath;
import org.zenmerio.rvp.vehicle.RVP_OpticalSightMotion;
import org.zenmerio.rvp.vehicle.RVP_OpticalWeaponUnit;
import org.zenmerio.vehicle.client.handler.FirstPersonHandler;
import org.zenmerio.vehicle.util.VectorUtil;
import org.zenmerio.vehicle.vehicle.LocalVehiclePlayer;
import org.zenmerio.vehicle.vehicle.part.PartUnit;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;

/**
 * Client-side focus lock aim: keeps the aim for each locked weapon unit, turns it from
 * mouse input and drives the scope camera toward the locked direction.
 */
@Mod.EventBusSubscriber(modid = "ywzj_rvp", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class RVP_ClientFocusLock {
    /**
     * Mouse-input-to-degrees factor for non-optical stations, applied together with the
     * sensitivity scale; for example, a yaw input of 10 at scale 1 turns the aim by 3.3 degrees.
     */
    private static final double INPUT_DEGREES = 0.33D;
    /**
     * Aims kept per unit across scope sessions; the weak keys let an entry go once its unit is no
     * longer referenced elsewhere, and the client tick also prunes destroyed, cleared or
     * other-level units.
     */
    private static final Map<WeaponUnit, RVP_FocusLockAim> LOCKS = new WeakHashMap<>();

    /**
     * Aim of the station currently being scoped; set only by synchronize, which is why later code
     * uses it without a null check.
     */
    private static @Nullable RVP_FocusLockAim aim;
    private static @Nullable WeaponUnit station;
    /**
     * Camera position and angles last written by the focus camera handler; they keep mouse turns
     * and the next frame continuous with what was actually rendered.
     */
    private static @Nullable Vec3 renderedOrigin;
    private static float renderedYaw;
    private static float renderedPitch;
    private static float renderedRoll;
    private static boolean renderedFocus;
    /**
     * Angle offsets between the last focus-rendered view and the free camera after release,
     * decayed over time by applyHandoff.
     */
    private static double handoffYaw;
    private static double handoffPitch;
    private static double handoffRoll;
    private static long lastCameraNanos;
    /**
     * At most one far-terrain raycast runs at a time; the station, aim and aim revision are
     * captured when it starts so a late result can be matched or discarded.
     */
    private static @Nullable CompletableFuture<Vec3> terrainQuery;
    private static @Nullable WeaponUnit terrainStation;
    private static @Nullable RVP_FocusLockAim terrainAim;
    private static long terrainRevision;

    private RVP_ClientFocusLock() {}

    /**
     * Reacts to a changed focus lock position: drops the lock when it was cleared, or
     * builds a new aim from the current camera ray for the local scope station.
     */
    public static void onFocusLockChanged(WeaponUnit changedStation) {
        // A destroyed unit loses both the synced position and the stored aim, and the shared
        // render state is dropped.
        if (RVP_ClientFcsState.isDestroyed(changedStation)) {
            changedStation.setFocusLockPos(null);
            LOCKS.remove(changedStation);
            clear();
            return;
        }
        if (changedStation.getFocusLockPos() == null) {
            LOCKS.remove(changedStation);
            // On release, an optical sight is asked to hold its current view direction with no
            // target, so it stops moving toward the old lock.
            if (changedStation instanceof RVP_OpticalWeaponUnit optical) {
                optical.request(RVP_OpticalSightMath.direction(optical.viewRotation(1F)), null);
                RVP_ClientOpticalSight.resetInput(optical);
            }
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        // Only the station scoped right now can be seeded from the camera ray; any other unit
        // keeps whatever aim synchronize later rebuilds from its position.
        if (scopeStation(minecraft) != changedStation) {
            return;
        }
        Vec3 origin = minecraft.f_91063_.m_109153_().m_90583_();
        Vec3 direction = new Vec3(minecraft.f_91063_.m_109153_().m_253058_());
        if (!RVP_FocusLockAim.isFinite(origin) || !RVP_FocusLockAim.isFinite(direction)) {
            return;
        }

        RVP_FocusLockAim newAim = new RVP_FocusLockAim();
        // The aim is built from the camera ray plus the surface hit in loaded terrain, so a miss
        // can leave the aim locked by direction only.
        newAim.acceptRay(origin, direction, RVP_FocusLockRaycast.loadedSurface(changedStation, origin, direction));
        if (RVP_ClientOpticalSight.usesContinuousInput(changedStation)) {
            // Continuous-input stations also seed the aim with the sight's current rotation, so
            // roll and view orientation carry over into the lock.
            newAim.viewRotation(origin, RVP_ClientOpticalSight.currentRotation(changedStation));
        }
        LOCKS.put(changedStation, newAim);
        // Writing the aim's own target back keeps the stored aim and the unit's position equal,
        // which lockDirection and synchronize require before they reuse the stored aim.
        changedStation.setFocusLockPos(newAim.target());
        if (changedStation instanceof RVP_OpticalWeaponUnit optical) {
            optical.request(newAim.direction(origin), newAim.isDirectionLocked() ? null : newAim.target());
            RVP_ClientOpticalSight.resetInput(optical);
        }
        synchronize(changedStation, origin);
        RVP_FocusLockSnap.trySnap(changedStation, origin);
    }

    /**
     * Return the direction of the matching stored aim, falling back to the direction
     * toward the synchronized target when no stored aim matches it.
     */
    public static @Nullable Vec3 lockDirection(WeaponUnit requestedStation, Vec3 origin) {
        RVP_FocusLockAim stored = LOCKS.get(requestedStation);
        // The stored aim is used only while its target still equals the unit's position; a
        // position changed elsewhere invalidates it.
        if (stored != null && Objects.equals(stored.target(), requestedStation.getFocusLockPos())) {
            return stored.direction(origin);
        }
        Vec3 target = requestedStation.getFocusLockPos();
        // Fallback is the unit vector from origin to target; a non-finite target or origin gives
        // null.
        return RVP_FocusLockAim.isFinite(target) && RVP_FocusLockAim.isFinite(origin)
                ? target.m_82546_(origin).m_82541_() : null;
    }

    /**
     * Direction of a matching direction-only lock, or null if there is none.
     */
    public static @Nullable Vec3 directionOnlyFocus(WeaponUnit station, Vec3 origin) {
        RVP_FocusLockAim stored = LOCKS.get(station);
        return stored != null && stored.isDirectionLocked()
                && Objects.equals(stored.target(), station.getFocusLockPos())
                ? stored.direction(origin) : null;
    }

    /** Consume every mouse-turn callback while focus is active; inactive focus consumes nothing. */
    public static boolean tryHandleTurn(double yawInput, double pitchInput) {
        Minecraft minecraft = Minecraft.m_91087_();
        WeaponUnit currentStation = scopeStation(minecraft);
        // Returning false is the only way the caller keeps the turn; every later path returns true
        // and swallows the input.
        if (currentStation == null || currentStation.getFocusLockPos() == null) {
            return false;
        }
        if (RVP_ClientFcsState.isDestroyed(currentStation)) {
            currentStation.setFocusLockPos(null);
            LOCKS.remove(currentStation);
            return true;
        }
        if (currentStation instanceof RVP_OpticalWeaponUnit
                && RVP_ClientOpticalSight.inputSuppressed(currentStation)) return true;
        if (currentStation instanceof RVP_OpticalWeaponUnit
                && yawInput == 0D && pitchInput == 0D) return true;

        // Reuses the camera origin from the last focus frame for the same station so the turn
        // matches the rendered view; otherwise it asks for the camera position at the current
        // partial tick.
        Vec3 origin = station == currentStation && renderedOrigin != null
                ? renderedOrigin : LocalVehiclePlayer.instance.cameraPosition((PartUnit) currentStation,
                        minecraft.m_91296_());
        if (!RVP_FocusLockAim.isFinite(origin)) return true;
        // Run before the input check so the aim is always non-null and current when the code below
        // uses it.
        synchronize(currentStation, origin);

        if (!Double.isFinite(yawInput) || !Double.isFinite(pitchInput)) {
            return true;
        }
        double scale = RVP_FocusLockAim.sensitivityScale(VectorUtil.fov,
                minecraft.f_91066_.m_231837_().m_231551_(), currentStation.getZoom());
        Vec3 requestedTarget;
        if (currentStation instanceof RVP_OpticalWeaponUnit optical) {
            // While the sight is limited or frozen, the aim is re-seated on the direction actually
            // shown, so new input turns from the visible view and not from an unreached request.
            if (optical.motionPhase() == RVP_OpticalSightMotion.Phase.LIMITED
                    || optical.motionPhase() == RVP_OpticalSightMotion.Phase.FROZEN) {
                Vec3 visible = RVP_OpticalSightMath.direction(
                        RVP_ClientOpticalSight.currentRotation(optical));
                aim.acceptRay(origin, visible, RVP_FocusLockRaycast.loadedSurface(optical, origin, visible));
            }
            optical.request(aim.direction(origin), aim.isDirectionLocked() ? null : aim.target());
            double gain = RVP_ClientOpticalSight.inputScale(optical);
            Quaterniond turned = RVP_ClientOpticalSight.turn(optical,
                    RVP_ClientOpticalSight.inputRotation(optical),
                    yawInput * gain, pitchInput * gain);
            Vec3 direction = RVP_OpticalSightMath.direction(turned);
            aim.acceptRay(origin, direction,
                    RVP_FocusLockRaycast.loadedSurface(optical, origin, direction));
            requestedTarget = aim.target();
        } else {
            // Non-optical stations turn by input times INPUT_DEGREES times the FOV, sensitivity
            // and zoom scale, inside the current view rotation when input is continuous.
            requestedTarget = RVP_ClientOpticalSight.usesContinuousInput(currentStation)
                    ? aim.turnInView(origin,
                            RVP_ClientOpticalSight.currentRotation(currentStation),
                            yawInput * INPUT_DEGREES * scale,
                            pitchInput * INPUT_DEGREES * scale)
                    : aim.turn(origin,
                            yawInput * INPUT_DEGREES * scale,
                            pitchInput * INPUT_DEGREES * scale);
        }
        RVP_OpticalSightDebug.focusRequest(currentStation, origin, scale, requestedTarget);
        // A null target means the turn produced nothing usable; the input is still consumed and
        // the lock is left unchanged.
        if (requestedTarget == null) return true;
        if (yawInput != 0D || pitchInput != 0D) {
            Vec3 direction = aim.direction(origin);
            if (!(currentStation instanceof RVP_OpticalWeaponUnit)) {
                // After a non-optical turn the new direction is raycast again, so the target lands
                // on loaded terrain when the ray hits it.
                aim.acceptRay(origin, direction,
                        RVP_FocusLockRaycast.loadedSurface(currentStation, origin, direction));
            }
            currentStation.setFocusLockPos(aim.target());
            if (currentStation instanceof RVP_OpticalWeaponUnit optical) {
                optical.request(aim.direction(origin), aim.isDirectionLocked() ? null : aim.target());
            }
            // Flags for the vehicle player that the mouse moved in scope, and zeroes its lerp
            // steps so it snaps to the new aim.
            LocalVehiclePlayer.instance.mouseTurnedAfterScope = true;
            LocalVehiclePlayer.instance.playerLerpSteps = 0F;
        }
        return true;
    }

    /**
     * Runs at high priority so the focus angles are in place before normal-priority listeners see
     * the event. Optical sights only record the camera origin here, and a released lock hands off
     * to applyHandoff. An active lock overrides the yaw and pitch, and the roll too when input is
     * continuous.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        Minecraft minecraft = Minecraft.m_91087_();
        WeaponUnit currentStation = scopeStation(minecraft);
        if (currentStation != null && RVP_ClientFcsState.isDestroyed(currentStation)) {
            currentStation.setFocusLockPos(null);
            LOCKS.remove(currentStation);
            clear();
            return;
        }
        // Focus angles apply only when the camera entity is the local player; any other view drops
        // the shared state.
        if (currentStation == null || event.getCamera().m_90592_() != minecraft.f_91074_) {
            clear();
            return;
        }
        if (currentStation instanceof RVP_OpticalWeaponUnit) {
            renderedOrigin = event.getCamera().m_90583_();
            return;
        }
        if (currentStation.getFocusLockPos() == null) {
            applyHandoff(event, currentStation);
            return;
        }

        Vec3 origin = event.getCamera().m_90583_();
        if (!RVP_FocusLockAim.isFinite(origin)) {
            clear();
            return;
        }
        synchronize(currentStation, origin);
        Vec3 direction = aim.direction(origin);
        if (direction == null) return;
        // The previous view is the last rendered focus angles once focus is active, otherwise the
        // incoming free-camera angles; cameraAngles uses it to pick angles continuous with the
        // last frame.
        var previousView = renderedFocus
                ? new RVP_OpticalSightMath.Angles(renderedPitch, renderedYaw, renderedRoll)
                : new RVP_OpticalSightMath.Angles(event.getPitch(), event.getYaw(),
                        event.getRoll());

        renderedOrigin = origin;
        renderedYaw = aim.yaw();
        // Pitch comes from the direction's elevation, negated; for example, direction (0, 0.707,
        // 0.707) gives atan2(0.707, 0.707) = 45 degrees, so the pitch is -45.
        renderedPitch = (float) -Math.toDegrees(Math.atan2(direction.f_82480_,
                Math.hypot(direction.f_82479_, direction.f_82481_)));
        renderedRoll = event.getRoll();
        if (RVP_ClientOpticalSight.usesContinuousInput(currentStation)) {
            Quaterniond rotation = aim.viewRotation(origin, RVP_OpticalSightMath.rotation(
                    event.getPitch(), event.getYaw(), event.getRoll()));
            var angles = RVP_OpticalSightMath.cameraAngles(new Quaternionf(rotation),
                    previousView);
            renderedYaw = angles.yaw();
            renderedPitch = angles.pitch();
            renderedRoll = angles.roll();
            event.setRoll(renderedRoll);
            // The first-person handler's roll is kept in step with the camera roll.
            FirstPersonHandler.zRot = renderedRoll;
            RVP_ClientOpticalSight.acceptFocusRotation(currentStation, rotation, angles);
        }
        renderedFocus = true;
        handoffYaw = handoffPitch = handoffRoll = 0D;
        // Zeroing the handoff and stamping the time lets the first release frame measure elapsed
        // time from the last focus frame.
        lastCameraNanos = System.nanoTime();
        event.setYaw(renderedYaw);
        event.setPitch(renderedPitch);
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (event.phase == TickEvent.Phase.START) {
            // Drops locks of destroyed units, units whose vehicle is in another level, and units
            // whose position was cleared.
            LOCKS.entrySet().removeIf(entry -> {
                WeaponUnit unit = entry.getKey();
                if (RVP_ClientFcsState.isDestroyed(unit)) {
                    unit.setFocusLockPos(null);
                    return true;
                }
                return unit.getVehicle().m_9236_() != minecraft.f_91073_
                        || unit.getFocusLockPos() == null;
            });
            RVP_FocusLockSnap.tickUpkeep();
            // The finished query is handled first, which frees the single query slot that
            // updateUnknownDistance needs before it can start another.
            finishTerrainQuery(minecraft);
            updateUnknownDistance(minecraft);
            return;
        }
        if (event.phase == TickEvent.Phase.END) {
            WeaponUnit currentStation = scopeStation(minecraft);
            // Any change of scoped station between ticks drops the shared render and handoff
            // state, but the per-unit locks remain.
            if (currentStation == null || currentStation != station) {
                clear();
            }
        }
    }

    /**
     * Resets only the shared per-station state; LOCKS and any running terrain query are left
     * untouched.
     */
    public static void clear() {
        aim = null;
        station = null;
        renderedOrigin = null;
        renderedFocus = false;
        renderedYaw = renderedPitch = renderedRoll = 0F;
        handoffYaw = handoffPitch = handoffRoll = 0D;
        lastCameraNanos = 0L;
    }

    /**
     * Returns the local player's weapon unit only when the game is running unpaused with no screen
     * open, HITL is off, the camera-type check passes, the view is the scope, and the unit has a
     * focus locker, belongs to the player's vehicle in the current level and is owned by the
     * player.
     */
    private static @Nullable WeaponUnit scopeStation(Minecraft minecraft) {
        LocalVehiclePlayer local = LocalVehiclePlayer.instance;
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null || minecraft.f_91080_ != null
                || minecraft.m_91104_() || RVP_ClientHitlState.isActive()
                || !minecraft.f_91066_.m_92176_().m_90612_()
                || local == null || local.viewType != LocalVehiclePlayer.ViewType.SCOPE) {
            return null;
        }
        WeaponUnit currentStation = local.getWeaponUnit();
        if (currentStation == null || !currentStation.withFocusLocker()
                || currentStation.getVehicle() != local.vehicle
                || currentStation.getVehicle().m_9236_() != minecraft.f_91073_
                || currentStation.getOwner() != minecraft.f_91074_) {
            return null;
        }
        // A lock position that is set but not finite disqualifies the station altogether.
        return currentStation.getFocusLockPos() != null
                && !RVP_FocusLockAim.isFinite(currentStation.getFocusLockPos())
                ? null : currentStation;
    }

    /**
     * Switching station clears the render state first, so angles and handoff never leak between
     * units; a missing or outdated stored aim is rebuilt from the unit's position.
     */
    private static void synchronize(WeaponUnit currentStation, Vec3 origin) {
        Vec3 target = currentStation.getFocusLockPos();
        if (station != currentStation) {
            clear();
            station = currentStation;
        }
        RVP_FocusLockAim stored = LOCKS.get(currentStation);
        if (stored == null || !Objects.equals(stored.target(), target)) {
            stored = new RVP_FocusLockAim();
            stored.acceptTarget(origin, target);
            LOCKS.put(currentStation, stored);
        }
        aim = stored;
    }

    /**
     * Uses the full-tick camera position (partial tick 1). A successful snap ends the work for
     * this tick.
     */
    private static void updateUnknownDistance(Minecraft minecraft) {
        WeaponUnit currentStation = scopeStation(minecraft);
        if (currentStation == null || currentStation.getFocusLockPos() == null) return;
        Vec3 origin = LocalVehiclePlayer.instance.cameraPosition((PartUnit) currentStation, 1F);
        synchronize(currentStation, origin);
        if (RVP_FocusLockSnap.trySnap(currentStation, origin)) return;
        if (currentStation instanceof RVP_OpticalWeaponUnit optical) {
            optical.request(aim.direction(origin), aim.isDirectionLocked() ? null : aim.target());
        }
        if (!aim.isDirectionLocked()) return;
        // A direction-only lock has no surface distance, so its target is rebased on the current
        // origin each tick and follows the moving vehicle.
        currentStation.setFocusLockPos(aim.rebase(origin));
        if (terrainQuery == null && RVP_DistantHorizonsCompatBootstrap.canRaycastFocusTerrain()
                && aim.tryBeginTerrainQuery(System.nanoTime())) {
            Vec3 queryOrigin = aim.rayOrigin();
            Vec3 queryDirection = aim.direction(queryOrigin);
            if (queryOrigin == null || queryDirection == null) return;
            terrainStation = currentStation;
            terrainAim = aim;
            terrainRevision = aim.revision();
            terrainQuery = RVP_DistantHorizonsCompatBootstrap.raycastFocusTerrain(
                    minecraft.f_91073_, queryOrigin, queryDirection, 48_000);
        }
    }

    private static void finishTerrainQuery(Minecraft minecraft) {
        if (terrainQuery == null || !terrainQuery.isDone()) return;
        Vec3 result = null;
        try {
            // An exceptional completion throws from getNow, which leaves the result null; that
            // null is still passed on to the aim.
            result = terrainQuery.getNow(null);
        } catch (RuntimeException ignored) {}

        WeaponUnit requestedStation = terrainStation;
        RVP_FocusLockAim requestedAim = terrainAim;
        // The pending fields are cleared before validation so a new query can start even when this
        // result is thrown away.
        terrainQuery = null;
        terrainStation = null;
        terrainAim = null;
        // The result is discarded if the level changed, the unit's aim was replaced, or its
        // position no longer equals the aim's target.
        if (requestedStation == null || requestedAim == null
                || requestedStation.getVehicle().m_9236_() != minecraft.f_91073_
                || LOCKS.get(requestedStation) != requestedAim
                || !Objects.equals(requestedStation.getFocusLockPos(), requestedAim.target())) {
            return;
        }
        // The captured revision lets the aim reject a result computed for an older state of
        // itself.
        if (requestedAim.acceptTerrainTarget(terrainRevision, result)) {
            requestedStation.setFocusLockPos(requestedAim.target());
        }
    }

    /**
     * Decays the offset between the last focus-rendered view and the free camera
     * after the focus lock was released.
     */
    private static void applyHandoff(
            ViewportEvent.ComputeCameraAngles event, WeaponUnit currentStation) {
        // The handoff belongs to one station; a different station ends it at once.
        if (station != currentStation) {
            clear();
            return;
        }
        long now = System.nanoTime();
        // On the first frame after release, the offset between the last rendered focus angles and
        // the free camera is captured with yaw wrapped, and the focus state is dropped.
        if (renderedFocus) {
            handoffYaw = RVP_FocusLockAim.wrapDegrees(renderedYaw - event.getYaw());
            handoffPitch = renderedPitch - event.getPitch();
            handoffRoll = RVP_ClientOpticalSight.usesContinuousInput(currentStation)
                    ? RVP_FocusLockAim.wrapDegrees(renderedRoll - event.getRoll()) : 0D;
            renderedFocus = false;
            renderedOrigin = null;
            aim = null;
        }
        // The first frame without a previous timestamp counts as zero elapsed time.
        double elapsedSeconds = lastCameraNanos == 0L ? 0D : (now - lastCameraNanos) / 1_000_000_000D;
        lastCameraNanos = now;
        double retention = RVP_FocusLockAim.handoffRetention(elapsedSeconds);
        // Each frame multiplies the offsets by the elapsed-time retention; for example, a 10
        // degree yaw offset with retention 0.5 becomes 5.
        handoffYaw *= retention;
        handoffPitch *= retention;
        handoffRoll *= retention;
        // Once the summed offsets fall below 0.0001 degrees the handoff ends and all state is
        // cleared.
        if (Math.abs(handoffYaw) + Math.abs(handoffPitch) + Math.abs(handoffRoll) < 1.0E-4D) {
            clear();
            return;
        }
        event.setYaw((float) (event.getYaw() + handoffYaw));
        event.setPitch((float) (event.getPitch() + handoffPitch));
        if (RVP_ClientOpticalSight.usesContinuousInput(currentStation)) {
            event.setRoll((float) (event.getRoll() + handoffRoll));
            FirstPersonHandler.zRot = event.getRoll();
        }
    }
}
