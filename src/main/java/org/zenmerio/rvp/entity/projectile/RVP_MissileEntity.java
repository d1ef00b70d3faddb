/*
 * Extends the base round with the guided-missile state that guidance code reads and the operator's
 * client drives. At launch, initFromWeapon seeds the designated target, guidance point and optical
 * track from the launching weapon unit, and may put a player shooter into the HITL loop and open
 * their missile camera. Each server tick in the loop re-checks the radio path, range and lock, and
 * pushes the link state to the operator only when it changes; past the control range it drops them
 * out. Outside callers use the HITL setters to steer, designate, freeze or detonate, and the
 * snapshot methods hand the flight to a virtual proxy.
 */
package org.zenmerio.rvp.entity.projectile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.PlayMessages;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.rvp.all.RVP_Entities;
import org.zenmerio.rvp.config.RVP_HitlRemoteConfig;
import org.zenmerio.rvp.guidance.RVP_EnumGuidanceType;
import org.zenmerio.rvp.guidance.RVP_EnumHitlControlMode;
import org.zenmerio.rvp.guidance.RVP_GuidanceTargetUtil;
import org.zenmerio.rvp.guidance.RVP_OpticalLock;
import org.zenmerio.rvp.guidance.RVP_OpticalTrack;
import org.zenmerio.rvp.guidance.runtime.RVP_AirSeekerRelaySupport;
import org.zenmerio.rvp.guidance.trajectorymath.virtualguidance.RVP_VirtualTrajectoryState;
import org.zenmerio.rvp.hitl.RVP_HitlLockSnapshot;
import org.zenmerio.rvp.network.RVP_Network;
import org.zenmerio.rvp.network.S2CHitlLinkState;
import org.zenmerio.rvp.network.S2CHitlViewState;
import org.zenmerio.rvp.server.hitl.RVP_HitlRadioPath;
import org.zenmerio.rvp.virtualflight.server.RVP_VirtualMissileSnapshot;
import org.zenmerio.rvp.weapon.core.RVP_ServerIrSeekerArmedTable;
import org.zenmerio.rvp.weapon.data.RVP_GuidanceDataHITL;
import org.zenmerio.rvp.weapon.data.RVP_HitlRemoteViewData;
import org.zenmerio.rvp.weapon.data.RVP_WeaponData;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;

/**
 * A guided missile: on top of the round it carries the seeker states its guidance sources read
 * (designated target, autonomous seeker, radar relay), the optical track of TV and ATV guidance,
 * and the HITL (man-in-the-loop) control state.
 */
public class RVP_MissileEntity extends RVP_BaseBullet {
    /**
     * Holds the TV/ATV designation. It is written at launch and saved and loaded with the
     * missile's tag data.
     */
    private final RVP_OpticalTrack opticalTrack = new RVP_OpticalTrack();

    /** The target the launching seeker handed over; the missile's own seeker may replace it. */
    @Nullable
    private Entity seekerDesignatedTarget;

    /**
     * True while the operator is in the loop. It is set only in initFromWeapon or on load, and
     * cleared by rvp$exitHitl.
     */
    private boolean hitlActive;
    /**
     * The stored mode. Callers read it through rvp$getHitlControlMode, which reports VIEW whenever
     * the loop is inactive.
     */
    private RVP_EnumHitlControlMode hitlControlMode = RVP_EnumHitlControlMode.VIEW;
    /**
     * Offsets in degrees that are added to the missile's current angles, not absolute headings;
     * both reset to zero on a HITL launch.
     */
    private float hitlSteeringPitch;
    private float hitlSteeringYaw;
    /**
     * Becomes ENTITY, POINT or SPEED after a designation or freeze, and returns to NONE on
     * redesignate. It is not saved, so a reloaded missile starts at NONE.
     */
    private RVP_HitlLockSnapshot.Status hitlPointStatus = RVP_HitlLockSnapshot.Status.NONE;
    @Nullable
    private Vec3 hitlSpeedBreakPoint;
    private boolean hitlRightClickDetonate;
    /** The radio path to the operator was blocked at the last check. */
    private boolean hitlLinkBlocked;
    /** The link state the operator was last sent; null before the first. */
    @Nullable
    private S2CHitlLinkState hitlLinkSent;
    /**
     * The player watching through the seeker without HITL control; set only by beginOpticalView.
     */
    @Nullable
    private ServerPlayer opticalViewer;
    private int remoteVisualUpdateRevision;

