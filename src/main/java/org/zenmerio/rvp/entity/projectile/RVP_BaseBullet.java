/*
 * Flies one fired vehicle-weapon round and holds all the state that guidance, countermeasure and
 * motion helpers read and write through its getters and setters. The launching code calls
 * initFromWeapon, then optionally captureLaunchVehicleVelocity, setColdLaunch and
 * finalizeSpawnOrientation. After that, the per-tick override runs a fixed order each server tick:
 * it counts down timers, checks the delay fuse, runs guidance, then motion, impact, hit replay,
 * submunitions and expiry. Only the weapon id is kept long term; whenever the weapon data is
 * missing it is looked up again through the vehicle weapon manager, and only RVP_WeaponData
 * entries are accepted. The client copy only moves along its velocity and draws the motor trail,
 * and the tag methods save a subset of the state.
 */
package org.zenmerio.rvp.entity.projectile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.rvp.client.bridge.RVP_ClientActionsAccess;
import org.zenmerio.rvp.guidance.RVP_EnumGuidanceType;
import org.zenmerio.rvp.guidance.RVP_GuidanceController;
import org.zenmerio.rvp.guidance.RVP_GuidancePhase;
import org.zenmerio.rvp.guidance.RVP_GuidancePhaseState;
import org.zenmerio.rvp.guidance.runtime.RVP_RuntimeTerminalSeekerHandoff;
import org.zenmerio.rvp.guidance.trajectorymath.util.RVP_AttackAngleState;
import org.zenmerio.rvp.replay.RVP_HitReplayRecorder;
import org.zenmerio.rvp.weapon.data.RVP_EnumWeaponKind;
import org.zenmerio.rvp.weapon.data.RVP_WeaponData;
import org.zenmerio.rvp.weapon.sound.RVP_SmallCaliberSoundService;
import org.zenmerio.rvp.weapon.submunition.RVP_SubmunitionSpawner;
import org.zenmerio.vehicle.custom.CommonAssetsManager;
import org.zenmerio.vehicle.custom.weapon.VehicleWeaponIndex;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.entity.weapon.AmmoEntity;
import org.zenmerio.vehicle.util.VectorUtil;
import org.zenmerio.vehicle.vehicle.part.PartUnit;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;

/**
 * A fired RVP round of any kind. Each server tick it runs its guidance, then its motion (motor,
 * drag, gravity), then checks what it hit on the way and its fuses; RVP_ProjectileImpact handles
 * the hit. The weapon data is looked up by weapon id, so a round rebuilt from NBT or on the client
 * finds the same data.
 */
public abstract class RVP_BaseBullet extends AmmoEntity {
    /**
     * Ticks a round flies when its weapon sets no life.
     */
    public static final int DEFAULT_LIFE = 200;
    /**
     * Ticks a DIRCM-jammed seeker may not be handed a new target.
     */
    public static final int DIRCM_NO_REDESIGNATE_TICKS = 40;
    /**
     * Ticks a seeker stays blind after a jamming break.
     */
    public static final int JAM_GRACE_TICKS = 20;
    /**
     * Ticks the IR seeker may lose its target before the lock is given up.
     */
    public static final int IR_SEEKER_GRACE_TICKS = 10;

    /**
     * Spawn orientation: yaw and pitch in degrees, Minecraft convention.
     */
    public record AimRot(float yRot, float xRot) {
        /**
         * The Vec2 components are crossed over: f_82471_ becomes yRot and f_82470_ becomes xRot,
         * while direction passes xRot first to rotToVec, the same order getRadarSignatureTowards
         * uses.
         */
        public static AimRot of(Vec3 direction) {
            Vec2 rot = VectorUtil.vecToRot(direction);
            return new AimRot(rot.f_82471_, rot.f_82470_);
        }

        public Vec3 direction() {
            return VectorUtil.rotToVec(xRot, yRot);
        }
    }

    /**
     * The only weapon reference that is saved; rvpData and weaponKind are always derived from it
     * again after loading or on the client.
     */
    @Nullable
    protected ResourceLocation weaponId;
    /**
     * Stays null while the id has no RVP_WeaponData entry; a server tick that still finds it null
     * ends the round without impact or expiry.
     */
    @Nullable
    protected RVP_WeaponData rvpData;
    /**
     * Set from the data's kind by the constructor, the tick and loading, but initFromWeapon takes
     * the kind as a separate argument.
     */
    @Nullable
    protected RVP_EnumWeaponKind weaponKind;

    /** Ticks left to fly; the round expires below 0. */
    public int life = DEFAULT_LIFE;
    /** Ticks flown since launch. */
    public int updateCount;

    // Countermeasure state, written by the DIRCM, ECM and smoke handlers.
    public boolean dircmJammed;
    /**
     * Counted down once per server tick by tickSeekerTimers and held at 0; it is never made
     * negative here.
     */
    public int dircmNoRedesignateTick;
    /**
     * Counted down by tickSeekerTimers in the same way, stopping at 0.
     */
    public int ecmActiveJamRemainTick;
    public boolean ecmActiveNoReacquire;

    /**
     * Cleared by breakLockBySmoke, and by loseAutonomousSeekerTarget when the seeker had its own
     * catch; saved by UUID.
     */
    @Nullable
    private Entity targetEntity;
    @Nullable
    private Vec3 targetPos;
    /**
     * Survives setGuidanceTargetPos(null), so it keeps the last point guidance steered at after
     * the target point is cleared.
     */
    @Nullable
    private Vec3 lastGuidancePos;

