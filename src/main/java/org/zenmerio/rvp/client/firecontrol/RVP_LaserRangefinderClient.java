/*
 * Runs a client-side laser rangefinder mode for the weapon station the local player is viewing
 * through a scope. A press of the TOGGLE_SEEKER binding calls measure. measure casts a ray from
 * the scope origin, computes a ballistic elevation offset, and queues the result (or a miss) in
 * the session's range table. It also notifies the server when a vehicle is hit. Each client tick
 * advances the table, and once a measurement exists it issues aim orders to the station and its
 * launching child unit and sends them to the server. From then on the camera-angle hook steers the
 * rendered view to the sight. All state lives in the single static Session, which tick drops when
 * the station, scope view or selected weapon changes.
 */
package org.zenmerio.rvp.client.firecontrol;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;
import org.zenmerio.rvp.ext.WeaponUnitDataExt;
import org.zenmerio.rvp.network.C2SLaserRangefinder;
import org.zenmerio.rvp.network.RVP_Network;
import org.zenmerio.rvp.sight.RVP_ScopeOrigin;
import org.zenmerio.rvp.vehicle.RVP_FcsState;
import org.zenmerio.rvp.weapon.core.RVP_AimContexts;
import org.zenmerio.rvp.weapon.data.RVP_EnumWeaponKind;
import org.zenmerio.rvp.weapon.data.RVP_WeaponData;
import org.zenmerio.rvp.weapon.laser.RVP_LaserRangefinder;
import org.zenmerio.rvp.weapon.physics.RVP_UnguidedBallisticMath;
import org.zenmerio.vehicle.all.AllKeys;
import org.zenmerio.vehicle.network.Channel;
import org.zenmerio.vehicle.network.message.ClientVehicleAction;
import org.zenmerio.vehicle.vehicle.LocalVehiclePlayer;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;
import org.zenmerio.vehicle.vehicle.weapon.AbstractVehicleWeapon;

