/*
 * Drives a weapon unit's optical sight through an RVP_OpticalSightMotion model instead of setting
 * its rotation directly. Each tickRot builds an Input from the previous and current base rotation,
 * the requested world direction, the travel limits and the stabilizer and power flags, advances
 * the motion, and then copies the resulting pitch and yaw back into xRot and yRot. Targets come in
 * through aim (a world point), request and acceptCommand (a direction with an optional point) and
 * turnInView, and all of them end up in requestedDirection, requestedPoint and
 * localRequestedDirection. On the non-client side the unit periodically sends a state packet
 * holding the motion snapshot and the last input. Receivers call restoreMotion to adopt that
 * state, replay later inputs and fade out the resulting jump with a decaying view correction.
 */
package org.zenmerio.rvp.vehicle;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Quaternionf;
import org.zenmerio.rvp.client.bridge.RVP_ClientActionsAccess;
import org.zenmerio.rvp.config.RVP_CommonConfig;
import org.zenmerio.rvp.event.RVP_TurretTraverseHandler;
import org.zenmerio.rvp.network.RVP_Network;
import org.zenmerio.rvp.network.S2COpticalSightState;
import org.zenmerio.vehicle.custom.part.data.WeaponUnitData;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.network.message.ClientVehicleAction;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;
import org.zenmerio.vehicle.vehicle.structure.VehicleCubeGroup;

public class RVP_OpticalWeaponUnit extends WeaponUnit {
    /**
     * Created lazily by motion() from the current rotation, and set to null on NBT load so it is
     * rebuilt from the loaded angles.
     */
    private @Nullable RVP_OpticalSightMotion motion;
    /**
     * World-space target that the motion chases; while it is null, tickRot and
     * requestedDirection() derive it from the aim angles.
     */
    private @Nullable Vec3 requestedDirection;
    /**
     * The same target relative to the sight base, so a sight that is not stabilized, or has no
     * owner, can be carried along as the base turns.
     */
    private @Nullable Vec3 localRequestedDirection;
    /**
     * World point to track; while it is set, tickRot recomputes the direction from the current
     * sight position on every tick.
     */
    private @Nullable Vec3 requestedPoint;
    /**
     * True only while super.aim runs, so an updateWorldAimVec call made inside it keeps the point
     * that aim just stored.
     */
    private boolean writingPoint;
    /**
     * Aim angles last written by this class; turnInView compares them with xAimRot and yAimRot to
     * notice writes made elsewhere.
     */
    private float mirroredPitch;
    private float mirroredYaw;
    private boolean mirrored;
    /**
     * Base rotation from the previous tick, used as baseBefore so each Input spans one tick of
     * base change; while null, the current base is used for both.
     */
    private @Nullable Quaterniond previousBase;
    /**
     * Input of the last advance; it goes into sync packets and is exposed through lastMotionInput.
     */
    private @Nullable RVP_OpticalSightMotion.Input lastInput;
    /**
     * Command ordering state: a command must carry the current session and a sequence above
     * acceptedSequence, and -1 means no command has been accepted yet.
     */
    private @Nullable UUID commandOwner;
    private @Nullable UUID commandSession;
    private long acceptedSequence = -1;
    /**
     * World time of the last accepted command; onClientMessageReceived uses it to mute ordinary
     * aim messages for 20 ticks.
     */
    private long lastCommandTick;
    /**
     * Tick of the newest snapshot applied; Long.MIN_VALUE means none has been applied, which also
     * lets tickRemoteRot use the remote aim angles.
     */
    private long lastSnapshotTick = Long.MIN_VALUE;
    /**
     * Read from the config on each non-client tick and sent in packets; limits() uses 0.1 instead
     * when this value is not positive.
     */
    private double accelerationSeconds = 0.1;
    /**
     * View offset captured when a snapshot is restored, together with the time it was captured;
     * correction() fades the offset so the view does not jump.
     */
    private double correctionPitch;
    private double correctionYaw;
    private double correctionTime;

    public RVP_OpticalWeaponUnit(int index, AbstractVehicle vehicle, WeaponUnitData data) {
        super(index, vehicle, data);
    }

    @Override
    public boolean withStabilizer() { return super.withStabilizer() && !RVP_FcsState.isDestroyed(this); }