    /**
     * Cached shooter; getShooterVehicle refills it from shooterVehicleId after loading.
     */
    @Nullable
    private AbstractVehicle shooterVehicle;
    @Nullable
    private WeaponUnit shooterWeaponUnit;
    /**
     * -1 means no vehicle fired the round; any other value is the entity id looked up by
     * getShooterVehicle.
     */
    private int shooterVehicleId = -1;
    /**
     * Part index of the firing weapon unit on the shooter vehicle, or -1; resolved lazily by
     * getShooterWeaponUnit.
     */
    private int shooterUnitIndex = -1;

    /**
     * Only its phase name is saved and restored; the rest of this object's state is not written to
     * the tag.
     */
    private final RVP_GuidancePhaseState guidancePhaseState = new RVP_GuidancePhaseState();
    private String activeStageName = RVP_GuidancePhase.MAIN.name();
    /**
     * Null until guidance reports a source; getActiveGuidanceType falls back to the weapon's main
     * type while it is null.
     */
    @Nullable
    private RVP_EnumGuidanceType activeSourceType;
    /**
     * Set once by markTerminalSeekerCaptured; nothing in this class sets it back to false except
     * loading a tag.
     */
    private boolean terminalSeekerCaptured;

    private boolean seekerShutOff;
    /**
     * An absolute updateCount value, not a countdown; -1 means no jamming grace was ever set.
     */
    private int jamGraceUntilTick = -1;
    private boolean smokeBreakLock;
    @Nullable
    private Vec3 smokeInertialPoint;
    private boolean autonomousSeekerOn;
    private boolean autonomousSeekerCatch;
    private boolean terminalIrTargetAcquired;
    /**
     * Counted down by tickSeekerTimers; resetIrSeekerGrace puts it back to IR_SEEKER_GRACE_TICKS.
     */
    private int irSeekerGraceTicks;

    /**
     * Launch bookkeeping defaults to the zero vector until initFromWeapon,
     * captureLaunchVehicleVelocity or setColdLaunch set it.
     */
    private Vec3 launchPosition = Vec3.f_82478_;
    private Vec3 launchVehicleVelocity = Vec3.f_82478_;
    private Vec3 coldLaunchVelocity = Vec3.f_82478_;
    private int coldLaunchTimeTick;
    /**
     * Fixed at launch from the launch and configured speeds and restored from the tag; tickMotion
     * never changes it.
     */
    private double motionSpeedReference;
    private double currentFlightSpeed;
    private double peakFlightSpeed;
    /**
     * Reset to 0 by prepareKinematicGuidanceTick each tick, so it holds only what guidance
     * recorded this tick.
     */
    private double aeroLoadFactor;
    /**
     * Per-tick flag, cleared before guidance and read by tickMotion to decide whether the body
     * follows the velocity.
     */
    private boolean guidanceWireDirectApplied;
    @Nullable
    private RVP_AttackAngleState attackAngleState;
    /**
     * Per-tick flag set through setAttackAngleState; tickMotion leaves the attitude alone when it
     * is true.
     */
    private boolean attackAngleSteered;
    /**
     * Sum of straight-line steps, compared with the self-destruct distance at the end of each
     * server tick.
     */
    private double distanceTravelled;

    @Nullable
    private Vec3 presetLaunchPosition;
    @Nullable
    private Vec3 presetAscentPosition;
    @Nullable
    private Vec3 presetOverheadPosition;
    /**
     * Set only by initializePresetProfile; nothing here clears it.
     */
    private boolean presetInitialized;

    private boolean virtualMidcourseTarget;
    @Nullable
    private Integer virtualMidcourseGroundHeight;
    private boolean remoteVisualClone;
    /** Whether warning receivers show this round as an incoming missile. */
    private boolean showMslIndicator;

    /**
     * Defaults to true; a spawner can clear it so a payload releases no submunitions of its own.
     */
    private boolean submunitionAllowed = true;
    private boolean explosionSuppressed;
    /**
     * Default 1 leaves damage unchanged; setDamageMultiplier keeps it finite and non-negative.
     */
    private float damageMultiplier = 1.0F;
    /**
     * Per-round spawner state, passed unchanged to RVP_SubmunitionSpawner.tickInFlight every
     * server tick.
     */
    private final RVP_SubmunitionSpawner.State submunitionState = new RVP_SubmunitionSpawner.State();