@Mod.EventBusSubscriber(value = Dist.CLIENT, modid = "ywzj_rvp", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RVP_LaserRangefinderClient {
    private RVP_LaserRangefinderClient() {
    }

    /**
     * Display strings for range and applied elevation; EMPTY_READOUT stands in whenever no session
     * matches the asked station.
     */
    public record Readout(String range, String elevation) {
    }

    private static final Readout EMPTY_READOUT =
            new Readout("---", "0.0\u00b0");

    /**
     * 这次模式会话持有的一切客户端状态全部封装于此。模式进入时产生，退出后随之丢弃；
     * 外部没有任何地方能只取走其中某一部分而让其余部分继续存活。
     */
    private static final class Session {
        final WeaponUnit station;
        final AbstractVehicleWeapon<?> weapon;
        final RVP_LaserRangeTable table = new RVP_LaserRangeTable();
        /** 上一拍通道真正采用的指令偏置，用于把观测后的视线还原到枪管坐标。 */
        float appliedElevation;
        /** 视线已经离开用户输入后才建立；只有这种会话才允许模式帧刷新视角。 */
        boolean controlsSight;

        Session(WeaponUnit station, AbstractVehicleWeapon<?> weapon) {
            this.station = station;
            this.weapon = weapon;
        }
    }

    /**
     * The only session; null means the mode is inactive, and it is replaced only by measure and
     * dropped only by tick.
     */
    @Nullable
    private static Session session;

    /**
     * Other classes, such as RVP_ManualSightInput, check this to stay out of the way while the
     * mode applies to a station.
     */
    public static boolean usesMode(@Nullable WeaponUnit station) {
        return isActiveScope(station) && RVP_LaserRangefinder.selectedWeapon(station) != null;
    }

    static boolean isOpticalView(LocalVehiclePlayer.ViewType viewType, CameraType cameraType) {
        return viewType == LocalVehiclePlayer.ViewType.SCOPE && cameraType.m_90612_();
    }

    /**
     * Every condition must hold: a local vehicle player exists, the m_91288_ entity is the
     * f_91074_ player, the view is optical, and the player's current unit is exactly this station.
     */
    private static boolean isActiveScope(@Nullable WeaponUnit station) {
        LocalVehiclePlayer local = LocalVehiclePlayer.instance;
        Minecraft minecraft = Minecraft.m_91087_();
        return station != null
                && local != null
                && minecraft != null
                && minecraft.f_91074_ != null
                && minecraft.m_91288_() == minecraft.f_91074_
                && isOpticalView(local.viewType, minecraft.f_91066_.m_92176_())
                && local.getWeaponUnit() == station;
    }

    /**
     * Goes through currentSession, so a stale session already yields EMPTY_READOUT before tick
     * gets to drop it.
     */
    public static Readout readout(WeaponUnit station) {
        Session active = currentSession(station);
        return active == null
                ? EMPTY_READOUT
                : new Readout(
                active.table.rangeText(),
                RVP_LaserRangeTable.elevationText(active.appliedElevation));
    }

    public static boolean hasMeasurement(WeaponUnit station) {
        Session active = currentSession(station);
        return active != null && active.table.hasMeasurement();
    }

    /**
     * Revalidates station identity, scope state and selected weapon on every call without changing
     * the field; dropping the session is left to tick.
     */
    @Nullable
    private static Session currentSession(WeaponUnit station) {
        Session active = session;
        return active != null
                && active.station == station
                && isActiveScope(station)
                && active.weapon == RVP_LaserRangefinder.selectedWeapon(station)
                ? active
                : null;
    }

    /**
     * Only the initial press reaches measure; repeats and releases are ignored.
     */
    @SubscribeEvent
    public static void onKey(InputEvent.Key event) {
        if (event.getAction() == GLFW.GLFW_PRESS
                && AllKeys.TOGGLE_SEEKER.m_90832_(event.getKey(), event.getScanCode())) {
            measure();
        }
    }

    /**
     * The mouse-button form of the same binding, so either input device triggers one measurement
     * per press.
     */
    @SubscribeEvent
    public static void onMouse(InputEvent.MouseButton.Pre event) {
        if (event.getAction() == GLFW.GLFW_PRESS
                && AllKeys.TOGGLE_SEEKER.m_90830_(event.getButton())) {
            measure();
        }
    }

    /**
     * 视线已脱离用户输入后重新定义本拍相机角度；只修改渲染用欧拉角。
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        Minecraft mc = Minecraft.m_91087_();
        Session active = session;
        // Acts only after the sight has left user input, only for the f_91074_ player's camera,
        // and only while the session is still current for its station.
        if (active == null
                || !active.controlsSight
                || mc.f_91074_ == null
                || event.getCamera().m_90592_() != mc.f_91074_
                || currentSession(active.station) != active) {
            return;
        }

        WeaponUnit station = active.station;
        // Before the sight is adopted, currentSight returns the raw station rotation.
        Vec2 reference = currentSight(active);
        // The barrel self rotation is added before worldRot so the camera follows the barrel line
        // rather than the mount.
        Vec2 sight = station.worldRot(
                reference.f_82470_ + station.xBarrelSelfRot,
                reference.f_82471_ + station.yBarrelSelfRot);
        // Adds the m_14177_ difference between sight and camera angles to the event's values, so
        // changes already made to the event are kept and only the gap is closed.
        event.setPitch(event.getPitch() + Mth.m_14177_(
                sight.f_82470_ - event.getCamera().m_90589_()));
        event.setYaw(event.getYaw() + Mth.m_14177_(
                sight.f_82471_ - event.getCamera().m_90590_()));
    }

    /** Each client tick advances the local player's station, so a result shows 10 ticks after the press. */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase == TickEvent.Phase.END && LocalVehiclePlayer.instance != null) {
            tick(LocalVehiclePlayer.instance.getWeaponUnit());
        }
    }

    /**
     * The checks run in this order. With no session it does nothing. If the station changed or the
     * scope closed, the session is dropped without sending orders. If the weapon changed, the
     * measurement is cleared first, which re-sends the plain sight order when the sight is
     * controlled, and then the session is dropped.
     */
    public static void tick(@Nullable WeaponUnit station) {
        Session active = session;
        if (active == null) {
            return;
        }
        if (active.station != station || !isActiveScope(station)) {
            session = null;
            return;
        }
        if (active.weapon != RVP_LaserRangefinder.selectedWeapon(station)) {
            clear(active);
            session = null;
            return;
        }
        // Advances the table with the world game time; the second argument is false when the fire
        // control system is destroyed.
        boolean resultArrived = active.table.advance(
                station.getVehicle().m_9236_().m_46467_(), !RVP_FcsState.isDestroyed(station));
        // A fresh measurement releases any focus lock position so it cannot compete with the
        // ranged aim.
        if (resultArrived && active.table.hasMeasurement()) {
            station.setFocusLockPos(null);
        }
        if (!active.controlsSight && !active.table.hasMeasurement()) {
            // No aim command until a measurement exists or the sight is already controlled.
            return;
        }
        // applyOrder sets controlsSight, so after the first measurement an order is issued every
        // tick, even after the measurement is gone.
        applyOrder(active);
        // The child launch unit is re-aimed on the tick a result arrives and on every tick a
        // measurement is held.
        if (resultArrived || active.table.hasMeasurement()) {
            moveChild(station, active.weapon.getWeaponUnit());
        }
    }

    /**
     * Returns early unless there is a level, a player who fails the m_5833_ check, no open
     * f_91080_ screen, an active scope and a selected weapon on a station aimed by rotByAim.
     */
    private static void measure() {
        Minecraft mc = Minecraft.m_91087_();
        LocalVehiclePlayer local = LocalVehiclePlayer.instance;
        if (mc.f_91073_ == null || mc.f_91074_ == null || local == null
                || mc.f_91074_.m_5833_() || mc.f_91080_ != null) {
            return;
        }
        WeaponUnit station = local.getWeaponUnit();
        if (!isActiveScope(station)) {
            return;
        }
        AbstractVehicleWeapon<?> weapon = RVP_LaserRangefinder.selectedWeapon(station);
        if (weapon == null || !station.rotByAim) {
            return;
        }
        // Ticking first drops a stale session and brings the table up to date before this press is
        // evaluated.
        tick(station);
        // With the fire control system destroyed, a press only removes the existing correction and
        // re-syncs the child unit; no new measurement is queued.
        if (RVP_FcsState.isDestroyed(station)) {
            if (session != null) {
                clear(session);
                if (session.controlsSight) {
                    moveChild(station, weapon.getWeaponUnit());
                }
            }
            return;
        }

        Session active = session;
        if (active == null) {
            active = new Session(station, weapon);
            session = active;
        }

        // Once the sight is controlled, the ray follows the barrel line rebuilt from aim angles;
        // before that it follows the player's camera.
        Vec2 sight = currentSight(active);
        Vec3 sightDirection = active.controlsSight
                ? station.worldVec(
                        sight.f_82470_ + station.xBarrelSelfRot,
                        sight.f_82471_ + station.yBarrelSelfRot).m_82541_()
                : local.cameraDirection(0.0F).m_82541_();
        // The emitter lies on the scope's optical path; firing is allowed to differ.
        Vec3 sightOrigin = RVP_ScopeOrigin.position(station, 1.0F);
        RVP_LaserRangefinder.Measurement hit = RVP_LaserRangefinder.measure(
                mc.f_91073_,
                station.getVehicle(),
                mc.f_91074_,
                sightOrigin,
                sightDirection,
                mc.f_91066_.m_193772_() * 16.0);
        // A miss is still queued at the current game time, so the table reports it.
        if (hit == null) {
            active.table.request(RVP_LaserRangeTable.Result.MISS, mc.f_91073_.m_46467_());
            return;
        }

        // The server is told only about vehicle hits, and it receives the unscaled option value
        // rather than the ray length.
        if (hit.targetVehicle() != null) {
            RVP_Network.CHANNEL.sendToServer(new C2SLaserRangefinder(
                    hit.targetVehicle().m_19879_(),
                    sightDirection,
                    mc.f_91066_.m_193772_()));
        }
        // Range is measured from the scope origin, matching the origin of the ray.
        double distance = sightOrigin.m_82554_(hit.point());
        active.table.request(new RVP_LaserRangeTable.Result(
                distance,
                calculateElevation(
                        station,
                        weapon,
                        sightOrigin,
                        sightDirection,
                        distance)), mc.f_91073_.m_46467_());
    }

    /**
     * Returns the pitch gap, in station-local degrees, between the solved gun direction and the
     * sight line. For example, a local sight pitch of -2 and a solved gun pitch of -3.5 give -1.5.
     * It returns 0 when the launch unit has no bolts or the solver finds no direction.
     */
    private static float calculateElevation(
            WeaponUnit station,
            AbstractVehicleWeapon<?> weapon,
            Vec3 sightOrigin,
            Vec3 sightDirection,
            double distance) {
        RVP_WeaponData data = (RVP_WeaponData) weapon.getData();
        WeaponUnit launch = weapon.getWeaponUnit();
        if (launch.getBolts().isEmpty()) {
            return 0.0F;
        }
        Vec3 muzzle = RVP_AimContexts.muzzle(launch.aimContext());
        // 伪装特性允许以光学视线原点作为初速起点。
        if (station.getData() instanceof WeaponUnitDataExt ext
                && ext.ywzj_rvp$getSightFireDisguise() != null
                && sightOrigin.m_82554_(
                        station.getVehicle().m_20182_()) <= ext.ywzj_rvp$getSightFireDisguise()
                                .maxDistance()) {
            muzzle = sightOrigin;
        }
        // The vehicle's velocity joins the projectile only when the weapon data inherits it;
        // otherwise the zero vector is used.
        Vec3 inherited = data.isInheritVehicleVelocity()
                ? station.getVehicle().m_20184_()
                : Vec3.f_82478_;
        // Rebuilds the aim point at the measured distance along the sight, so the solver works
        // with the muzzle-to-target offset.
        Vec3 sightPoint = sightOrigin.m_82549_(sightDirection.m_82490_(distance));
        Vec3 direction = RVP_UnguidedBallisticMath.solveCannonDirection(
                sightPoint.m_82546_(muzzle),
                inherited,
                data.resolveMuzzleSpeed(RVP_EnumWeaponKind.MACHINEGUN),
                data.getCannonFriction(),
                data.getCannonGravity(),
                data.getLife());
        if (direction == null) {
            return 0.0F;
        }
        // Both directions are converted in the same station frame, so only their pitch difference
        // is kept and yaw does not enter the result.
        Vec2 line = station.worldVecToLocalRot(sightDirection);
        Vec2 gun = station.worldVecToLocalRot(direction);
        return Mth.m_14177_(gun.f_82470_ - line.f_82470_);
    }

    private static void clear(Session active) {
        active.table.clear();
        if (active.controlsSight) {
            // 保持已经确认的视线，只移除单发修正。
            applyOrder(active);
        }
    }

    /**
     * When the sight is controlled, sightFrom takes the last applied elevation back out of the aim
     * angles to recover the sight line; otherwise the station's current rotation is the sight.
     */
    private static Vec2 currentSight(Session active) {
        WeaponUnit station = active.station;
        return active.controlsSight
                ? RVP_LaserRangeTable.sightFrom(
                        new Vec2(station.getXAimRot(), station.getYAimRot()),
                        active.appliedElevation)
                : new Vec2(station.getXRot(), station.getYRot());
    }

    /**
     * Computes the order from the sight before storing its new elevation; reversing these steps
     * would make currentSight subtract the wrong offset. It also marks the mouse as turned after
     * the scope was raised.
     */
    private static void applyOrder(Session active) {
        WeaponUnit station = active.station;
        RVP_LaserRangeTable.Order order = active.table.order(currentSight(active), limits(station));
        aimLocally(station, order.aim());
        active.appliedElevation = order.appliedElevation();
        active.controlsSight = true;
        LocalVehiclePlayer.instance.mouseTurnedAfterScope = true;
    }

    /**
     * Rotation limits expressed relative to the unit's self rotation, the frame in which aim
     * angles are given.
     */
    static RVP_LaserRangeTable.Limits limits(WeaponUnit unit) {
        return new RVP_LaserRangeTable.Limits(
                unit.xRotMin - unit.xSelfRot,
                unit.xRotMax - unit.xSelfRot,
                unit.yRotMin - unit.ySelfRot,
                unit.yRotMax - unit.ySelfRot);
    }

    /**
     * Does nothing when the launcher is the station itself or is not aimed by rotByAim. Otherwise
     * it points the launcher's pitch along the station's barrel line, keeps the launcher's own
     * yaw, and clamps the result to its limits.
     */
    private static void moveChild(WeaponUnit station, WeaponUnit launch) {
        if (launch == station || !launch.rotByAim) {
            return;
        }
        Vec3 direction = station.worldVec(
                station.getXAimRot() + station.xBarrelSelfRot,
                station.getYAimRot() + station.yBarrelSelfRot);
        Vec2 local = launch.worldVecToLocalRot(direction);
        aimLocally(launch, limits(launch).clamp(new Vec2(
                local.f_82470_ - launch.xBarrelSelfRot,
                launch.getYAimRot())));
    }

    /**
     * Skips both the update and the packet when both angles are within 0.0001 degrees of the
     * current aim, so unchanged orders on every tick send nothing. Otherwise it sets the aim,
     * refreshes the world aim vector and sends the angles with the vehicle id and unit index.
     */
    private static void aimLocally(WeaponUnit unit, Vec2 aim) {
        if (Math.abs(Mth.m_14177_(aim.f_82470_ - unit.getXAimRot())) < 0.0001F
                && Math.abs(Mth.m_14177_(aim.f_82471_ - unit.getYAimRot())) < 0.0001F) {
            return;
        }
        unit.setXAimRot(aim.f_82470_);
        unit.setYAimRot(aim.f_82471_);
        unit.updateWorldAimVec();
        ClientVehicleAction control = new ClientVehicleAction();
        control.vehicleEntityId = unit.getVehicle().m_19879_();
        control.partUnitIndex = unit.getIndex();
        control.xAimRot = unit.getXAimRot();
        control.yAimRot = unit.getYAimRot();
        Channel.CHANNEL.sendToServer(control);
    }
}