    protected void tickRot() {
        var motion = motion();
        // The previous rotation is saved before copyActual overwrites the current one.
        xRotO = xRot;
        yRotO = yRot;
        var base = base(1);
        // On the first tick, or after a load, the world target is taken from the current aim
        // angles.
        if (requestedDirection == null) requestedDirection = worldVec(xAimRot + xBarrelSelfRot, yAimRot + yBarrelSelfRot);
        Vec3 direction = requestedDirection;
        // Without active stabilization and with no point target, the target is kept relative to
        // the base and re-projected through this tick's base, so the sight turns with the hull
        // instead of holding a world direction.
        if ((!withStabilizer() || getOwner() == null) && requestedPoint == null) {
            if (localRequestedDirection == null) localRequestedDirection = RVP_OpticalSightMotion.direction(xAimRot + xBarrelSelfRot, yAimRot + yBarrelSelfRot);
            requestedDirection = direction = RVP_OpticalSightMotion.transform(base, localRequestedDirection).m_82541_();
        }
        // A point target replaces the direction with the line from the sight to the point on every
        // tick; if the offset fails the 1e-12 check, the previous direction is kept.
        if (requestedPoint != null && vehicle != null) {
            var sight = sightPosition(1);
            var point = requestedPoint.m_82546_(sight);
            if (point.m_82556_() > 1e-12) direction = point.m_82541_();
        }
        requestedDirection = direction;
        if (vehicle != null && !vehicle.m_9236_().m_5776_()) {
            accelerationSeconds = RVP_CommonConfig.opticalSightAccelerationSeconds();
            // When the owner leaves or changes, the session and sequence are dropped, point
            // tracking stops and the aim is set to the current rotation, so the sight stops where
            // it is instead of finishing the old turn.
            if (getOwner() == null || !getOwner().m_20148_().equals(commandOwner)) {
                commandOwner = getOwner() == null ? null : getOwner().m_20148_();
                commandSession = null;
                acceptedSequence = -1;
                requestedPoint = null;
                xAimRot = xRot;
                yAimRot = yRot;
                updateWorldAimVec();
                direction = requestedDirection;
            }
        }
        // The last argument marks the unit as powered: it is not destroyed, and either it needs no
        // power or the vehicle has power.
        lastInput = new RVP_OpticalSightMotion.Input(
                previousBase == null ? base : previousBase,
                base,
                direction,
                limits(),
                withStabilizer() && getOwner() != null,
                !isDestroyed() && (!needPower || vehicle != null && vehicle.hasPower()));
        motion.advance(lastInput);
        // Stored as a copy, so previousBase does not share the object that lastInput holds.
        previousBase = new Quaterniond(base);
        copyActual();
        if (vehicle != null && !vehicle.m_9236_().m_5776_()) {
            var tick = vehicle.m_9236_().m_46467_();
            // Sync every other tick while moving, once a second while idle.
            if (tick % 2 != 0) return;
            // Example: tick 40 is even and a multiple of 20, so it sends even when the motion is
            // idle; tick 42 sends only while the motion is moving; odd ticks never send.
            if (motion.phase() != RVP_OpticalSightMotion.Phase.IDLE || tick % 20 == 0) {
                var packet = new S2COpticalSightState(vehicle.m_9236_().m_46472_().m_135782_(),
                        vehicle.m_19879_(), vehicle.m_20148_(), getIndex(), tick, commandSession, acceptedSequence,
                        accelerationSeconds, motion.snapshot(), lastInput.baseBefore(), lastInput.baseAfter(),
                        lastInput.stabilized(), lastInput.direction(), requestedPoint);
                RVP_Network.CHANNEL.send(PacketDistributor.TRACKING_ENTITY.with(() -> vehicle), packet);
                if (getOwner() instanceof ServerPlayer player) {
                    RVP_Network.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
                }
            }
        }
    }

    protected void tickRemoteRot() {
        // Remote aim angles apply only until the first snapshot arrives, and never when
        // RVP_ClientActionsAccess reports this client as the local optical operator.
        if (vehicle == null || lastSnapshotTick != Long.MIN_VALUE || RVP_ClientActionsAccess.isLocalOpticalOperator(this)) return;
        xAimRot = xRemoteAimRot;
        yAimRot = yRemoteAimRot;
        updateWorldAimVec();
    }