    /**
     * Leaves weapon id and data null; initFromWeapon or reading a tag must supply them, or the
     * first server tick ends the round.
     */
    protected RVP_BaseBullet(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    /**
     * Looks the data up at once; when the id has no RVP_WeaponData entry, data and kind stay null
     * and the tick tries the lookup again.
     */
    protected RVP_BaseBullet(EntityType<? extends Projectile> type, Level level, ResourceLocation weaponId) {
        super(type, level);
        this.weaponId = weaponId;
        this.rvpData = lookup(weaponId);
        if (rvpData != null) {
            weaponKind = rvpData.getWeaponKind();
        }
    }

    /**
     * A null id gives null; otherwise the id's index entry is taken only when its data is
     * RVP_WeaponData, so a missing id or another data type also gives null.
     */
    @Nullable
    private static RVP_WeaponData lookup(@Nullable ResourceLocation weaponId) {
        if (weaponId == null) {
            return null;
        }
        return CommonAssetsManager.vehicleWeaponManager().getIndex(weaponId)
                .map(VehicleWeaponIndex::data)
                .filter(RVP_WeaponData.class::isInstance)
                .map(RVP_WeaponData.class::cast)
                .orElse(null);
    }

    // ---------------------------------------------------------------- launch

    /**
     * Sets the round up to leave the muzzle at launch with the given velocity. The shooter and its
     * weapon unit may be null (the workshop fires without a vehicle).
     */
    public void initFromWeapon(
            RVP_WeaponData data,
            RVP_EnumWeaponKind kind,
            @Nullable Entity shooter,
            @Nullable WeaponUnit shooterUnit,
            Vec3 launch,
            AimRot aim,
            Vec3 velocity
    ) {
        // The passed data replaces any data found by the constructor, and the id is taken from
        // that data.
        this.rvpData = data;
        this.weaponId = data.getWeaponId();
        this.weaponKind = kind;
        // Without a shooter the owner is left unset, which the workshop path relies on.
        if (shooter != null) {
            m_5602_(shooter);
        }
        this.shooterWeaponUnit = shooterUnit;
        // The weapon unit's own vehicle wins; otherwise the shooter's m_20201_ is used, but only
        // when it is an AbstractVehicle.
        this.shooterVehicle = shooterUnit != null ? shooterUnit.getVehicle()
                : shooter != null && shooter.m_20201_() instanceof AbstractVehicle vehicle ? vehicle : null;
        this.shooterVehicleId = shooterVehicle == null ? -1 : shooterVehicle.m_19879_();
        // The vehicle mod's own checks (friend or foe, CIWS) read the firing vehicle from AmmoEntity.vehicle.
        this.vehicle = shooterVehicle;
        // Saved with shooterVehicleId so getShooterWeaponUnit can find the unit again after
        // loading.
        this.shooterUnitIndex = shooterUnit == null ? -1 : shooterUnit.getIndex();
        // A configured life of 0 or less means the round flies DEFAULT_LIFE ticks, for example
        // 200.
        this.life = data.getLife() > 0 ? data.getLife() : DEFAULT_LIFE;
        this.updateCount = 0;
        this.launchPosition = launch;
        m_146884_(launch);
        // Each coordinate is written into both fields of its pair, so no field keeps a value from
        // before the launch.
        f_19854_ = f_19790_ = launch.f_82479_;
        f_19855_ = f_19791_ = launch.f_82480_;
        f_19856_ = f_19792_ = launch.f_82481_;
        m_146922_(aim.yRot());
        m_146926_(aim.xRot());
        m_20256_(velocity);
        // The cold launch is reset here, so setColdLaunch must be called after this method or its
        // values are lost.
        this.coldLaunchTimeTick = 0;
        this.coldLaunchVelocity = Vec3.f_82478_;
        // Whichever is larger wins: a launch speed of 30 with a configured 45 gives 45, while a
        // launch speed of 50 gives 50.
        this.motionSpeedReference = Math.max(velocity.m_82553_(), data.getProjectileVelocity());
        this.currentFlightSpeed = velocity.m_82553_();
        // The peak starts at the launch speed; tickMotion then updates it through
        // RVP_ProjectileSpeedMath.resolvePeakSpeed.
        this.peakFlightSpeed = currentFlightSpeed;
        // Only MISSILE rounds are shown on warning receivers; rockets, bullets and bombs are not.
        this.showMslIndicator = kind == RVP_EnumWeaponKind.MISSILE;
        this.autonomousSeekerOn = false;
        // The attack-angle state starts aligned with the aim; finalizeSpawnOrientation may replace
        // it if the final aim differs.
        this.attackAngleState = RVP_AttackAngleState.fromDirection(aim.direction(), aim.yRot());
    }

    /**
     * The carrier's velocity at launch, kept for the virtual-flight mirror and for preset paths.
     */
    public void captureLaunchVehicleVelocity(Vec3 carrierVelocity) {
        // A null carrier velocity is stored as zero, so readers never see null.
        this.launchVehicleVelocity = carrierVelocity == null ? Vec3.f_82478_ : carrierVelocity;
    }

    /**
     * Sets the body to the aim and the previous rotation with it, so the first frame does not
     * turn from zero.
     */
    public void finalizeSpawnOrientation(AimRot aim) {
        m_146922_(aim.yRot());
        m_146926_(aim.xRot());
        f_19859_ = aim.yRot();
        f_19860_ = aim.xRot();
        // Rebuilt from the final aim so the attack-angle state matches the body attitude set just
        // above.
        attackAngleState = RVP_AttackAngleState.fromDirection(aim.direction(), aim.yRot());
    }

    // ---------------------------------------------------------------- tick

    @Override
    public void m_8119_() {
        // The inherited tick runs first on both sides, before this class's client or server step.
        super.m_8119_();
        // The client step ends with a return, so life, fuses, guidance and impacts are never
        // processed on the client.
        if (m_9236_().m_5776_()) {
            // The client only carries the round along; the server decides what it hits.
            m_146884_(m_20182_().m_82549_(m_20184_()));
            // Counted here too, so a burning motor leaves its smoke trail behind the head.
            updateCount++;
            // The trail points opposite the velocity and lasts as many ticks as the motor has left
            // to burn, after any second pulse.
            if (isMotorBurningNow()) {
                RVP_ClientActionsAccess.addRocketVolumeTrail(this, m_20182_(), m_20184_().m_82490_(-1.0D),
                        rvpData.getProjectileData().getFlameScale(), ticksUntilMotorStopsBurning());
            }
            return;
        }
        // Covers a round built or loaded without data; when the lookup still fails, the round ends
        // here without RVP_ProjectileImpact.
        if (rvpData == null) {
            rvpData = lookup(weaponId);
            if (rvpData == null) {
                m_146870_();
                return;
            }
            weaponKind = rvpData.getWeaponKind();
        }
        // Taken before guidance and motion, so the impact sweep and the distance cover everything
        // that moved the round this tick.
        Vec3 before = m_20182_();
        // Counted before the fuse check: with a delay fuse of 3, the fuse fires on the third
        // server tick, when updateCount reaches 3.
        updateCount++;
        // Timers tick before guidance, so guidance sees counters already reduced for this tick.
        tickSeekerTimers();
        int delayFuse = rvpData.getDelayFuse();
        // A delay fuse of 0 or less is disabled; when it fires, the round neither moves nor checks
        // impacts on that tick.
        if (delayFuse > 0 && updateCount >= delayFuse) {
            RVP_ProjectileImpact.fuse(this);
            return;
        }
        // The per-tick flags must be cleared before guidance, because guidance sets them and
        // tickMotion reads them afterwards.
        prepareKinematicGuidanceTick();
        if (isGuided()) {
            RVP_GuidanceController.tick(this);
            // Guidance can end the round itself; this check stops motion and impact checks from
            // running on a round that is already gone.
            if (m_213877_()) {
                return;
            }
        }
        // Runs after guidance and before the motion step, so any attack-angle steering is settled
        // before tickMotion reads the flag.
        RVP_ProjectileMotion.finishAttackAngleGuidance(this);
        tickMotion();
        // Counted after the move: a life of 200 drops below 0 on the 201st server tick, which then
        // expires after its impact check.
        life--;
        Vec3 after = m_20182_();
        // Adds the straight chord between this tick's start and end points, not the curved path
        // length.
        distanceTravelled += after.m_82554_(before);
        // Players the round passes near hear it come.
        RVP_SmallCaliberSoundService.publishIncoming(this, before, after);
        // An impact ends the tick, so a hit tick records no replay, releases no submunitions and
        // does not expire.
        if (RVP_ProjectileImpact.checkImpact(this, before, after)) {
            return;
        }
        // The shooter's hit replay keeps the path of a round flying on (the hit itself ends it).
        RVP_HitReplayRecorder.recordProjectile(this);
        // When the spawner reports the payload released, the round ends at once without going
        // through RVP_ProjectileImpact.expire.
        if (RVP_SubmunitionSpawner.tickInFlight(this, submunitionState)) {
            m_146870_();
            return;
        }
        // A distance of 0 or less disables self-destruct; at 1500 and 40 blocks per tick it
        // triggers on tick 38, when 1520 is passed.
        double selfDestruct = rvpData.getProjectileData().resolveSelfDestructDistance(weaponKind);
        if (life < 0 || selfDestruct > 0.0D && distanceTravelled >= selfDestruct) {
            RVP_ProjectileImpact.expire(this);
        }
    }

    /**
     * True when the weapon steers at all: a guidance type other than NONE, or terminal guidance.
     */
    public boolean isGuided() {
        // Null guidance data means unguided; a NONE main type still counts as guided when terminal
        // guidance is configured.
        return rvpData != null && rvpData.getGuidanceData() != null
                && (rvpData.getGuidanceData().getGuidanceType() != RVP_EnumGuidanceType.NONE
                || rvpData.getGuidanceData().getTerminalGuidance() != null);
    }

    /**
     * Clears what guidance records per tick, before guidance runs.
     */
    public void prepareKinematicGuidanceTick() {
        guidanceWireDirectApplied = false;
        attackAngleSteered = false;
        aeroLoadFactor = 0.0D;
    }

    /**
     * One tick of flight: motor thrust along the body, drag, gravity, then the move. Without a
     * guidance turn this tick, the body follows the velocity.
     */
    protected void tickMotion() {
        // RVP_ProjectileMotion.integrate gives the new velocity, and the position then advances by
        // that new velocity, not the old one.
        Vec3 velocity = RVP_ProjectileMotion.integrate(this, m_20184_());
        m_20256_(velocity);
        m_146884_(m_20182_().m_82549_(velocity));
        currentFlightSpeed = velocity.m_82553_();
        peakFlightSpeed = RVP_ProjectileSpeedMath.resolvePeakSpeed(peakFlightSpeed, currentFlightSpeed);
        // The body follows the velocity only when guidance set no attitude, attack-angle steering
        // did not act, the speed is above 1e-4 (squared above 1e-8), and the pre-ignition attitude
        // is not locked.
        if (!guidanceWireDirectApplied && !attackAngleSteered && velocity.m_82556_() > 1.0E-8D
                && !RVP_ProjectileMotion.isPreIgnitionAttitudeLocked(this)) {
            Vec2 rot = VectorUtil.vecToRot(velocity);
            m_146922_(Mth.m_14177_(rot.f_82471_));
            // Pitch is clamped to ±89.9 degrees, so the body never points exactly straight up or
            // down.
            m_146926_(Mth.m_14036_(rot.f_82470_, -89.9F, 89.9F));
        }
    }

    /**
     * Each countdown stops at 0; jamGraceUntilTick is an absolute tick, so it needs no countdown
     * here.
     */
    private void tickSeekerTimers() {
        if (dircmNoRedesignateTick > 0) {
            dircmNoRedesignateTick--;
        }
        if (ecmActiveJamRemainTick > 0) {
            ecmActiveJamRemainTick--;
        }
        if (irSeekerGraceTicks > 0) {
            irSeekerGraceTicks--;
        }
    }

    // ---------------------------------------------------------------- weapon

    @Nullable
    public ResourceLocation getWeaponId() {
        return weaponId;
    }

    @Nullable
    public RVP_WeaponData getRvpData() {
        return rvpData;
    }

    /**
     * The weapon data, looked up again by id when the round does not hold it (on the client).
     */
    @Nullable
    public RVP_WeaponData getResolvedWeaponConfig() {
        // A found result is cached, but a failed lookup leaves null and is retried on the next
        // call.
        if (rvpData == null) {
            rvpData = lookup(weaponId);
        }
        return rvpData;
    }

    @Nullable
    public RVP_EnumWeaponKind getWeaponKind() {
        // The call to getResolvedWeaponConfig fills rvpData as a side effect, which the next line
        // relies on.
        if (weaponKind == null && getResolvedWeaponConfig() != null) {
            weaponKind = rvpData.getWeaponKind();
        }
        return weaponKind;
    }

    public boolean isMissile() {
        return getWeaponKind() == RVP_EnumWeaponKind.MISSILE;
    }

    public int getFlightTickCount() {
        return updateCount;
    }

    public double getDistanceTravelled() {
        return distanceTravelled;
    }

    public Vec3 getLaunchPosition() {
        return launchPosition;
    }

    // ---------------------------------------------------------------- shooter

    /**
     * The vehicle that fired the round; after loading it is found again by id, on a client copy (which
     * knows only its owner) it is the owner's vehicle.
     */
    @Nullable
    public AbstractVehicle getShooterVehicle() {
        // When no vehicle id was saved but an owner is known, the owner's current vehicle is
        // returned on every call without caching; a client copy takes this path.
        if (shooterVehicle == null && shooterVehicleId < 0 && m_19749_() != null) {
            return m_19749_().m_20201_() instanceof AbstractVehicle vehicle ? vehicle : null;
        }
        // When the saved id resolves to an AbstractVehicle it is cached here and in
        // AmmoEntity.vehicle; if it does not resolve, null is returned and the lookup is tried
        // again on the next call.
        if (shooterVehicle == null && shooterVehicleId >= 0 && m_9236_().m_6815_(shooterVehicleId) instanceof AbstractVehicle vehicle) {
            shooterVehicle = vehicle;
            this.vehicle = vehicle;
        }
        return shooterVehicle;
    }

    @Nullable
    public WeaponUnit getShooterWeaponUnit() {
        // Looks the saved part index up on the shooter vehicle; a part that is not a WeaponUnit
        // leaves the cache empty, so later calls try again.
        if (shooterWeaponUnit == null && shooterUnitIndex >= 0 && getShooterVehicle() != null) {
            PartUnit<?> part = shooterVehicle.getPartUnit(shooterUnitIndex).orElse(null);
            if (part instanceof WeaponUnit unit) {
                shooterWeaponUnit = unit;
            }
        }
        return shooterWeaponUnit;
    }

    // ---------------------------------------------------------------- target

    @Nullable
    public Entity getTargetEntity() {
        return targetEntity;
    }

    public void setTargetEntity(@Nullable Entity target) {
        this.targetEntity = target;
    }

    @Nullable
    public Vec3 getTargetPos() {
        return targetPos;
    }

    public void setTargetPos(@Nullable Vec3 point) {
        this.targetPos = point;
    }

    /**
     * Sets the point guidance flies to; a point also becomes the last guidance position.
     */
    public void setGuidanceTargetPos(@Nullable Vec3 point) {
        // A null point clears the target point but leaves lastGuidancePos at the last point that
        // was set.
        this.targetPos = point;
        if (point != null) {
            this.lastGuidancePos = point;
        }
    }

    @Nullable
    public Vec3 getLastGuidancePos() {
        return lastGuidancePos;
    }

    /**
     * Called when guidance steered at a point this tick.
     */
    public void recordGuidancePoint(Vec3 point) {
        this.lastGuidancePos = point;
    }

    // ---------------------------------------------------------------- guidance phase

    public RVP_GuidancePhaseState getGuidancePhaseState() {
        return guidancePhaseState;
    }

    public void setActiveStageName(String name) {
        this.activeStageName = name;
    }

    public String getActiveStageName() {
        return activeStageName;
    }

    public void setActiveSourceType(@Nullable RVP_EnumGuidanceType type) {
        this.activeSourceType = type;
    }

    /**
     * The guidance type that steered last, or the weapon's main type before the first tick.
     */
    @Nullable
    public RVP_EnumGuidanceType getActiveGuidanceType() {
        // Before guidance reports a source, the weapon's main type is returned without being
        // cached; null data gives null.
        if (activeSourceType == null && getResolvedWeaponConfig() != null && rvpData.getGuidanceData() != null) {
            return rvpData.getGuidanceData().getGuidanceType();
        }
        return activeSourceType;
    }

    /**
     * In TERMINAL with a seeker hand-off configured and no capture yet.
     */
    public boolean isTerminalSeekerHandoffPending() {
        // Once captured, this is always false for the rest of the flight.
        return !terminalSeekerCaptured && guidancePhaseState.usesTerminalSeekerHandoff(rvpData);
    }

    public boolean hasTerminalSeekerCaptured() {
        return terminalSeekerCaptured;
    }

    /**
     * Marks the capture and tells a player shooter which seeker took over.
     */
    public void markTerminalSeekerCaptured() {
        // Repeat calls return early, so the player sees the capture message at most once per
        // round.
        if (terminalSeekerCaptured) {
            return;
        }
        terminalSeekerCaptured = true;
        RVP_EnumGuidanceType seeker = rvpData == null || rvpData.getGuidanceData().getTerminalGuidance() == null
                ? null : rvpData.getGuidanceData().getTerminalGuidance().getGuidanceType();
        String key = seeker == null ? null : RVP_RuntimeTerminalSeekerHandoff.captureMessageKey(seeker);
        // Only a ServerPlayer owner is told; a seeker type with no message key sends nothing, but
        // the capture is still marked.
        if (key != null && m_19749_() instanceof net.minecraft.server.level.ServerPlayer player) {
            player.m_5661_(net.minecraft.network.chat.Component.m_237115_(key), true);
        }
    }

    /**
     * A cold launch (ejected from a tube or cell): the round coasts for the given ticks with its
     * launch attitude before the motor may light.
     */
    public void setColdLaunch(int ticks, Vec3 ejectVelocity) {
        // Negative tick counts become 0; a null eject velocity is stored as zero.
        this.coldLaunchTimeTick = Math.max(0, ticks);
        this.coldLaunchVelocity = ejectVelocity == null ? Vec3.f_82478_ : ejectVelocity;
    }

    public int getColdLaunchTimeTick() {
        return coldLaunchTimeTick;
    }

    public Vec3 getColdLaunchVelocity() {
        return coldLaunchVelocity;
    }

    public Vec3 getLaunchVehicleVelocity() {
        return launchVehicleVelocity;
    }

    // ---------------------------------------------------------------- preset path

    public boolean hasPresetProfileInitialized() {
        return presetInitialized;
    }

    /**
     * Stores the three waypoints of a preset (lofted) path: launch, top of climb, above target.
     */
    public void initializePresetProfile(Vec3 launch, Vec3 ascent, Vec3 overhead) {
        // Each call overwrites all three points; the initialized flag stays true afterwards.
        this.presetLaunchPosition = launch;
        this.presetAscentPosition = ascent;
        this.presetOverheadPosition = overhead;
        this.presetInitialized = true;
    }

    @Nullable
    public Vec3 getPresetLaunchPosition() {
        return presetLaunchPosition;
    }

    @Nullable
    public Vec3 getPresetAscentPosition() {
        return presetAscentPosition;
    }

    @Nullable
    public Vec3 getPresetOverheadPosition() {
        return presetOverheadPosition;
    }

    // ---------------------------------------------------------------- seeker

    public boolean isSeekerShutOff() {
        return seekerShutOff;
    }

    public void setSeekerShutOff(boolean shutOff) {
        this.seekerShutOff = shutOff;
    }

    /**
     * Blinds the seeker for JAM_GRACE_TICKS.
     */
    public void markJamGracePeriod() {
        // Counted from the current tick, not added to an earlier grace: at updateCount 50 the
        // seeker is blind while updateCount is below 70.
        jamGraceUntilTick = updateCount + JAM_GRACE_TICKS;
    }

    public boolean isJamGracePeriodActive() {
        // The -1 default makes this false until the first call to markJamGracePeriod.
        return jamGraceUntilTick >= 0 && updateCount < jamGraceUntilTick;
    }

    public boolean hasSmokeBreakLock() {
        return smokeBreakLock;
    }

    /**
     * Smoke broke the lock: the seeker drops its target and flies on to the given point.
     */
    public void breakLockBySmoke(@Nullable Vec3 inertialPoint) {
        // The lock break is never cleared in this class; the inertial point may be null, and the
        // seeker's own catch is dropped along with the target.
        smokeBreakLock = true;
        smokeInertialPoint = inertialPoint;
        targetEntity = null;
        autonomousSeekerCatch = false;
    }

    @Nullable
    public Vec3 getSmokeInertialPoint() {
        return smokeInertialPoint;
    }

    public boolean isAutonomousSeekerOn() {
        return autonomousSeekerOn;
    }

    public void setAutonomousSeekerOn(boolean on) {
        this.autonomousSeekerOn = on;
        // Turning the seeker off clears its catch but keeps targetEntity, unlike
        // loseAutonomousSeekerTarget.
        if (!on) {
            autonomousSeekerCatch = false;
        }
    }

    public boolean hasAutonomousSeekerCatch() {
        return autonomousSeekerCatch;
    }

    public void markAutonomousSeekerCatch() {
        this.autonomousSeekerCatch = true;
    }

    /**
     * Drops the seeker's own catch and its target.
     */
    public void loseAutonomousSeekerTarget() {
        // The target is cleared only when the seeker had caught it itself, so a designated target
        // survives this call.
        if (autonomousSeekerCatch) {
            targetEntity = null;
        }
        autonomousSeekerCatch = false;
    }

    public void markTerminalIrTargetAcquired() {
        this.terminalIrTargetAcquired = true;
    }

    public boolean isTerminalIrTargetAcquired() {
        return terminalIrTargetAcquired;
    }

    public void resetIrSeekerGrace() {
        // Restarts the countdown at IR_SEEKER_GRACE_TICKS; tickSeekerTimers lowers it by one each
        // tick down to 0.
        this.irSeekerGraceTicks = IR_SEEKER_GRACE_TICKS;
    }

    public int getIrSeekerGraceTicks() {
        return irSeekerGraceTicks;
    }

    // ---------------------------------------------------------------- motion bookkeeping

    /**
     * The speed guidance keeps the round at: the launch speed or the configured velocity, whichever
     * is larger.
     */
    public double getMotionSpeedReference() {
        return motionSpeedReference;
    }

    public double getCurrentFlightSpeed() {
        return currentFlightSpeed;
    }

    public double getPeakFlightSpeed() {
        return peakFlightSpeed;
    }

    public void recordAeroLoadFactor(double loadFactor) {
        // Overwrites any earlier value from this tick; prepareKinematicGuidanceTick resets it to 0
        // before the next guidance run.
        this.aeroLoadFactor = loadFactor;
    }

    public double getAeroLoadFactor() {
        return aeroLoadFactor;
    }

    /**
     * Guidance set velocity and attitude itself this tick.
     */
    public void rvp$markGuidanceWireDirectApplied() {
        this.guidanceWireDirectApplied = true;
    }

    public boolean isGuidanceWireDirectApplied() {
        return guidanceWireDirectApplied;
    }

    @Nullable
    public RVP_AttackAngleState getAttackAngleState() {
        return attackAngleState;
    }

    void setAttackAngleState(RVP_AttackAngleState state, boolean steeredThisTick) {
        this.attackAngleState = state;
        // The flag is ORed in, so a later call with false in the same tick does not clear it; only
        // prepareKinematicGuidanceTick resets it.
        this.attackAngleSteered |= steeredThisTick;
    }

    boolean isAttackAngleSteered() {
        return attackAngleSteered;
    }

    public boolean isMotorBurningNow() {
        // Both motor queries delegate to RVP_ProjectileMotion, which works from this round's
        // state.
        return RVP_ProjectileMotion.resolvePIPMotorState(this).burning();
    }

    public boolean isSecondMotorPulseBurningNow() {
        return RVP_ProjectileMotion.isSecondPulseBurning(this);
    }

    /**
     * Ticks until the motor stops for good (after any second pulse); 0 when not burning.
     */
    public int ticksUntilMotorStopsBurning() {
        return RVP_ProjectileMotion.ticksUntilMotorStops(this, false);
    }

    /**
     * Ticks until the pulse burning now ends; 0 when not burning.
     */
    public int ticksUntilCurrentMotorStopsBurning() {
        return RVP_ProjectileMotion.ticksUntilMotorStops(this, true);
    }

    // ---------------------------------------------------------------- beam riding

    /**
     * Where the guiding beam starts: the shooter unit's optical sight, else the launch point.
     */
    public Vec3 rvp$resolveBeamOrigin() {
        WeaponUnit unit = getShooterWeaponUnit();
        // The sight position is taken with argument 1.0F; without a resolvable unit, the beam
        // starts from the launch point.
        return unit != null ? unit.worldOpticalSightPosition(1.0F) : launchPosition;
    }

    /**
     * The shooter unit's aim direction, or null without a unit.
     */
    @Nullable
    public Vec3 rvp$resolveBeamDirection() {
        WeaponUnit unit = getShooterWeaponUnit();
        // The direction comes from the unit's current aim rotation at the moment of the call, not
        // from the aim at launch.
        return unit == null ? null : unit.worldVec(unit.getXAimRot(), unit.getYAimRot()).m_82541_();
    }

    // ---------------------------------------------------------------- signatures

    /**
     * Radar sees missiles and rockets; bullets, bombs and dispensed payloads stay off radar.
     */
    public boolean isRadarDetectableAmmo() {
        RVP_EnumWeaponKind kind = getWeaponKind();
        return kind == RVP_EnumWeaponKind.MISSILE || kind == RVP_EnumWeaponKind.ROCKET;
    }

    /**
     * Radar signature seen from a point, scaling a seeker's acquire radius: nose-on 0.5, rising to
     * 1 broadside and tail-on.
     */
    public double getRadarSignatureTowards(Vec3 observer) {
        Vec3 toObserver = observer.m_82546_(m_20182_());
        // A nearly stopped round falls back to its body rotation for its heading.
        Vec3 heading = m_20184_().m_82556_() > 1.0E-8D ? m_20184_() : VectorUtil.rotToVec(m_146909_(), m_146908_());
        // An observer at the round's own position gets the full signature of 1.
        if (toObserver.m_82556_() <= 1.0E-8D) {
            return 1.0D;
        }
        double cos = Mth.m_14008_(heading.m_82541_().m_82526_(toObserver.m_82541_()), -1.0D, 1.0D);
        // A cosine of 0.6 (observer 53 degrees off the nose) gives 0.7; any observer abeam or
        // behind (cosine 0 or less) gets 1.
        return cos > 0.0D ? 1.0D - 0.5D * cos : 1.0D;
    }

    /**
     * The size a seeker sees; the bounding box's mean edge length.
     */
    public float getSignatureSize() {
        // Computed from the current bounding box each call, so it changes if the box changes.
        return (float) m_20191_().m_82309_();
    }

    public boolean isShowMslIndicator() {
        return showMslIndicator;
    }

    // ---------------------------------------------------------------- virtual flight and visuals

    public boolean isVirtualMidcourseTarget() {
        return virtualMidcourseTarget;
    }

    public void setVirtualMidcourseTarget(boolean virtual) {
        this.virtualMidcourseTarget = virtual;
    }

    @Nullable
    public Integer getVirtualMidcourseGroundHeight() {
        return virtualMidcourseGroundHeight;
    }

    public void setVirtualMidcourseGroundHeight(@Nullable Integer height) {
        this.virtualMidcourseGroundHeight = height;
    }

    public boolean isRemoteVisualClone() {
        return remoteVisualClone;
    }

    public void setRemoteVisualClone(boolean clone) {
        this.remoteVisualClone = clone;
    }

    // ---------------------------------------------------------------- submunition payloads

    /** False for a payload that may not release submunitions itself. */
    public boolean isSubmunitionAllowed() {
        return submunitionAllowed;
    }

    public void setSubmunitionAllowed(boolean allowed) {
        this.submunitionAllowed = allowed;
    }

    /** True for a payload whose blast is suppressed. */
    public boolean isExplosionSuppressed() {
        return explosionSuppressed;
    }

    public void setExplosionSuppressed(boolean suppressed) {
        this.explosionSuppressed = suppressed;
    }

    /** Scales the round's direct and blast damage. */
    public float getDamageMultiplier() {
        return damageMultiplier;
    }

    public void setDamageMultiplier(float multiplier) {
        // NaN or infinite values fall back to 1 and negative values to 0: -2 becomes 0, while 1.5
        // is kept.
        this.damageMultiplier = Float.isFinite(multiplier) ? Math.max(0.0F, multiplier) : 1.0F;
    }

    // ---------------------------------------------------------------- saving

    @Override
    protected void m_8097_() {
    }

    /**
     * Writes the round's state to the tag, as saving and the virtual-flight mirror do.
     */
    public void writeData(CompoundTag tag) {
        // Goes through the same override used for saving, so both paths write the same keys.
        m_7380_(tag);
    }

    /**
     * Reads the state writeData wrote, as the client's virtual-missile mirror does.
     */
    public void readData(CompoundTag tag) {
        // Reads into this object in place; fields the tag does not carry keep their current
        // values.
        m_7378_(tag);
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        // With no id, the key is left out, and reading such a tag keeps whatever id the reading
        // object already had.
        if (weaponId != null) {
            tag.m_128359_("WeaponId", weaponId.toString());
        }
        tag.m_128405_("Life", life);
        tag.m_128405_("UpdateCount", updateCount);
        // A value of -1 is written as is, and reading it back again means no shooter.
        tag.m_128405_("ShooterVehicle", shooterVehicleId);
        tag.m_128405_("ShooterUnit", shooterUnitIndex);
        // Only the phase name is written; countermeasure, seeker, preset, cold-launch and payload
        // fields are not written at all.
        tag.m_128359_("GuidancePhase", guidancePhaseState.phase().name());
        tag.m_128379_("TerminalSeekerCaptured", terminalSeekerCaptured);
        if (targetPos != null) {
            putVec(tag, "TargetPos", targetPos);
        }
        if (lastGuidancePos != null) {
            putVec(tag, "LastGuidancePos", lastGuidancePos);
        }
        // The target is stored by UUID, so reading can resolve it only on a server level.
        if (targetEntity != null) {
            tag.m_128362_("Target", targetEntity.m_20148_());
        }
        // Always written, even when it is still the zero vector because initFromWeapon never ran.
        putVec(tag, "LaunchPos", launchPosition);
        tag.m_128347_("DistanceTravelled", distanceTravelled);
        tag.m_128347_("SpeedReference", motionSpeedReference);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        // The data is looked up again from the id; when that fails, the kind becomes null and the
        // next server tick retries before ending the round.
        if (tag.m_128441_("WeaponId")) {
            weaponId = new ResourceLocation(tag.m_128461_("WeaponId"));
            rvpData = lookup(weaponId);
            weaponKind = rvpData == null ? null : rvpData.getWeaponKind();
        }
        life = tag.m_128451_("Life");
        updateCount = tag.m_128451_("UpdateCount");
        // Missing keys mean no shooter vehicle or unit.
        shooterVehicleId = tag.m_128441_("ShooterVehicle") ? tag.m_128451_("ShooterVehicle") : -1;
        shooterUnitIndex = tag.m_128441_("ShooterUnit") ? tag.m_128451_("ShooterUnit") : -1;
        if (tag.m_128441_("GuidancePhase")) {
            // An unknown phase name restores with null instead of throwing.
            try {
                guidancePhaseState.restore(RVP_GuidancePhase.valueOf(tag.m_128461_("GuidancePhase")));
            } catch (IllegalArgumentException e) {
                guidancePhaseState.restore(null);
            }
        }
        terminalSeekerCaptured = tag.m_128471_("TerminalSeekerCaptured");
        targetPos = readVec(tag, "TargetPos");
        lastGuidancePos = readVec(tag, "LastGuidancePos");
        // On the client, or when the UUID matches no entity, targetEntity is left as it was before
        // reading.
        if (tag.m_128403_("Target") && m_9236_() instanceof net.minecraft.server.level.ServerLevel level) {
            targetEntity = level.m_8791_(tag.m_128342_("Target"));
        }
        Vec3 launch = readVec(tag, "LaunchPos");
        // A tag without a launch point falls back to the round's current position.
        launchPosition = launch == null ? m_20182_() : launch;
        distanceTravelled = tag.m_128459_("DistanceTravelled");
        motionSpeedReference = tag.m_128459_("SpeedReference");
    }

    /**
     * Each vector is a nested compound with x, y and z doubles, the layout readVec expects.
     */
    private static void putVec(CompoundTag tag, String key, Vec3 v) {
        CompoundTag vec = new CompoundTag();
        vec.m_128347_("x", v.f_82479_);
        vec.m_128347_("y", v.f_82480_);
        vec.m_128347_("z", v.f_82481_);
        tag.m_128365_(key, vec);
    }

    @Nullable
    private static Vec3 readVec(CompoundTag tag, String key) {
        // A missing key gives null, which the callers treat as an unset point.
        if (!tag.m_128441_(key)) {
            return null;
        }
        CompoundTag vec = tag.m_128469_(key);
        return new Vec3(vec.m_128459_("x"), vec.m_128459_("y"), vec.m_128459_("z"));
    }
}
