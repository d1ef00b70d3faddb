/*
 * Tracks client-side TV-guided weapon state for the local vehicle: it decides when such a weapon
 * is selected, forces the scope view, sends lock and missile-view requests to the server, and
 * draws the recognition HUD. Each client tick compares the selected primary weapon with the cached
 * tvUnit/tvWeapon and resets all lock state when they differ. Input handlers build
 * C2SOpticalRequest packets from that state, and receive() keeps only the S2COpticalFeedback that
 * matches the latest lock sequence. During world rendering, captureWorldFrame stores a projection
 * and opens a window in which rendered entity ids are collected into RENDERED. render() then scans
 * contacts, projects their bounding boxes with that stored projection, and boxes only entities
 * recorded in that window.
 */
package org.zenmerio.rvp.client.state;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.zenmerio.rvp.client.RVP_Keys;
import org.zenmerio.rvp.client.resource.RVP_OpticalVehicleNames;
import org.zenmerio.rvp.entity.projectile.RVP_MissileEntity;
import org.zenmerio.rvp.guidance.RVP_EnumGuidanceType;
import org.zenmerio.rvp.guidance.RVP_EnumHitlControlMode;
import org.zenmerio.rvp.guidance.RVP_OpticalConfidenceRuntime;
import org.zenmerio.rvp.guidance.RVP_OpticalTargeting;
import org.zenmerio.rvp.network.C2SOpticalRequest;
import org.zenmerio.rvp.network.RVP_Network;
import org.zenmerio.rvp.network.S2COpticalFeedback;
import org.zenmerio.rvp.util.RVP_WeaponResolveHelper;
import org.zenmerio.rvp.weapon.core.RVP_WeaponBase;
import org.zenmerio.rvp.weapon.data.RVP_GuidanceData;
import org.zenmerio.rvp.weapon.data.RVP_WeaponData;
import org.zenmerio.vehicle.all.AllKeys;
import org.zenmerio.vehicle.client.render.animation.context.VehicleContext;
import org.zenmerio.vehicle.client.resource.ClientAssetsManager;
import org.zenmerio.vehicle.client.resource.vehicle.VehicleDisplay;
import org.zenmerio.vehicle.custom.part.data.WeaponUnitData;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.entity.vehicle.FixedWingVehicle;
import org.zenmerio.vehicle.entity.vehicle.NoneVehicle;
import org.zenmerio.vehicle.entity.vehicle.RotaryWingVehicle;
import org.zenmerio.vehicle.entity.vehicle.TrackedVehicle;
import org.zenmerio.vehicle.entity.vehicle.WheeledVehicle;
import org.zenmerio.vehicle.vehicle.LocalVehiclePlayer;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;

@Mod.EventBusSubscriber(modid = "ywzj_rvp", value = Dist.CLIENT)
public final class RVP_ClientOpticalState {
    /**
     * Side length in pixels of the square snapshot texture; captureScope scales the cropped lock
     * area into this size, and render() samples the whole texture.
     */
    private static final int SNAPSHOT_SIZE = 256;
    /**
     * Key under which the snapshot DynamicTexture is registered; clearSnapshot releases it through
     * the same key.
     */
    private static final ResourceLocation SNAPSHOT = new ResourceLocation("ywzj_rvp", "optical_lock_frame");
    /**
     * Separate tap trackers for the missile-view key and the HITL exit key, so a press started on
     * one key is never finished by the other.
     */
    private static final RVP_ViewKeyTap VIEW_TAP = new RVP_ViewKeyTap();
    private static final RVP_ViewKeyTap LEGACY_EXIT_TAP = new RVP_ViewKeyTap();
    /**
     * Contacts from the latest scan; render() replaces them every 3 world ticks, or sooner when
     * the camera source, thermal mode or projection scale changes.
     */
    private static List<RVP_OpticalTargeting.Contact> contacts = List.of();
    /**
     * The unit and weapon data of the selected TV-guided weapon; tick() sets both together, and
     * both are null when no TV weapon is selected.
     */
    private static WeaponUnit tvUnit;
    private static RVP_WeaponData tvWeapon;
    /**
     * View type in use before the scope was forced, so tick() can restore it when the TV weapon is
     * deselected.
     */
    private static LocalVehiclePlayer.ViewType previousView;
    private static long nextScan;
    /**
     * Entity id of the camera the contacts were scanned from; -1 never matches a real id, so it
     * forces a rescan on the next render.
     */
    private static int cameraSource = -1;
    private static boolean lastScanThermal;
    private static float lastScanProjectionScale;
    /**
     * Ids of entities seen rendering in the current frame; screenBox returns null for any entity
     * missing from this set.
     */
    private static final IntOpenHashSet RENDERED = new IntOpenHashSet();
    /**
     * True only between AFTER_SKY and AFTER_LEVEL of a frame in which the optical HUD can show;
     * recordRenderedEntity ignores calls outside that window.
     */
    private static boolean collectingFrame;
    private static RenderProjection frameProjection;
    private static ClientLevel frameLevel;
    /**
     * Raised on every lock request and on every weapon change; receive() drops lock feedback whose
     * sequence differs, so a late reply to an older request cannot set a lock.
     */
    private static int lockSequence;
    /**
     * Detection under the screen centre from the latest render, used by the seeker toggle to pick
     * an entity target.
     */
    private static Detection aimedDetection;
    private static S2COpticalFeedback lock;
    private static LockFrame snapshotFrame;
    private static boolean snapshotPending;
    /**
     * Latest launch notice and the world tick when it arrived; tick() drops the notice once 20
     * ticks have passed and the missile entity cannot be found.
     */
    private static S2COpticalFeedback lastLaunch;
    private static long launchNoticeTick;
    /**
     * Missile id whose view was last requested from here; isViewing compares the HITL active id
     * against it.
     */
    private static int observerId = -1;

    private RVP_ClientOpticalState() {
    }