    @Override public void updateWorldAimVec() {
        // Any write of the aim angles cancels point tracking, unless the write happens inside
        // aim().
        if (!writingPoint) requestedPoint = null;
        requestedDirection = worldVec(xAimRot + xBarrelSelfRot, yAimRot + yBarrelSelfRot);
        localRequestedDirection = RVP_OpticalSightMotion.direction(xAimRot + xBarrelSelfRot, yAimRot + yBarrelSelfRot);
        // Records these angles so that turnInView can detect later aim writes that bypassed this
        // method.
        mirroredPitch = xAimRot;
        mirroredYaw = yAimRot;
        mirrored = true;
    }

    @Override public void aim(Vec3 worldPos) {
        // When the target is the focus-lock position, RVP_ClientActionsAccess may supply a
        // direction; it is requested after super.aim, so it replaces the point with a target that
        // has a direction only.
        var directionOnly = vehicle != null && worldPos != null && worldPos.equals(getFocusLockPos())
                ? RVP_ClientActionsAccess.opticalDirectionFocus(this, sightPosition(1)) : null;
        // A position that is not finite, or rotByAim being off, leaves requestedPoint unchanged.
        if (rotByAim && finite(worldPos)) requestedPoint = worldPos;
        writingPoint = true;
        // The finally block clears the flag even if super.aim throws.
        try {
            super.aim(worldPos);
        } finally {
            writingPoint = false;
        }
        if (directionOnly != null) request(directionOnly, null);
    }

    @Override public Vec2 worldVecToLocalRot(Vec3 direction) {
        // The limits are shifted by the self and barrel offsets, so the angles and their bounds
        // share one frame; the current rotation is passed as the reference angles.
        return RVP_OpticalSightMath.localAngles(worldVecToLocalVec(direction), getXRot() + xBarrelSelfRot,
                getYRot() + yBarrelSelfRot, xRotMin - xSelfRot + xBarrelSelfRot, xRotMax - xSelfRot + xBarrelSelfRot,
                yRotMin - ySelfRot + yBarrelSelfRot, yRotMax - ySelfRot + yBarrelSelfRot);
    }

    @Override
    public Vec3 worldVec(float barrelPitch, float barrelYaw) {
        // Uses baseRot directly, so unlike base() it does not go through
        // RVP_TurretTraverseHandler.
        return RVP_OpticalSightMotion.transform(new Quaterniond(baseRot()), RVP_OpticalSightMotion.direction(barrelPitch, barrelYaw));
    }

    public Quaterniond turnInView(Quaterniondc previousBase, double barrelYaw, double barrelPitch) {
        // If the aim angles changed outside this class since the last mirror, the requested
        // direction is rebuilt first, so the turn starts from the current aim.
        if (mirrored && (xAimRot != mirroredPitch || yAimRot != mirroredYaw)) updateWorldAimVec();
        var direction = requestedDirection == null ? worldVec(xAimRot + xBarrelSelfRot, yAimRot + yBarrelSelfRot) : requestedDirection;
        // Applies the yaw and pitch deltas in the previous base's view, then converts the result
        // back into local aim angles clamped to the travel limits. The returned rotation follows
        // the requestedDirection rebuilt from those clamped angles, so a turn past a limit stops
        // at the limit.
        var rotation = RVP_OpticalSightMath.turnInView(previousBase, direction, barrelYaw, barrelPitch);
        var local = RVP_OpticalSightMotion.inverse(new Quaterniond(baseRot()), RVP_OpticalSightMath.direction(rotation));
        Vec2 angles = RVP_OpticalSightMath.localAngles(local, getXAimRot() + xBarrelSelfRot,
                getYAimRot() + yBarrelSelfRot, xRotMin - xSelfRot + xBarrelSelfRot,
                xRotMax - xSelfRot + xBarrelSelfRot, yRotMin - ySelfRot + yBarrelSelfRot,
                yRotMax - ySelfRot + yBarrelSelfRot);
        xAimRot = (float) clamp(angles.f_82470_ - xBarrelSelfRot, xRotMin - xSelfRot, xRotMax - xSelfRot);
        yAimRot = (float) clamp(angles.f_82471_ - yBarrelSelfRot, yRotMin - ySelfRot, yRotMax - ySelfRot);
        updateWorldAimVec();
        return RVP_OpticalSightMath.followDirection(rotation, requestedDirection);
    }