    public RVP_MissileEntity(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    public RVP_MissileEntity(EntityType<? extends Projectile> type, Level level, ResourceLocation weaponId) {
        super(type, level, weaponId);
    }

    public RVP_MissileEntity(PlayMessages.SpawnEntity msg, Level level) {
        super(RVP_Entities.RVP_MISSILE.get(), level);
    }

    /**
     * Besides the round's launch: the launching station's lock becomes the seeker's designated
     * target, TV weapons take the operator's optical designation, and HITL weapons start in the
     * operator's loop.
     */
    @Override
    public void initFromWeapon(RVP_WeaponData data, org.zenmerio.rvp.weapon.data.RVP_EnumWeaponKind kind,
                               @Nullable Entity shooter, @Nullable WeaponUnit shooterUnit, Vec3 launch, AimRot aim, Vec3 velocity) {
        super.initFromWeapon(data, kind, shooter, shooterUnit, launch, aim, velocity);
        // Every lookup below goes through the root weapon unit, so a missile fired from a child
        // unit uses the top unit's lock; with no shooter unit, all of them are skipped.
        WeaponUnit root = shooterUnit == null ? null : shooterUnit.getRootParentWeaponUnit();
        // The root's lock counts only if its entity is still alive at launch.
        if (root != null && root.getLockedEntity() != null && root.getLockedEntity().m_6084_()) {
            seekerDesignatedTarget = root.getLockedEntity();
            setTargetEntity(seekerDesignatedTarget);
        }
        // The IR launch search the operator (or gunner) armed hands its target to the seeker.
        Entity armed = root == null ? null : RVP_ServerIrSeekerArmedTable.getArmedEntity(root, data.getWeaponId());
        // This branch runs only when the root lock did not already fill the slot, so a live radar
        // lock wins over an armed IR target.
        if (armed != null && seekerDesignatedTarget == null) {
            seekerDesignatedTarget = armed;
            setTargetEntity(armed);
        }
        // A focus lock position becomes the guidance point only for a missile left without any
        // target entity.
        if (root != null && root.getFocusLockPos() != null && getTargetEntity() == null) {
            setGuidanceTargetPos(root.getFocusLockPos());
        }
        RVP_EnumGuidanceType type = data.getGuidanceData().getGuidanceType();
        // The optical lock runs last, so for TV and ATV it overrides any target entity and
        // guidance point set above whenever it resolves; a null result keeps them.
        if (root != null && shooter instanceof ServerPlayer player && (type == RVP_EnumGuidanceType.TV || type == RVP_EnumGuidanceType.ATV)) {
            RVP_OpticalLock.Result lock = RVP_OpticalLock.resolve(player, root, data);
            if (lock != null) {
                opticalTrack.designate(lock.entity(), lock.point(), RVP_OpticalLock.usesThermal(player, root, data));
                setTargetEntity(lock.entity());
                setGuidanceTargetPos(lock.point());
            }
        }
        if (data.getGuidanceData() instanceof RVP_GuidanceDataHITL && shooter instanceof ServerPlayer) {
            hitlActive = true;
            // HITL_CLOS_TV starts in mouse steering; every other HITL type starts in designate
            // mode.
            hitlControlMode = type == RVP_EnumGuidanceType.HITL_CLOS_TV ? RVP_EnumHitlControlMode.MOUSE : RVP_EnumHitlControlMode.DESIGNATE;
            hitlSteeringPitch = 0.0F;
            hitlSteeringYaw = 0.0F;
            // The operator's client opens the missile camera.
            S2CHitlViewState.send((ServerPlayer) shooter, m_19879_(), true, hitlControlMode);
        }
    }

    public RVP_OpticalTrack opticalTrack() {
        return opticalTrack;
    }

    public boolean isOpticalMissile() {
        RVP_WeaponData data = getResolvedWeaponConfig();
        if (data == null) {
            return false;
        }
        RVP_EnumGuidanceType type = data.getGuidanceData().getGuidanceType();
        // The HITL TV types count as optical too, so beginOpticalView also accepts them.
        return type == RVP_EnumGuidanceType.TV || type == RVP_EnumGuidanceType.ATV
                || type == RVP_EnumGuidanceType.HITL_TV || type == RVP_EnumGuidanceType.HITL_CLOS_TV;
    }

    /**
     * The player watches through this missile's seeker, when the weapon allows a missile view and
     * the player launched it.
     */
    public void beginOpticalView(ServerPlayer player) {
        RVP_WeaponData data = getResolvedWeaponConfig();
        // All three conditions must hold, or the call does nothing and sends no packet. The viewer
        // must be the same object as m_19749_(), so any other player is refused.
        if (data != null && isOpticalMissile() && data.getGuidanceData().allowsMissileView() && player == m_19749_()) {
            opticalViewer = player;
            S2CHitlViewState.send(player, m_19879_(), true, RVP_EnumHitlControlMode.VIEW);
        }
    }

    @Nullable
    public ServerPlayer getOpticalViewer() {
        return opticalViewer;
    }

    // ---------------------------------------------------------------- seeker

    /**
     * The handed-over target while it lives, else null.
     */
    @Nullable
    public Entity rvp$getActiveSeekerDesignatedTargetEntity() {
        // A dead target is reported as null, but the field keeps it until
        // setSeekerDesignatedTarget replaces it.
        return seekerDesignatedTarget != null && seekerDesignatedTarget.m_6084_() ? seekerDesignatedTarget : null;
    }

    public void setSeekerDesignatedTarget(@Nullable Entity target) {
        this.seekerDesignatedTarget = target;
    }

    /**
     * The launching station's radar (or a linked relay's) still lights the designated target.
     */
    public boolean rvp$hasAirRadarRelaySupport() {
        Entity designated = rvp$getActiveSeekerDesignatedTargetEntity();
        WeaponUnit unit = getShooterWeaponUnit();
        // Returns false without a live designated target or without a shooter weapon unit, before
        // the relay support is ever asked.
        return designated != null && unit != null && RVP_AirSeekerRelaySupport.isAvailable(unit, designated);
    }

    /**
     * The target lit by the shooter's radar lock (semi-active homing), or null.
     */
    @Nullable
    public Entity resolveRadarIlluminatedTarget() {
        // Delegates entirely to RVP_GuidanceTargetUtil; nothing is cached on the missile.
        return RVP_GuidanceTargetUtil.getStrictRadarIlluminatedTarget(this);
    }

    // ---------------------------------------------------------------- HITL

    /**
     * While the operator is in the loop, the server sends them the link state whenever it changes:
     * the radio path from their eyes (traced every link_check_interval_ticks), the DIRCM jam and the
     * optical lock. Beyond the weapon's control distance (capped by the server) the link is severed
     * and the operator leaves the loop, which also ends their remote view.
     */
    @Override
    public void m_8119_() {
        super.m_8119_();
        // Runs only on a ServerLevel, for a missile not yet removed, while the loop is active,
        // when the owner is a server player and the weapon data is HITL. Otherwise the tick is
        // just the base round's.
        if (m_9236_() instanceof ServerLevel level && !m_213877_() && hitlActive && m_19749_() instanceof ServerPlayer player
                && getResolvedWeaponConfig() != null && getResolvedWeaponConfig().getGuidanceData() instanceof RVP_GuidanceDataHITL hitl) {
            RVP_HitlRemoteViewData view = hitl.getHitlRemoteView();
            // The radio path is traced only every link-check interval, and the result is held in
            // between: with an interval of 5 it runs on ticks 0, 5, 10 and so on. The interval
            // must be nonzero for the modulo.
            if (f_19797_ % view.getLinkCheckIntervalTicks() == 0) {
                hitlLinkBlocked = RVP_HitlRadioPath.blocks(
                        RVP_HitlRadioPath.check(level, this, player.m_146892_(), m_20182_()), view.isRequireLoadedRadioPath());
            }
            // The tighter of the weapon's and the server's limits wins. Example: weapon 800 and
            // server 500 give 500, and the squared distance is then compared with 250000.
            double range = Math.min(hitl.getHitlMaxControlDist(), RVP_HitlRemoteConfig.range());
            boolean severed = player.m_20280_(this) > range * range;
            RVP_HitlLockSnapshot track = opticalTrack.snapshot();
            // The lock snapshot is rebuilt from the track with the missile's own
            // dircmNoRedesignateTick in its last slot, so the client sees the current countdown.
            S2CHitlLinkState state = S2CHitlLinkState.of(m_19879_(), hitlLinkBlocked, severed, dircmJammed,
                    dircmNoRedesignateTick, DIRCM_NO_REDESIGNATE_TICKS, new RVP_HitlLockSnapshot(
                            track.status(), track.entityId(), track.point(), track.obb(), dircmNoRedesignateTick));
            // A packet goes out on first use and whenever blocking, jam or lock identity changes,
            // and always while severed. A change in other fields alone, such as the countdown,
            // sends nothing.
            if (hitlLinkSent == null || state.blocked != hitlLinkSent.blocked || severed
                    || state.dircmJam != hitlLinkSent.dircmJam || !state.lock.sameIdentity(hitlLinkSent.lock)) {
                hitlLinkSent = state;
                RVP_Network.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), state);
            }
            // Exiting after the send means the operator gets the severed state before the
            // camera-close packet.
            if (severed) {
                rvp$exitHitl();
            }
        }
    }

    public boolean rvp$isHitlActive() {
        return hitlActive;
    }

    /**
     * The weapon streams a remote view to its operator (HITL guidance with an enabled remote view).
     */
    public boolean rvp$isRemoteHitlConfigured() {
        RVP_WeaponData data = getResolvedWeaponConfig();
        return data != null && data.getGuidanceData() instanceof RVP_GuidanceDataHITL hitl
                && hitl.getHitlRemoteView() != null && hitl.getHitlRemoteView().isEnabled();
    }

    /**
     * The operator leaves the loop; the missile flies on with what it has.
     */
    public void rvp$exitHitl() {
        // The operator's client closes the camera (a no-op when it asked to leave itself).
        if (hitlActive && !m_9236_().m_5776_() && m_19749_() instanceof ServerPlayer player) {
            S2CHitlViewState.send(player, m_19879_(), false, RVP_EnumHitlControlMode.VIEW);
        }
        hitlActive = false;
    }

    public RVP_EnumHitlControlMode rvp$getHitlControlMode() {
        // Reports VIEW whenever the loop is inactive, whatever mode is stored.
        return hitlActive ? hitlControlMode : RVP_EnumHitlControlMode.VIEW;
    }

    public void rvp$setHitlControlMode(RVP_EnumHitlControlMode mode) {
        // Null falls back to VIEW. The mode is stored even while the loop is inactive, but is only
        // reported once it is active.
        this.hitlControlMode = mode == null ? RVP_EnumHitlControlMode.VIEW : mode;
    }

    public boolean rvp$isHitlMouseSteering() {
        return hitlActive && hitlControlMode == RVP_EnumHitlControlMode.MOUSE;
    }

    /**
     * The commanded pitch: the missile's pitch plus the operator's stick offset.
     */
    public float rvp$getHitlSteeringPitch() {
        // Example: missile pitch 80 plus an offset of 15 gives 95, which is clamped to 89.9.
        return net.minecraft.util.Mth.m_14036_(m_146909_() + hitlSteeringPitch, -89.9F, 89.9F);
    }

    public float rvp$getHitlSteeringYaw() {
        // There is no clamp here; the sum goes through Mth.m_14177_.
        return net.minecraft.util.Mth.m_14177_(m_146908_() + hitlSteeringYaw);
    }

    /**
     * The operator's stick: pitch and yaw offsets (degrees) from the missile's heading that it
     * should turn by.
     */
    public void rvp$setHitlSteering(float pitch, float yaw) {
        // Both values are stored as given, without limits; the getters above add them to the
        // current angles on every read.
        this.hitlSteeringPitch = pitch;
        this.hitlSteeringYaw = yaw;
    }

    /**
     * The operator asks to designate anew: the held entity and frozen point are released, unless
     * a DIRCM jam still forbids redesignating.
     */
    public void rvp$requestHitlRedesignate() {
        // dircmNoRedesignateTick comes from the base round; any positive value blocks the whole
        // request and leaves targets and status unchanged.
        if (dircmNoRedesignateTick > 0) {
            return;
        }
        // Both the entity and the point are cleared, so guidance has nothing to steer to until a
        // new designation.
        setTargetEntity(null);
        setTargetPos(null);
        hitlPointStatus = RVP_HitlLockSnapshot.Status.NONE;
        hitlSpeedBreakPoint = null;
    }

    /**
     * The operator sets the missile off where it is.
     */
    public void rvp$hitlDetonate() {
        // Ignored where m_9236_().m_5776_() is true or the missile is already removed, so repeated
        // calls after a detonation do nothing.
        if (!m_9236_().m_5776_() && !m_213877_()) {
            RVP_ProjectileImpact.detonate(this, m_20182_(), null);
        }
    }

    public boolean rvp$isHitlRightClickDetonate() {
        return hitlRightClickDetonate;
    }

    public void rvp$setHitlRightClickDetonate(boolean detonate) {
        this.hitlRightClickDetonate = detonate;
    }

    /**
     * The operator designates an entity (DESIGNATE mode); its point status becomes ENTITY.
     */
    public void rvp$designateHitlTarget(@Nullable Entity target, @Nullable Vec3 point) {
        setTargetEntity(target);
        // With an entity, the point is its box centre at the moment of designation. With only a
        // point, the point is kept as given. With neither, both are cleared and the status becomes
        // NONE.
        setTargetPos(target != null ? target.m_20191_().m_82399_() : point);
        hitlPointStatus = target != null ? RVP_HitlLockSnapshot.Status.ENTITY
                : point != null ? RVP_HitlLockSnapshot.Status.POINT : RVP_HitlLockSnapshot.Status.NONE;
        // A new designation ends any speed-break freeze.
        hitlSpeedBreakPoint = null;
    }

    /**
     * Drops the entity and holds the given point (null: no point) with the given status.
     */
    public void rvp$freezeHitlTarget(@Nullable Vec3 point, RVP_HitlLockSnapshot.Status status) {
        setTargetEntity(null);
        setTargetPos(point);
        // A null status becomes NONE. Unlike a designation, this leaves the speed-break point as
        // it is, so the value rvp$markHitlSpeedBreak just set survives.
        hitlPointStatus = status == null ? RVP_HitlLockSnapshot.Status.NONE : status;
    }

    public RVP_HitlLockSnapshot.Status rvp$getHitlPointStatus() {
        return hitlPointStatus;
    }

    /**
     * The target outran the tracker: the lock freezes on the aim point with status SPEED.
     */
    public void rvp$markHitlSpeedBreak(Vec3 aimPoint) {
        hitlSpeedBreakPoint = aimPoint;
        rvp$freezeHitlTarget(aimPoint, RVP_HitlLockSnapshot.Status.SPEED);
    }

    @Nullable
    public Vec3 getHitlSpeedBreakPoint() {
        return hitlSpeedBreakPoint;
    }

    /**
     * Where a HITL missile aims on its target: the box centre.
     */
    public Vec3 rvp$resolveHitlAimPoint(Entity target) {
        // Uses the same rule as the point stored by rvp$designateHitlTarget, so both agree on
        // where an entity is aimed.
        return target.m_20191_().m_82399_();
    }

    // ---------------------------------------------------------------- virtual flight and visuals

    /**
     * The state the virtual flight takes over from this missile.
     */
    public RVP_VirtualMissileSnapshot createVirtualMidcourseSnapshot() {
        int secondStart = RVP_ProjectileMotion.secondPulseStartTick(this);
        RVP_WeaponData data = getResolvedWeaponConfig();
        // Without data or propulsion, the first burn is treated as over at the current tick.
        // Otherwise it ends at ignition plus the burn time rounded up: ignition 3 with 20.4 burn
        // ticks gives 24.
        int firstEnd = data == null || !data.usesPropulsion() ? getFlightTickCount()
                : RVP_ProjectileMotion.ignitionTick(this) + (int) Math.ceil(data.getProjectileData().getResolvedMotorBurnTime());
        // Rounded up so that a fractional burn still counts as a whole tick; 0 without data.
        int secondBurn = data == null ? 0 : (int) Math.ceil(data.getProjectileData().getResolvedSecondPulseBurnTime());
        return new RVP_VirtualMissileSnapshot(
                new RVP_VirtualTrajectoryState(m_20182_(), m_20184_(), m_146908_(), m_146909_(), getFlightTickCount(), secondStart),
                firstEnd,
                secondBurn,
                getGuidancePhaseState().phase());
    }

    /**
     * Counts updates of a client-side visual proxy, so a newer one replaces an older hand-off.
     */
    public int getRemoteVisualUpdateRevision() {
        return remoteVisualUpdateRevision;
    }

    public void markRemoteVisualUpdate() {
        remoteVisualUpdateRevision++;
    }

    /**
     * A client-side display proxy: no gravity, no collision, silent; it only shows where the
     * virtual missile is.
     */
    public void initializeVirtualDisplayControls() {
        // The proxy flags are set first, then rvp$exitHitl clears the loop. Its packet is skipped
        // where m_9236_().m_5776_() is true, but the flag is always cleared.
        m_20242_(true);
        f_19794_ = true;
        setRemoteVisualClone(true);
        rvp$exitHitl();
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        // Only the optical track, the loop flag and the mode are saved; steering, point status,
        // speed-break point and link state start fresh after a load.
        super.m_7380_(tag);
        opticalTrack.save(tag);
        tag.m_128379_("HitlActive", hitlActive);
        tag.m_128359_("HitlMode", hitlControlMode.name());
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        opticalTrack.load(tag);
        hitlActive = tag.m_128471_("HitlActive");
        try {
            // A missing key and an unknown name both fall back to VIEW instead of failing the
            // load.
            hitlControlMode = tag.m_128441_("HitlMode")
                    ? RVP_EnumHitlControlMode.valueOf(tag.m_128461_("HitlMode")) : RVP_EnumHitlControlMode.VIEW;
        } catch (IllegalArgumentException e) {
            hitlControlMode = RVP_EnumHitlControlMode.VIEW;
        }
    }
}