    /**
     * Resolves the unit's current primary RVP weapon and tests its guidance type; returns false
     * when the unit has no RVP weapon.
     */
    public static boolean isOpticalWeapon(WeaponUnit unit) {
        RVP_WeaponBase weapon = RVP_WeaponResolveHelper.currentPrimaryRvp(unit);
        return weapon != null && RVP_OpticalTargeting.isOptical(((RVP_WeaponData) weapon.getData()).getGuidanceData().getGuidanceType());
    }

    public static boolean isOpticalSelected() {
        LocalVehiclePlayer local = LocalVehiclePlayer.instance;
        return local != null && local.onVehicle() && isOpticalWeapon(local.getWeaponUnit());
    }

    /**
     * A negative id never counts, so -1 from the HITL state cannot match the initial observerId of
     * -1.
     */
    public static boolean isViewing(int missileId) {
        return missileId >= 0 && observerId == missileId && RVP_ClientHitlState.getControlMode() == RVP_EnumHitlControlMode.VIEW;
    }

    /**
     * Opening a view needs no HITL session, a launch notice from the vehicle the f_91074_ entity
     * is riding, and the launched missile still present in the level and passing m_6084_.
     */
    public static boolean canOpenView(Minecraft mc) {
        return !RVP_ClientHitlState.isActive()
                && lastLaunch != null
                && mc.f_91073_ != null
                && mc.f_91074_ != null
                && mc.f_91074_.m_20202_() instanceof AbstractVehicle vehicle
                && vehicle.m_19879_() == lastLaunch.vehicleId()
                && mc.f_91073_.m_6815_(lastLaunch.missileId()) instanceof RVP_MissileEntity missile
                && missile.m_6084_();
    }

    /**
     * Designation needs a selected TV weapon on the unit that is selected right now, the scope
     * view and no HITL session; the input, HUD and frame capture all depend on this test.
     */
    public static boolean canDesignate() {
        LocalVehiclePlayer local = LocalVehiclePlayer.instance;
        return tvWeapon != null
                && local != null
                && local.onVehicle()
                && local.getWeaponUnit() == tvUnit
                && local.viewType == LocalVehiclePlayer.ViewType.SCOPE
                && !RVP_ClientHitlState.isActive();
    }

    public static boolean hasLock() {
        return lock != null;
    }

    /**
     * Runs at highest priority so that a button consumed by handleInput is cancelled before
     * lower-priority handlers receive it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onMouse(InputEvent.MouseButton.Pre event) {
        if (handleInput(InputConstants.Type.MOUSE.m_84895_(event.getButton()), event.getAction())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onKey(InputEvent.Key event) {
        // Keyboard events go through the same handler, but the consumed result is discarded here.
        handleInput(InputConstants.m_84827_(event.getKey(), event.getScanCode()), event.getAction());
    }

    /**
     * Returns true when the input was used. The view key, the HITL exit key and the seeker toggle
     * are checked in that order. An action of 1 is a press and 0 a release, following GLFW.
     */
    private static boolean handleInput(InputConstants.Key key, int action) {
        Minecraft mc = Minecraft.m_91087_();
        boolean inVehicle = mc.f_91080_ == null
                && mc.f_91074_ != null
                && mc.f_91074_.m_20202_() instanceof AbstractVehicle;
        int active = RVP_ClientHitlState.getActiveMissileId();
        boolean opticalView = isViewing(active);

        if (RVP_Keys.OPTICAL_MISSILE_VIEW.getKey().equals(key)) {
            // Context: the active missile id when already viewing it (a tap exits), else the last
            // launched missile id when a view can be opened, else -1, which keeps a press from
            // registering.
            int context = inVehicle && opticalView ? active : inVehicle && canOpenView(mc) ? lastLaunch.missileId() : -1;
            if (action == 1 && context != -1 && RVP_Keys.OPTICAL_MISSILE_VIEW.isActiveAndMatches(key)) VIEW_TAP.press(context, System.nanoTime());
            // Read before release() runs, so the result reflects the state at the start of this
            // event.
            boolean consumed = VIEW_TAP.isPressed();
            if (action == 0 && VIEW_TAP.release(context, System.nanoTime())) {
                if (opticalView) RVP_ClientHitlState.exitView(mc);
                else {
                    // Remembers the missile as the observer and asks the server for its view, with
                    // sequence 0 and no target or point.
                    observerId = context;
                    RVP_Network.CHANNEL.sendToServer(new C2SOpticalRequest(lastLaunch.vehicleId(), lastLaunch.weapon(), observerId, 0, -1, null, false, false));
                }
            }
            if (consumed) return true;
        }

        if (RVP_Keys.HITL_EXIT.getKey().equals(key)) {
            RVP_MissileEntity missile = RVP_ClientHitlState.resolveActiveMissile(mc);
            // The exit key applies only to an active HITL missile that is not this class's optical
            // view, and only when that missile cannot be resolved or is not set for right-click
            // detonation.
            int context = inVehicle && !opticalView && active >= 0 && (missile == null || !missile.rvp$isHitlRightClickDetonate()) ? active : -1;
            if (action == 1 && context != -1 && RVP_Keys.HITL_EXIT.isActiveAndMatches(key)) LEGACY_EXIT_TAP.press(context, System.nanoTime());
            boolean consumed = LEGACY_EXIT_TAP.isPressed();
            if (action == 0 && LEGACY_EXIT_TAP.release(context, System.nanoTime())) RVP_ClientHitlState.exitView(mc);
            if (consumed) return true;
        }

        // Acts on press only, and only while designating with an image present.
        if (inVehicle && action == 1 && AllKeys.TOGGLE_SEEKER.isActiveAndMatches(key) && canDesignate() && !RVP_ClientHitlState.isNoImage(mc.f_91073_)) {
            Detection aimed = aimedDetection;
            // An aimed, live entity is locked by its id. Otherwise the scope aim position is sent
            // as a ground point, and a null position also shows the lock_failed message.
            if (aimed != null && aimed.contact().entity().m_6084_()) requestLock(aimed.contact().entity().m_19879_(), null);
            else {
                Vec3 ground = LocalVehiclePlayer.instance.scopeAimPos();
                if (ground == null) mc.f_91074_.m_5661_(Component.m_237115_("ui.rvp.optical.lock_failed"), true);
                requestLock(-1, ground);
            }
            return true;
        }
        return false;
    }