    public void request(Vec3 direction, @Nullable Vec3 point) {
        // Directions that are not finite, or that fail the 1e-12 check, and points that are not
        // finite are ignored, leaving all state unchanged.
        if (!finite(direction) || !Double.isFinite(direction.m_82556_()) || direction.m_82556_() < 1e-12 ||
                point != null && !finite(point)) return;
        requestedDirection = direction.m_82541_();
        requestedPoint = point;
        // The target is also stored relative to the base, for the path in tickRot used when the
        // sight is not stabilized.
        localRequestedDirection = RVP_OpticalSightMotion.inverse(base(1), requestedDirection).m_82541_();
        var angles = worldVecToLocalRot(direction);
        xAimRot = angles.f_82470_ - xBarrelSelfRot;
        yAimRot = angles.f_82471_ - yBarrelSelfRot;
        mirroredPitch = xAimRot;
        mirroredYaw = yAimRot;
        mirrored = true;
    }

    @Override public float getViewXRot(float partialTick) {
        if (motion == null) return super.getViewXRot(partialTick);
        // Motion pitch minus the barrel offset, plus the fading correction, clamped to the limits.
        // Example: with correctionPitch 3, two ticks after the restore the correction adds 3·e^-1
        // ≈ 1.1 degrees.
        return (float) clamp(motion.pitch(partialTick) - xBarrelSelfRot + correctionPitch * correction(partialTick),
                xRotMin - xSelfRot, xRotMax - xSelfRot);
    }

    @Override public float getViewYRot(float partialTick) {
        if (motion == null) return super.getViewYRot(partialTick);
        return (float) clamp(motion.yaw(partialTick) - yBarrelSelfRot + correctionYaw * correction(partialTick),
                yRotMin - ySelfRot, yRotMax - ySelfRot);
    }

    @Override
    protected Quaternionf getViewGroupRotation(VehicleCubeGroup group, float partialTick) {
        // When one group carries both axes, yaw is applied before pitch; a separate xTurnGroup
        // gets pitch only.
        if (group == structureGroup) {
            var rotation = new Quaternionf(group.baseRotation)
                    .rotateY((float) Math.toRadians(-getViewYRot(partialTick)));
            if (xTurnGroup == structureGroup) rotation.rotateX((float) Math.toRadians(getViewXRot(partialTick)));
            return rotation;
        }
        if (group == xTurnGroup) {
            return new Quaternionf(group.baseRotation).rotateX((float) Math.toRadians(getViewXRot(partialTick)));
        }
        return super.getViewGroupRotation(group, partialTick);
    }

    public Quaterniond viewRotation(float partialTick) {
        var motion = motion();
        // Builds the rotation from the clamped view angles on the current base; with
        // stabilization, the result is the motion's own view rotation passed through
        // followDirection toward that direction.
        var direct = base(partialTick)
                .rotateY(Math.toRadians(-getViewYRot(partialTick) - yBarrelSelfRot))
                .rotateX(Math.toRadians(getViewXRot(partialTick) + xBarrelSelfRot));
        return withStabilizer() ? RVP_OpticalSightMath.followDirection(motion.view(partialTick), RVP_OpticalSightMath.direction(direct)) : direct;
    }

    public float worldZRot() {
        var world = worldRot(getXRot() + xBarrelSelfRot, getYRot() + yBarrelSelfRot);
        // Before the first advance, when lastInput is null, the view is built from the raw
        // rotation on baseRot, so the motion is not created just for this call.
        var view = lastInput == null
                ? new Quaterniond(baseRot()).rotateY(Math.toRadians(-yRot - yBarrelSelfRot))
                        .rotateX(Math.toRadians(xRot + xBarrelSelfRot))
                : viewRotation(1);
        return RVP_OpticalSightMath.roll(new Quaternionf(view), world.f_82470_, world.f_82471_);
    }

    @Override
    public void onClientMessageReceived(ClientVehicleAction message, Player player) {
        // Ordinary aim messages are ignored while a command arrived within the last 20 ticks of an
        // open session, so they do not override acceptCommand; shoot messages always pass through.
        if (message.shoot || commandSession == null || vehicle.m_9236_().m_46467_() - lastCommandTick > 20) {
            super.onClientMessageReceived(message, player);
        }
    }

    public boolean acceptCommand(Player player, UUID session, long sequence, Vec3 direction, @Nullable Vec3 sampledPoint) {
        // Rejects a sender who is not both this unit's operator and its owner, a negative
        // sequence, a direction more than 1e-4 away from unit length in the checked value, and a
        // sampled point that is not finite or lies beyond 50000 from the vehicle (compared
        // squared).
        if (vehicle.getOwnOperatorUnit(player) != this || getOwner() != player || sequence < 0 || !finite(direction) ||
                !Double.isFinite(direction.m_82556_()) || Math.abs(direction.m_82556_() - 1) > 1e-4 ||
                sampledPoint != null && (!finite(sampledPoint) || sampledPoint.m_82557_(vehicle.m_20182_()) > 50000.0 * 50000.0)) return false;
        // A new player starts fresh: the previous owner's session and sequence are discarded.
        if (!player.m_20148_().equals(commandOwner)) { commandOwner = player.m_20148_(); commandSession = null; acceptedSequence = -1; }
        // Once a session is set, any other session is refused, and sequences must increase.
        // Example: after sequence 5, a second 5 or a 4 is rejected and a 6 is accepted.
        if (commandSession != null && !commandSession.equals(session) || sequence <= acceptedSequence) return false;
        commandSession = session;
        acceptedSequence = sequence;
        lastCommandTick = vehicle.m_9236_().m_46467_();
        // Commands that are not stabilized and have no point are taken as relative to the base and
        // turned into world space through the current base; stabilized commands and point commands
        // are used as given.
        request(withStabilizer() || sampledPoint != null ? direction
                : RVP_OpticalSightMotion.transform(base(1), direction), sampledPoint);
        return true;
    }

    public void restoreMotion(RVP_OpticalSightMotion.Snapshot snapshot,
                              Iterable<RVP_OpticalSightMotion.Input> replay,
                              long snapshotTick, double acceleration, boolean correct, float partialTick) {
        // A snapshot whose tick is not newer than the last one applied is ignored.
        if (snapshotTick <= lastSnapshotTick) return;
        // The view angles from before the restore are captured for the correction.
        var previousPitch = getViewXRot(partialTick);
        var previousYaw = getViewYRot(partialTick);
        var motion = motion();
        motion.restore(snapshot);
        accelerationSeconds = acceleration;
        // Replays the recorded inputs on top of the snapshot, rebuilding each one with the
        // received acceleration time.
        for (var input : replay) {
            var limits = input.limits();
            motion.advance(new RVP_OpticalSightMotion.Input(input.baseBefore(), input.baseAfter(), input.direction(),
                    new RVP_OpticalSightMotion.Limits(limits.minPitch(), limits.maxPitch(), limits.minYaw(),
                            limits.maxYaw(), limits.pitchSpeed(), limits.yawSpeed(), acceleration),
                    input.stabilized(), input.powered()));
        }
        lastSnapshotTick = snapshotTick;
        copyActual();
        // The previous rotation is taken from the motion at partialTick 0 instead of from the old
        // rotation.
        xRotO = (float) (motion.pitch(0) - xBarrelSelfRot);
        yRotO = (float) (motion.yaw(0) - yBarrelSelfRot);
        // The current base becomes the previous base, so the next tickRot starts from it.
        previousBase = base(1);
        // With correct set, the offset is the old view minus the new one, so the view first stays
        // where it was and then fades to the motion: the weight is e^-1 after 2 ticks and about
        // 0.05 after 6 ticks.
        correctionPitch = correct ? previousPitch - (motion.pitch(partialTick) - xBarrelSelfRot) : 0;
        correctionYaw = correct ? previousYaw - (motion.yaw(partialTick) - yBarrelSelfRot) : 0;
        correctionTime = vehicle.m_9236_().m_46467_() + partialTick;
        updateRot();
    }

    @Override
    public void deserializeNBT(CompoundTag nbt) {
        super.deserializeNBT(nbt);
        // Clears the runtime motion and command state so it is rebuilt from the loaded angles; the
        // sequence and snapshot tick return to their initial values.
        motion = null;
        previousBase = null;
        localRequestedDirection = null;
        requestedPoint = null;
        requestedDirection = null;
        commandSession = null;
        commandOwner = null;
        acceptedSequence = -1;
        lastSnapshotTick = Long.MIN_VALUE;
        correctionPitch = correctionYaw = 0;
    }