    /**
     * Clears the current lock and snapshot first, so the HUD shows no lock until matching feedback
     * arrives. The sequence is pre-incremented, so the reply must carry the new number. Zoom and
     * thermal flags describe the scope at request time.
     */
    private static void requestLock(int target, Vec3 ground) {
        lock = null;
        clearSnapshot();
        RVP_Network.CHANNEL.sendToServer(new C2SOpticalRequest(tvUnit.getVehicle().m_19879_(), tvWeapon.getWeaponId(), -1, ++lockSequence, target, ground, scopeZoomed(), scopeThermal()));
    }

    private static boolean scopeZoomed() {
        // The 0.01 margin treats a zoom barely above the minimum as unzoomed; for example, with a
        // minimum of 1.0, a zoom of 1.005 is unzoomed and 1.02 is zoomed.
        return tvUnit.getZoom() > ((WeaponUnitData) (Object) tvUnit.getData()).getZoomMin() + 0.01F;
    }

    private static boolean scopeThermal() {
        // Thermal needs both a unit fitted with an imager and thermal imaging switched on for the
        // local vehicle player.
        return tvUnit.withThermalImager() && LocalVehiclePlayer.instance.thermalImaging;
    }

    public static void receive(S2COpticalFeedback msg) {
        LocalVehiclePlayer local = LocalVehiclePlayer.instance;
        // Feedback about any vehicle other than the one currently ridden is ignored.
        if (local == null || local.vehicle == null || local.vehicle.m_19879_() != msg.vehicleId()) return;
        // A non-negative missile id marks a launch notice rather than a lock reply; it is stored
        // with the current world tick for the tick() timeout.
        if (msg.missileId() >= 0) {
            lastLaunch = msg;
            launchNoticeTick = local.vehicle.m_9236_().m_46467_();
            return;
        }
        // Lock replies count only when they answer the latest request and name the selected TV
        // weapon.
        if (msg.sequence() != lockSequence || tvWeapon == null || !msg.weapon().equals(tvWeapon.getWeaponId())) return;
        // A null point means no lock. A point sets the lock and marks a snapshot as pending, which
        // render() captures on the first frame where the lock frame is visible.
        if (msg.point() == null) {
            lock = null;
            clearSnapshot();
        } else {
            snapshotPending = true;
            lock = msg;
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Works once per tick, at the END phase.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        LocalVehiclePlayer local = LocalVehiclePlayer.instance;
        WeaponUnit unit = local != null && mc.f_91074_ != null && local.onVehicle() ? local.getWeaponUnit() : null;
        RVP_WeaponBase selected = unit == null ? null : RVP_WeaponResolveHelper.currentPrimaryRvp(unit);
        RVP_WeaponData data = selected == null ? null : (RVP_WeaponData) selected.getData();
        // Only the TV guidance type selects a weapon here; the scope and lock flow below hang on
        // this flag.
        boolean tv = data != null && data.getGuidanceData().getGuidanceType() == RVP_EnumGuidanceType.TV;
        // Triggers when the cached weapon differs from what is selected now, or when the same TV
        // weapon sits on another unit. The test is skipped during a HITL session, so a change made
        // then is applied once it ends.
        if (!RVP_ClientHitlState.isActive() && (tvWeapon != (tv ? data : null) || tv && tvUnit != unit)) {
            // The earlier view is restored only when leaving a TV unit that is still selected and
            // still in scope, as when switching weapons on the same unit.
            if (tvUnit != null && tvUnit == unit && local.viewType == LocalVehiclePlayer.ViewType.SCOPE && previousView != null) local.switchViewType(previousView);
            tvUnit = tv ? unit : null;
            tvWeapon = tv ? data : null;
            lock = null;
            aimedDetection = null;
            // Bumping the sequence discards any lock reply still in flight for the old weapon.
            ++lockSequence;
            contacts = List.of();
            cameraSource = -1;
            clearSnapshot();
            // On entering TV mode, the current view is saved, scope is forced, and a lock request
            // with no target and no point is sent.
            if (tv) {
                previousView = local.viewType;
                local.switchViewType(LocalVehiclePlayer.ViewType.SCOPE);
                requestLock(-1, null);
            }
        }
        // The launch notice is dropped when off a vehicle, when riding another vehicle, or once
        // more than 20 ticks have passed since it arrived and the missile is not found. The grace
        // period keeps a notice whose missile is not yet present from being dropped at once.
        if (unit == null || lastLaunch != null
                && (lastLaunch.vehicleId() != unit.getVehicle().m_19879_()
                || mc.f_91073_ != null && mc.f_91073_.m_46467_() - launchNoticeTick > 20L && mc.f_91073_.m_6815_(lastLaunch.missileId()) == null)) {
            lastLaunch = null;
        }
        // Cancels half-finished taps and the aimed detection when off a vehicle or while f_91080_
        // is set, so a press cannot complete across those states.
        if (unit == null || mc.f_91080_ != null) {
            VIEW_TAP.cancel();
            LEGACY_EXIT_TAP.cancel();
            aimedDetection = null;
        }
    }

    /**
     * Highest priority at AFTER_SKY sets the projection and opens the collection window before
     * entities render later in the frame; RENDERED is emptied every frame, even when no collection
     * follows.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void captureWorldFrame(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY) return;
        Minecraft mc = Minecraft.m_91087_();
        RENDERED.clear();
        frameLevel = mc.f_91073_;
        collectingFrame = mc.f_91073_ != null && mc.f_91080_ == null && !mc.f_91066_.f_92062_ && mc.f_91066_.m_92176_().m_90612_()
                && (canDesignate() || isViewing(RVP_ClientHitlState.getActiveMissileId()));
        // Projection times the pose's current matrix maps camera-relative world positions to clip
        // space. The projection's m11 grows as the field of view narrows, so render() treats a
        // change in it as a zoom change and rescans.
        frameProjection = collectingFrame
                ? new RenderProjection(new Matrix4f(event.getProjectionMatrix()).mul(event.getPoseStack().m_85850_().m_252922_()),
                event.getCamera().m_90583_(), event.getProjectionMatrix().m11())
                : null;
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void finishWorldFrame(RenderLevelStageEvent event) {
        // Lowest priority closes the window after other AFTER_LEVEL handlers; frameProjection
        // stays set for the HUD pass.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL) collectingFrame = false;
    }

    @SubscribeEvent
    public static void recordLivingRender(RenderLivingEvent.Post<?, ?> event) {
        recordRenderedEntity(event.getEntity());
    }

    public static void recordNativeVehicle(AbstractVehicle vehicle) {
        if (!collectingFrame) return;
        // A vehicle counts as rendered only when its display has a texture and a baked model, so a
        // vehicle with no drawable display is never boxed.
        VehicleDisplay<?, ? extends VehicleContext<?>> display = (VehicleDisplay) ClientAssetsManager.INSTANCE.getVehicleDisplay(vehicle.getDisplayId()).orElse(null);
        if (display != null && display.getTexture() != null && display.getModel() != null && display.getModel().hasBakedModel()) {
            recordRenderedEntity(vehicle);
        }
    }

    public static void recordRenderedEntity(Entity entity) {
        // Entities from another level, or ones for which m_20145_ holds, are not recorded.
        if (collectingFrame && entity != null && entity.m_9236_() == frameLevel && !entity.m_20145_()) RENDERED.add(entity.m_19879_());
    }

    public static void render(GuiGraphics graphics) {
        Minecraft mc = Minecraft.m_91087_();
        // Any of these conditions hides the HUD; aimedDetection is cleared each time, so a stale
        // aim cannot be locked later.
        if (mc.f_91074_ == null || mc.f_91073_ == null || mc.f_91066_.f_92062_ || mc.f_91080_ != null || !mc.f_91066_.m_92176_().m_90612_()
                || RVP_ClientHitlState.isHitlLinkBlocked() || RVP_ClientHitlState.isNoImage(mc.f_91073_) || RVP_ClientHitlState.getSnowOpacity(mc.f_91073_) > 0.0F
                || RVP_ClientHitlState.isDircmJammed()) {
            aimedDetection = null;
            return;
        }
        RVP_MissileEntity observed = RVP_ClientHitlState.resolveActiveMissile(mc);
        boolean observing = observed != null && observed.isOpticalMissile();
        boolean scope = canDesignate();
        RenderProjection projection = frameProjection;
        // Needs a scope or an observed optical missile, plus a projection captured in the same
        // level.
        if ((!scope && !observing) || projection == null || frameLevel != mc.f_91073_) {
            aimedDetection = null;
            return;
        }
        // Observing uses the missile's resolved guidance config, while the scope uses the TV
        // weapon's, so ranges, angles and HUD style follow whichever camera is active.
        RVP_GuidanceData data = observing ? observed.getResolvedWeaponConfig().getGuidanceData() : tvWeapon.getGuidanceData();
        Camera camera = mc.f_91063_.m_109153_();
        Vector3f look = camera.m_253058_();
        RVP_OpticalTargeting.View view = new RVP_OpticalTargeting.View(camera.m_90583_(), new Vec3(look.x(), look.y(), look.z()));
        int width = graphics.m_280182_();
        int height = graphics.m_280206_();
        int source = observing ? observed.m_19879_() : tvUnit.getVehicle().m_19879_();
        long tick = mc.f_91073_.m_46467_();
        boolean thermal = observing ? RVP_ClientHitlState.getVideoMode() == RVP_EnumVideoMode.THERMAL : scopeThermal();
        // Rescans on a new camera entity, every 3 ticks, on a thermal toggle, or when the scale
        // moves more than 0.01; for example, 1.20 to 1.215 rescans, but 1.20 to 1.205 does not.
        if (source != cameraSource || tick >= nextScan || thermal != lastScanThermal || Math.abs(projection.scale() - lastScanProjectionScale) > 0.01F) {
            cameraSource = source;
            lastScanThermal = thermal;
            lastScanProjectionScale = projection.scale();
            nextScan = tick + 3L;
            // Observing limits the scan by the guidance distance range and half the maximum
            // guidance angle; the scope uses lockRange and the maximum lock half-angle. The scorer
            // gives the squared distance from the box centre to the screen centre, or infinity
            // when unprojectable; for example, on an 800-wide screen a box spanning 390 to 430
            // gives dx = (820 - 800) / 2 = 10.
            contacts = RVP_OpticalTargeting.scanDisplayed(observing ? observed : mc.f_91074_,
                    observing ? observed.getShooterVehicle() : tvUnit.getVehicle(), view,
                    observing ? data.getGuidanceTargetDistanceRange() : RVP_OpticalTargeting.lockRange(data),
                    observing ? data.getMaxGuidanceAngle() * 0.5 : data.getMaxLockHalfAngle(), thermal, entity -> {
                        ProjectedBox projected = screenBox(entity, projection, width, height);
                        if (projected == null) return Double.POSITIVE_INFINITY;
                        ScreenBox box = projected.area();
                        double dx = (box.left() + box.right() - width) * 0.5;
                        double dy = (box.top() + box.bottom() - height) * 0.5;
                        return dx * dx + dy * dy;
                    });
        }
        boolean zoomed = observing ? RVP_ClientHitlState.getHitlZoom() > 1.01F : scopeZoomed();
        // Confidence is recomputed from the on-screen box size, so the same contact scores lower
        // when it is small on screen.
        List<Detection> detections = contacts.stream().filter(contact -> contact.entity().m_6084_())
                .map(contact -> {
                    ProjectedBox projected = screenBox(contact.entity(), projection, width, height);
                    if (projected == null) return null;
                    float confidence = displayedConfidence(contact.confidence(), contact.lighting(), projected.width(),
                            projected.height(), Math.min(width, height));
                    return new Detection(contact, projected.area(), confidence);
                }).filter(Objects::nonNull)
                .toList();
        // Only displayable detections are drawn, yet aiming searches every detection whose box
        // contains the screen centre and takes the one whose point is nearest the camera, so a
        // contact with no drawn box can still be locked.
        List<Detection> boxes = detections.stream().filter(detection -> RVP_OpticalTargeting.canDisplay(detection.confidence())).toList();
        aimedDetection = scope ? detections.stream().filter(detection -> detection.box().contains(width / 2.0, height / 2.0))
                .min(Comparator.comparingDouble(detection -> detection.contact().point().m_82557_(view.origin()))).orElse(null) : null;
        // The highlighted entity is the HITL designated id while observing, or the lock target in
        // the scope; -1 highlights nothing.
        int tracked = observing ? RVP_ClientHitlState.getClientDesignatedEntityId() : lock == null ? -1 : lock.targetId();
        boolean atvView = observing && data.getGuidanceType() == RVP_EnumGuidanceType.ATV;
        RVP_GuidanceData.RecognitionHudStyle style = data.getRecognitionHudStyle();

        LockFrame frame = null;
        // A scope lock frames the lock feedback, while an ATV view or the WHITE style frames the
        // confirmed HITL ground lock. Entity targets are framed only while their box is displayed.
        if (scope && lock != null) frame = lockFrame(lock.point(), lock.targetId(), boxes, projection, width, height);
        else if (observing && (atvView || style == RVP_GuidanceData.RecognitionHudStyle.WHITE)) frame = lockFrame(RVP_ClientHitlState.getConfirmedGroundLock(), tracked, boxes, projection, width, height);

        // clearSnapshot also resets snapshotPending, so exactly one capture is taken per lock,
        // from this frame's image.
        if (scope && snapshotPending && frame != null) {
            clearSnapshot();
            mc.m_91097_().m_118495_(SNAPSHOT, new DynamicTexture(captureScope(frame.area(), width, height)));
            snapshotFrame = frame;
        }

        // YOLO style: boxes are drawn first, then captions, highest confidence first. Each caption
        // is painted only in the pieces not covered by higher captions; every piece is clipped to
        // itself and gets the fill plus the 0.75-scaled text placed at the caption's own corner,
        // so the text is cut where a higher caption covers it.
        if (style == RVP_GuidanceData.RecognitionHudStyle.YOLO) {
            List<Caption> captions = new ArrayList<>(boxes.size());
            for (Detection detection : boxes) {
                Caption caption = drawBox(graphics, mc, detection, tick, detection.contact().entity().m_19879_() == tracked);
                if (caption != null) captions.add(caption);
            }
            captions.sort(Comparator.comparingDouble(Caption::confidence).reversed());
            for (int i = 0; i < captions.size(); ++i) {
                Caption caption = captions.get(i);
                ScreenBox original = caption.area();
                for (ScreenBox area : exposedCaptionAreas(original, captions.subList(0, i))) {
                    graphics.m_280588_(area.left(), area.top(), area.right(), area.bottom());
                    graphics.m_280509_(area.left(), area.top(), area.right(), area.bottom(), caption.color());
                    PoseStack pose = graphics.m_280168_();
                    pose.m_85836_();
                    pose.m_252880_(original.left() + 2, original.top() + 1, 0.0F);
                    pose.m_85841_(0.75F, 0.75F, 1.0F);
                    graphics.m_280056_(mc.f_91062_, caption.text(), 0, 0, 0xFFFFFFFF, true);
                    pose.m_85849_();
                    graphics.m_280618_();
                }
            }
        }

        RenderTarget target = mc.m_91385_();
        // The layout uses the render target's pixel size, so the reticle is drawn in physical
        // pixels once the pose is scaled by gui-per-pixel.
        ReticleLayout reticle = ReticleLayout.forSize(target.f_83915_, target.f_83916_, width, height);
        PoseStack pose = graphics.m_280168_();
        pose.m_85836_();
        try {
            pose.m_85841_(reticle.guiPerPixelX(), reticle.guiPerPixelY(), 1.0F);
            // The centre gap opens when zoomed or when a lock frame exists, leaving room for the
            // lock marker.
            drawReticle(graphics, reticle, zoomed || frame != null);
            if (frame != null) {
                if (style != RVP_GuidanceData.RecognitionHudStyle.NONE) drawLockOutline(graphics, reticle, frame.area());
                drawLockPoint(graphics, reticle.pixelX(frame.x()), reticle.pixelY(frame.y()), reticle.length(12), reticle.length(2));
            }
        } finally {
            pose.m_85849_();
        }
        if (scope && snapshotFrame != null) {
            // The inset is 40 to 104 gui units and otherwise takes the smaller of width / 5 and
            // height / 3; for example, 480x270 gives min(96, 90) = 90, placed 11 from the right
            // edge at a quarter of the height.
            int size = Math.max(40, Math.min(104, Math.min(width / 5, height / 3)));
            int x = width - size - 11;
            int y = height / 4;
            graphics.m_280411_(SNAPSHOT, x, y, size, size, 0.0F, 0.0F, SNAPSHOT_SIZE, SNAPSHOT_SIZE, SNAPSHOT_SIZE, SNAPSHOT_SIZE);
            ScreenBox area = snapshotFrame.area();
            // Maps the lock point from the frame area into the inset; for example, with an area
            // spanning 100 to 190, a point at 145 and size 90, the marker sits at x + 45.
            double markerX = x + (snapshotFrame.x() - area.left()) * size / (area.right() - area.left());
            double markerY = y + (snapshotFrame.y() - area.top()) * size / (area.bottom() - area.top());
            // Clipping keeps the marker cross inside the inset when the point lies near the frame
            // edge.
            graphics.m_280588_(x, y, x + size, y + size);
            pose.m_85836_();
            try {
                pose.m_85841_(reticle.guiPerPixelX(), reticle.guiPerPixelY(), 1.0F);
                drawLockPoint(graphics, reticle.pixelX(markerX), reticle.pixelY(markerY), reticle.length(10), reticle.length(2));
            } finally {
                pose.m_85849_();
                graphics.m_280618_();
            }
            Component caption = Component.m_237115_("ui.rvp.optical.snapshot_target");
            // The caption background is sized to the text width plus 10, with a 5-unit margin on
            // each side.
            graphics.m_280509_(x, y, x + mc.f_91062_.m_92852_(caption) + 10, y + 13, 0xB2_17_1C_22);
            graphics.m_280614_(mc.f_91062_, caption, x + 5, y + 3, 0xFF_EF_F3_F5, false);
        }
    }

    /**
     * Holds the pixel size, gui units per pixel, and a scale against a 1920x1080 reference that
     * uses the smaller ratio; for example, 2560x1080 gives min(1.333, 1.0) = 1.0.
     */
    record ReticleLayout(int width, int height, float guiPerPixelX, float guiPerPixelY, float scale) {
        static ReticleLayout forSize(int width, int height, int guiWidth, int guiHeight) {
            return new ReticleLayout(width, height, (float) guiWidth / width, (float) guiHeight / height,
                    Math.min(width / 1920.0F, height / 1080.0F));
        }

        int length(int referencePixels) {
            // Never below 1, so strokes stay visible on small windows; for example, at scale 0.5,
            // 43 reference pixels give round(21.5) = 22.
            return Math.max(1, Math.round(referencePixels * scale));
        }

        int pixelX(double guiX) {
            return (int) Math.round(guiX / guiPerPixelX);
        }

        int pixelY(double guiY) {
            return (int) Math.round(guiY / guiPerPixelY);
        }
    }

    /**
     * Draws four arms from the centre; 540 and 270 reference pixels are a quarter of the width and
     * height at 1920x1080. When a gap is set, each arm starts 43 reference pixels from the centre.
     */
    private static void drawReticle(GuiGraphics graphics, ReticleLayout layout, boolean gapAtCenter) {
        int x = layout.width() / 2;
        int y = layout.height() / 2;
        int armX = layout.length(540);
        int armY = layout.length(270);
        int gap = gapAtCenter ? layout.length(43) : 0;
        int stroke = layout.length(2);
        int top = y - stroke / 2;
        int left = x - stroke / 2;
        graphics.m_280509_(x - armX, top, x - gap, top + stroke, 0xEE_F4_F7_F8);
        graphics.m_280509_(x + gap, top, x + armX, top + stroke, 0xEE_F4_F7_F8);
        graphics.m_280509_(left, y - armY, left + stroke, y - gap, 0xEE_F4_F7_F8);
        graphics.m_280509_(left, y + gap, left + stroke, y + armY, 0xEE_F4_F7_F8);
    }

    private static void drawLockOutline(GuiGraphics graphics, ReticleLayout layout, ScreenBox area) {
        int left = layout.pixelX(area.left());
        int right = layout.pixelX(area.right());
        int top = layout.pixelY(area.top());
        int bottom = layout.pixelY(area.bottom());
        int stroke = layout.length(2);
        graphics.m_280509_(left, top, right, top + stroke, 0xFF_ED_F4_F7);
        graphics.m_280509_(left, bottom - stroke, right, bottom, 0xFF_ED_F4_F7);
        // The side bars stop one stroke short at each end, so corners are filled only by the top
        // and bottom bars.
        graphics.m_280509_(left, top + stroke, left + stroke, bottom - stroke, 0xFF_ED_F4_F7);
        graphics.m_280509_(right - stroke, top + stroke, right, bottom - stroke, 0xFF_ED_F4_F7);
    }

    private static void drawLockPoint(GuiGraphics graphics, int x, int y, int halfSize, int stroke) {
        int top = y - stroke / 2;
        int left = x - stroke / 2;
        // A translucent dark backing one stroke larger on every side goes down first, and the
        // light cross is drawn over it, keeping it readable on bright scenes.
        graphics.m_280509_(x - halfSize - stroke, top - stroke, x + halfSize + stroke, top + 2 * stroke, 0xB0_12_18_20);
        graphics.m_280509_(left - stroke, y - halfSize - stroke, left + 2 * stroke, y + halfSize + stroke, 0xB0_12_18_20);
        graphics.m_280509_(x - halfSize, top, x + halfSize, top + stroke, 0xFF_ED_F4_F7);
        graphics.m_280509_(left, y - halfSize, left + stroke, y + halfSize, 0xFF_ED_F4_F7);
    }

    private static LockFrame lockFrame(Vec3 point, int entityId, List<Detection> boxes, RenderProjection projection, int width, int height) {
        // With an entity id, the frame exists only while that entity has a displayed box, and it
        // uses the contact's point instead of the given one.
        if (entityId >= 0) {
            Detection visible = boxes.stream().filter(box -> box.contact().entity().m_19879_() == entityId).findFirst().orElse(null);
            if (visible == null) return null;
            point = visible.contact().point();
        }
        if (point == null) return null;
        Vec3 screen = projection.project(point.f_82479_, point.f_82480_, point.f_82481_, width, height);
        // A point behind the camera or off screen gives no frame at all.
        if (screen == null || screen.f_82479_ < 0.0 || screen.f_82479_ >= width || screen.f_82480_ < 0.0 || screen.f_82480_ >= height) return null;
        // A square one third of the shorter side, clamped inside the screen; for example, on
        // 480x270 the size is 90, and a point at x = 20 gets left = max(0, min(390, 20 - 45)) = 0.
        int size = Math.max(1, Math.min(width, height) / 3);
        int x = Math.min(width - 1, (int) Math.round(screen.f_82479_));
        int y = Math.min(height - 1, (int) Math.round(screen.f_82480_));
        int left = Math.max(0, Math.min(width - size, x - size / 2));
        int top = Math.max(0, Math.min(height - size, y - size / 2));
        return new LockFrame(new ScreenBox(left, top, left + size, top + size), screen.f_82479_, screen.f_82480_);
    }

    private static NativeImage captureScope(ScreenBox area, int width, int height) {
        // The framebuffer image is closed by try-with-resources; the returned crop is owned by the
        // caller, which hands it to a DynamicTexture.
        try (NativeImage frame = Screenshot.m_92279_(Minecraft.m_91087_().m_91385_())) {
            // Converts gui coordinates to framebuffer pixels by the ratio of image size to gui
            // size, then copies that region into the fixed-size crop.
            int left = area.left() * frame.m_84982_() / width;
            int top = area.top() * frame.m_85084_() / height;
            int right = area.right() * frame.m_84982_() / width;
            int bottom = area.bottom() * frame.m_85084_() / height;
            NativeImage crop = new NativeImage(SNAPSHOT_SIZE, SNAPSHOT_SIZE, false);
            frame.m_85034_(left, top, right - left, bottom - top, crop);
            return crop;
        }
    }

    private record LockFrame(ScreenBox area, double x, double y) {
    }

    private record Detection(RVP_OpticalTargeting.Contact contact, ScreenBox box, float confidence) {
    }

    record Caption(ScreenBox area, String text, int color, float confidence) {
    }

    record ScreenBox(int left, int top, int right, int bottom) {
        boolean contains(double x, double y) {
            // Edges count as inside, so a centre point lying exactly on a box edge still aims at
            // it.
            return x >= left && x <= right && y >= top && y <= bottom;
        }

        boolean overlaps(ScreenBox other) {
            // Strict comparisons make boxes that only touch at an edge not overlap.
            return left < other.right && right > other.left
                    && top < other.bottom && bottom > other.top;
        }
    }

    // Splits the caption area into the parts not covered by the higher-ranked captions.
    static List<ScreenBox> exposedCaptionAreas(ScreenBox original, List<Caption> higher) {
        // For each overlapping higher caption, every piece touching it is replaced by up to four
        // pieces: a full-width strip above, left and right strips within the vertical overlap
        // band, and a full-width strip below. For example, area (0,0,100,10) and cover
        // (40,5,60,20) give (0,0,100,5), (0,5,40,10) and (60,5,100,10).
        List<ScreenBox> exposed = List.of(original);
        for (Caption caption : higher) {
            ScreenBox cover = caption.area();
            // Pieces always lie inside the original, so a cover missing the original cannot touch
            // any piece.
            if (!original.overlaps(cover)) continue;
            List<ScreenBox> remaining = new ArrayList<>(exposed.size());
            for (ScreenBox area : exposed) {
                if (!area.overlaps(cover)) {
                    remaining.add(area);
                    continue;
                }
                int top = Math.max(area.top(), cover.top());
                int bottom = Math.min(area.bottom(), cover.bottom());
                if (area.top() < top) remaining.add(new ScreenBox(area.left(), area.top(), area.right(), top));
                if (area.left() < cover.left()) remaining.add(new ScreenBox(area.left(), top, cover.left(), bottom));
                if (cover.right() < area.right()) remaining.add(new ScreenBox(cover.right(), top, area.right(), bottom));
                if (bottom < area.bottom()) remaining.add(new ScreenBox(area.left(), bottom, area.right(), area.bottom()));
            }
            exposed = remaining;
            // Stops early once the caption is fully covered; an empty list means nothing of it is
            // drawn.
            if (exposed.isEmpty()) break;
        }
        return exposed;
    }

    record RenderProjection(Matrix4fc matrix, Vec3 camera, float scale) {
        Vec3 project(double x, double y, double z, int width, int height) {
            // Coordinates are offset by the captured camera position because the matrix works on
            // camera-relative positions.
            Vector4f clip = matrix.transform(new Vector4f((float) (x - camera.f_82479_), (float) (y - camera.f_82480_), (float) (z - camera.f_82481_), 1.0F));
            // A non-finite result, or w at or below a tiny epsilon, means the point is behind or
            // at the camera, so it returns null.
            if (!clip.isFinite() || clip.w <= 0.00001F) return null;
            // Normalised device coordinates map to screen space with y flipped; the returned z
            // carries w, the view depth. For example, clip x/w = 0 lands at width / 2.
            return new Vec3((0.5 + 0.5 * clip.x / clip.w) * width, (0.5 - 0.5 * clip.y / clip.w) * height, clip.w);
        }
    }

    private record ProjectedBox(ScreenBox area, double width, double height) {
    }

    private static ProjectedBox screenBox(Entity entity, RenderProjection projection, int width, int height) {
        // Only entities recorded as rendered this frame are boxed, which hides entities that were
        // culled or never drawn.
        if (!RENDERED.contains(entity.m_19879_())) return null;
        AABB box = entity.m_20191_();
        // Starting at the screen size for left/top and 0 for right/bottom makes a box wholly off
        // one side collapse to zero width after clamping, which visibleSize rejects.
        double left = width;
        double top = height;
        double right = 0.0;
        double bottom = 0.0;
        for (double x : new double[]{box.f_82288_, box.f_82291_}) {
            for (double y : new double[]{box.f_82289_, box.f_82292_}) {
                for (double z : new double[]{box.f_82290_, box.f_82293_}) {
                    Vec3 screen = projection.project(x, y, z, width, height);
                    // A single corner behind the camera rejects the whole box rather than
                    // producing a wrapped projection.
                    if (screen == null) return null;
                    left = Math.min(left, screen.f_82479_);
                    top = Math.min(top, screen.f_82480_);
                    right = Math.max(right, screen.f_82479_);
                    bottom = Math.max(bottom, screen.f_82480_);
                }
            }
        }
        left = Math.max(0.0, left);
        right = Math.min(width, right);
        top = Math.max(0.0, top);
        bottom = Math.min(height, bottom);
        if (visibleSize(right - left, bottom - top, Math.min(width, height)) == 0.0F) return null;
        // The integer box is rounded outward, while the unrounded width and height are kept for
        // confidence scoring.
        return new ProjectedBox(
                new ScreenBox((int) Math.floor(left), (int) Math.floor(top), (int) Math.ceil(right), (int) Math.ceil(bottom)),
                right - left, bottom - top);
    }

    private static Caption drawBox(GuiGraphics graphics, Minecraft mc, Detection detection, long tick, boolean locked) {
        ScreenBox b = detection.box();
        RVP_OpticalTargeting.Contact contact = detection.contact();
        float score = detection.confidence();
        Label label = classify(contact.entity());
        int boxWidth = b.right() - b.left();
        int boxHeight = b.bottom() - b.top();
        // Alpha rises with the score: outline alpha runs between 72 and 255 and caption alpha
        // between 124 and 255, both computed with m_14179_.
        int rgb = label.color() & 0xFFFFFF;
        int outline = Math.round(Mth.m_14179_(score, 72.0F, 255.0F)) << 24 | rgb;
        int caption = Math.round(Mth.m_14179_(score, 124.0F, 255.0F)) << 24 | rgb;
        graphics.m_280637_(b.left(), b.top(), boxWidth, boxHeight, outline);
        // A locked target gets a second outline one pixel inside, but only when the box is large
        // enough to hold it.
        if (locked && boxWidth > 4 && boxHeight > 4) graphics.m_280637_(b.left() + 1, b.top() + 1, boxWidth - 2, boxHeight - 2, outline);
        String name = label.lowConfidence();
        // Below 0.5 only the short class tag is shown, which is empty for players and generic
        // vehicles. From 0.5 up, vehicles show their vehicle name and other entities their
        // translated class name.
        if (score >= 0.5F) name = contact.entity() instanceof AbstractVehicle vehicle ? RVP_OpticalVehicleNames.name(vehicle)
                : Component.m_237115_("ui.rvp.optical.class." + label.key()).getString();
        // An empty name yields no caption, so the caption pass skips this box.
        if (name.isEmpty()) return null;
        String text = name + " " + String.format(Locale.ROOT, "%.2f", animatedConfidence(score, contact.entity().m_19879_(), tick));
        // Width matches the 0.75 text scale used when drawing, plus 4 for padding; the 9-high
        // caption sits above the box, clamped inside the screen.
        int size = (int) Math.ceil(mc.f_91062_.m_92895_(text) * 0.75F) + 4;
        int labelLeft = Math.max(0, Math.min(b.left(), graphics.m_280182_() - size));
        int labelTop = Math.max(0, b.top() - 9);
        return new Caption(new ScreenBox(labelLeft, labelTop, labelLeft + size, labelTop + 9), text, caption, score);
    }

    private static float visibleSize(double boxWidth, double boxHeight, int screenShortSide) {
        double minimumEdge = screenShortSide * 0.002;
        // Tiny boxes give zero; for example, a 1000 short side makes the minimum edge 2, so the
        // area must reach at least 4.
        if (boxWidth <= 0.0 || boxHeight <= 0.0 || screenShortSide <= 0 || boxWidth * boxHeight < minimumEdge * minimumEdge) {
            return 0.0F;
        }
        // Otherwise, the factor comes from the longer box edge as a fraction of the shorter screen
        // side.
        return RVP_OpticalTargeting.sizeFactor(Math.max(boxWidth, boxHeight) / screenShortSide);
    }

    static float displayedConfidence(float visibility, float light, double boxWidth, double boxHeight, int screenShortSide) {
        // Combines the scan's visibility, the on-screen size factor and the lighting through the
        // client confidence runtime.
        return RVP_OpticalConfidenceRuntime.client().score(visibility, visibleSize(boxWidth, boxHeight, screenShortSide), light);
    }

    // Varies the shown score slightly per entity, changing every 5 ticks.
    static float animatedConfidence(float score, int entityId, long tick) {
        // Scores below 0.5 are shown in 0.41 to 0.49 and others in 0.50 to 0.99; the shown value
        // ranges over the three hundredths ending at high.
        int minimum = score < 0.5F ? 41 : 50;
        int maximum = score < 0.5F ? 49 : 99;
        int high = Mth.m_14045_(Math.round(score * 100.0F) + 1, minimum, maximum);
        // For example, 0.73 gives high 74 and low 72, shown as 0.72 to 0.74; 0.2 clamps both to
        // 41, so it always shows 0.41.
        int low = Math.max(minimum, high - 2);
        // Shifting binds tighter than XOR, so the 5-tick bucket is mixed with the entity id in the
        // upper half, then multiplied by a fixed odd constant. The upper 32 bits pick the offset
        // inside the range.
        long sample = (tick / 5L ^ (long) entityId << 32) * 0x9E3779B97F4A7C15L;
        return (low + Math.floorMod((int) (sample >>> 32), high - low + 1)) / 100.0F;
    }

    private record Label(String key, String lowConfidence, int color) {
    }

    /**
     * The first match wins, so specific vehicle kinds are tested before the generic
     * AbstractVehicle fallback.
     */
    private static Label classify(Entity entity) {
        if (entity instanceof Player) return new Label("person", "", 0xFFAC2ABC);
        if (entity instanceof RotaryWingVehicle) return new Label("helicopter", "HELI", 0xFFCD5721);
        if (entity instanceof FixedWingVehicle) return new Label("aircraft", "JET", 0xFF674FC1);
        if (entity instanceof TrackedVehicle) return new Label("tracked", "TANK", 0xFF007EAE);
        if (entity instanceof WheeledVehicle) return new Label("wheeled", "CAR", 0xFF168794);
        // The cast through Object lets the test compile whatever NoneVehicle's relation to Entity
        // is.
        if ((Object) entity instanceof NoneVehicle) return new Label("vehicle", "STAT", 0xFF526CAA);
        if (entity instanceof AbstractVehicle) return new Label("vehicle", "", 0xFF526CAA);
        return new Label("living", "", 0xFFAC2ABC);
    }

    private static void clearSnapshot() {
        // The texture is released only if one was registered, and the pending flag is reset, so a
        // reply still waiting is not captured.
        snapshotPending = false;
        if (snapshotFrame != null) {
            Minecraft.m_91087_().m_91097_().m_118513_(SNAPSHOT);
            snapshotFrame = null;
        }
    }
}