    public RVP_OpticalSightMotion.Snapshot motionSnapshot() { return motion().snapshot(); }
    public @Nullable RVP_OpticalSightMotion.Input lastMotionInput() { return lastInput; }
    public @Nullable Vec3 requestedPoint() { return requestedPoint; }
    /**
     * Falls back to the unit's worldVec when no direction has been requested yet.
     */
    public Vec3 requestedDirection() { return requestedDirection == null ? worldVec() : requestedDirection; }
    public long acceptedSequence() { return acceptedSequence; }
    public @Nullable UUID commandSession() { return commandSession; }
    public RVP_OpticalSightMotion.Phase motionPhase() { return motion == null ? RVP_OpticalSightMotion.Phase.IDLE : motion.phase(); }
    public double accelerationSeconds() { return accelerationSeconds; }
    /**
     * Uses the same test that restoreMotion applies before restoring.
     */
    public boolean acceptsSnapshot(long snapshotTick) { return snapshotTick > lastSnapshotTick; }

    private RVP_OpticalSightMotion motion() {
        // Starts the motion at the current rotation, including the barrel offsets, with the
        // matching view rotation on the current base.
        if (motion == null) {
            motion = new RVP_OpticalSightMotion();
            var initial = base(1).rotateY(Math.toRadians(-yRot - yBarrelSelfRot))
                    .rotateX(Math.toRadians(xRot + xBarrelSelfRot));
            motion.reset(xRot + xBarrelSelfRot, yRot + yBarrelSelfRot, initial);
        }
        return motion;
    }
    /**
     * Returns a new copy on every call, so callers such as motion() and viewRotation can rotate it
     * in place.
     */
    private Quaterniond base(float partialTick) { return new Quaterniond(vehicle == null ? baseRot() : RVP_TurretTraverseHandler.sightBaseRotation(this, partialTick)); }
    private Vec3 sightPosition(float partialTick) {
        // OPERATOR sights measure from the owner's view position; other sight types measure from
        // the optical sight position.
        return getOpticalSightType() == WeaponUnitData.OpticalSightType.OPERATOR
                ? worldOwnerViewPosition(partialTick) : worldOpticalSightPosition(partialTick);
    }
    private RVP_OpticalSightMotion.Limits limits() {
        // Negative speeds are raised to 0, and an acceleration time that is not positive falls
        // back to 0.1.
        return new RVP_OpticalSightMotion.Limits(xRotMin - xSelfRot + xBarrelSelfRot, xRotMax - xSelfRot + xBarrelSelfRot,
                yRotMin - ySelfRot + yBarrelSelfRot, yRotMax - ySelfRot + yBarrelSelfRot,
                Math.max(0, xRotSpeed), Math.max(0, yRotSpeed), accelerationSeconds > 0 ? accelerationSeconds : 0.1);
    }
    private void copyActual() {
        // The actual rotation comes from the motion, and the aim angles are re-derived from the
        // requested direction, so they follow a moving base or point.
        xRot = (float) (motion.pitch(1) - xBarrelSelfRot);
        yRot = (float) (motion.yaw(1) - yBarrelSelfRot);
        if (requestedDirection != null) {
            var local = worldVecToLocalRot(requestedDirection);
            xAimRot = local.f_82470_ - xBarrelSelfRot;
            yAimRot = local.f_82471_ - yBarrelSelfRot;
            mirroredPitch = xAimRot;
            mirroredYaw = yAimRot;
            mirrored = true;
        }
    }
    // Weight of the post-snapshot view correction, fading out exponentially over time.
    private double correction(float partialTick) {
        // The decay constant is 2 ticks, and times before correctionTime count as zero elapsed
        // time, which gives a weight of 1.
        return vehicle == null ? 0 : Math.exp(-Math.max(0, vehicle.m_9236_().m_46467_() + partialTick - correctionTime) / 2.0);
    }
    /**
     * A null vector counts as not finite.
     */
    private static boolean finite(Vec3 vector) { return vector != null && Double.isFinite(vector.f_82479_) && Double.isFinite(vector.f_82480_) && Double.isFinite(vector.f_82481_); }
    private static double clamp(double value, double min, double max) { return Math.max(min, Math.min(max, value)); }
}
