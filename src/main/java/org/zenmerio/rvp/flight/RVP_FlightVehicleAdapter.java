/*
 * Adapts one FixedWingVehicle to RVP_FlightExecutor.Port. The tick and the ownership predicate are
 * fixed when the adapter is built, so tick() reports that stored value rather than a live clock.
 * observe() gathers position, velocity, attitude, bank rate and probed terrain heights into an
 * Observation. airframe() derives performance limits that shrink with altitude. write() pushes a
 * Frame into the vehicle's ControlUnit and input setters, and clear() releases every key and
 * zeroes the inputs; both use controlUnit without a null check, which only available() tests.
 */
package org.zenmerio.rvp.flight;

import java.util.UUID;
import java.util.function.LongPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.zenmerio.vehicle.entity.vehicle.FixedWingVehicle;
import org.zenmerio.vehicle.vehicle.control.ControlUnit;

final class RVP_FlightVehicleAdapter implements RVP_FlightExecutor.Port {
    private final FixedWingVehicle vehicle;
    private final long tick;
    /**
     * owns() just delegates to this predicate; the adapter keeps no generation of its own.
     */
    private final LongPredicate ownership;

    RVP_FlightVehicleAdapter(FixedWingVehicle vehicle, long tick, LongPredicate ownership) {
        this.vehicle = vehicle;
        this.tick = tick;
        this.ownership = ownership;
    }

    @Override
    public UUID vehicleId() {
        return this.vehicle.m_20148_();
    }

    @Override
    public String dimension() {
        return this.vehicle.m_9236_().m_46472_().m_135782_().toString();
    }

    @Override
    public long tick() {
        return this.tick;
    }

    /**
     * All four conditions must hold; a null controlUnit alone makes the vehicle unavailable, and
     * write() and clear() would throw on it.
     */
    @Override
    public boolean available() {
        return this.vehicle.m_6084_()
            && !this.vehicle.m_213877_()
            && !this.vehicle.isDestroyed()
            && this.vehicle.controlUnit != null;
    }

    @Override
    public boolean owns(long generation) {
        return this.ownership.test(generation);
    }

    @Override
    public boolean onGround() {
        // Checks the block state under the vehicle's m_20183_() position; if that level lookup
        // throws any RuntimeException, the vehicle's own m_20096_() flag answers instead.
        try {
            return this.vehicle.m_9236_()
                .m_8055_(this.vehicle.m_20183_().m_7495_())
                .m_280296_();
        } catch (RuntimeException ignored) {
            return this.vehicle.m_20096_();
        }
    }

    @Override
    public double pitchStep() {
        return this.vehicle.xRotInputStep;
    }

    @Override
    public double yawStep() {
        return this.vehicle.yRotInputStep;
    }

    @Override
    public double rollStep() {
        return this.vehicle.zRotInputStep;
    }

    /**
     * Scales 100 by thrustK but never goes below 100 before bounding, e.g. thrustK 2.5 gives 250
     * and thrustK 0.5 gives 100; that value then passes through RVP_FlightMath.bounded with 100.0
     * and the 0 to 1000 limits.
     */
    @Override
    public double maximumThrottle() {
        return RVP_FlightMath.bounded(
            Math.max(100.0F, 100.0F * this.vehicle.thrustK),
            100.0,
            0.0,
            1000.0
        );
    }

    @Override
    public boolean hasLandingGear() {
        return this.vehicle.landingGear != null;
    }

    @Override
    public boolean hasAirbrake() {
        return this.vehicle.airbrakeUnit != null;
    }

    /**
     * Builds the per-tick performance envelope; thrust is taken as a percentage of getPower(), so
     * power 50 halves the vehicle's thrust.
     */
    RVP_FlightTypes.Airframe airframe() {
        // Below 64 density is 1; above it is the square root of the remaining headroom over
        // (ceiling - 64), e.g. ceiling 320 at 192 gives sqrt(128 / 256) ≈ 0.71. The Math.max(1,
        // ...) keeps the divisor positive when the ceiling is at or below 65.
        double density = this.vehicle.m_20186_() < 64.0
            ? 1.0
            : Math.sqrt(Math.max(
                0.0,
                this.vehicle.ceiling - this.vehicle.m_20186_()
            ) / Math.max(1.0F, this.vehicle.ceiling - 64.0F));
        // At or above the ceiling the headroom is 0, so this floor keeps density at 0.001 instead
        // of zero.
        density = Math.max(0.001, density);
        // Turn capability grows with density and with the length taken from m_20184_(), scaled by
        // turnRateBySpeed.
        double maximumTurnRate = density * this.vehicle.m_20184_().m_82553_()
            * this.vehicle.turnRateBySpeed;
        return new RVP_FlightTypes.Airframe(
            this.vehicle.physicsEngine.physicsInfo.mass,
            this.vehicle.thrust * this.vehicle.getPower() / 100.0,
            this.vehicle.airDragKMin,
            this.vehicle.airDragKMax,
            this.vehicle.liftToDragK,
            density,
            this.vehicle.angleOfAttackMin,
            this.vehicle.angleOfAttackMax,
            Math.min(this.vehicle.xTurnRate, maximumTurnRate * this.vehicle.xTurnRate),
            Math.min(this.vehicle.yTurnRate, maximumTurnRate * this.vehicle.yTurnRate),
            Math.min(this.vehicle.zTurnRate, maximumTurnRate * this.vehicle.zTurnRate),
            this.maximumThrottle()
        );
    }

    /**
     * With assessTerrain false no level lookups are made: both ground heights are 0 and both
     * loaded flags are false.
     */
    RVP_FlightTypes.Observation observe(
        long generation,
        RVP_FlightRequest request,
        RVP_FlightTuning tuning,
        RVP_FlightTypes.Observation previous,
        boolean assessTerrain
    ) {
        // The cast throws ClassCastException if the vehicle's level is not a ServerLevel.
        ServerLevel level = (ServerLevel) this.vehicle.m_9236_();
        Vec3 velocity = this.vehicle.m_20184_();
        RVP_FlightTypes.Vector position = vector(this.vehicle.m_20182_());
        // The velocity goes through m_82490_(20.0) before use; lookAhead and the Observation both
        // use this value, not the raw one.
        RVP_FlightTypes.Vector predictedVelocity = vector(velocity.m_82490_(20.0));
        BlockPos currentPosition = this.vehicle.m_20183_();
        // The current ground height is read only when the vehicle's own chunk reports loaded;
        // otherwise it stays 0.
        boolean currentChunkLoaded = assessTerrain && level.m_46805_(currentPosition);
        double currentGround = currentChunkLoaded
            ? level.m_6924_(
                Heightmap.Types.WORLD_SURFACE,
                currentPosition.m_123341_(),
                currentPosition.m_123343_()
            )
            : 0.0;
        double aheadGround = currentGround;
        boolean aheadChunkLoaded = currentChunkLoaded;
        // Clamped between 24 and 256, e.g. horizontal speed 40 with 3 lookahead seconds gives 120,
        // while speed 5 with 2 seconds gives only 10 and is raised to 24.
        double lookAhead = Math.min(
            256.0,
            Math.max(
                24.0,
                predictedVelocity.horizontalLength() * tuning.terrainLookAheadSeconds()
            )
        );
        // With almost no horizontal velocity the normalized direction would be unstable, so the
        // heading is rebuilt from the vehicle's m_146908_() angle instead.
        Vec3 velocityDirection = velocity.m_165925_() > 0.01
            ? new Vec3(velocity.f_82479_, 0.0, velocity.f_82481_).m_82541_()
            : new Vec3(
                -Math.sin(Math.toRadians(this.vehicle.m_146908_())),
                0.0,
                Math.cos(Math.toRadians(this.vehicle.m_146908_()))
            );
        // Only FlyTo and TrackPoint goals carry a point; any other goal targets the current
        // position, which makes targetDelta zero and reuses velocityDirection.
        RVP_FlightTypes.Vector target =
            request.goal() instanceof RVP_FlightRequest.FlyTo flyTo
                ? flyTo.point()
                : request.goal() instanceof RVP_FlightRequest.TrackPoint trackPoint
                    ? trackPoint.point()
                    : position;
        RVP_FlightTypes.Vector targetDelta = target.subtract(position);
        // A target within one block horizontally has no usable bearing, so the velocity direction
        // is probed twice instead.
        Vec3 targetDirection = targetDelta.horizontalLength() > 1.0
            ? new Vec3(targetDelta.x(), 0.0, targetDelta.z()).m_82541_()
            : velocityDirection;
        if (assessTerrain) {
            // Eight probes in all: four evenly spaced along each direction at a quarter, half,
            // three quarters and the full lookAhead, e.g. 30, 60, 90 and 120 for lookAhead 120.
            for (Vec3 direction : new Vec3[] {velocityDirection, targetDirection}) {
                for (int step = 1; step <= 4; ++step) {
                    BlockPos probe = BlockPos.m_274446_(
                        this.vehicle.m_20182_().m_82549_(direction.m_82490_(
                            lookAhead * step / 4.0
                        ))
                    );
                    // One unloaded probe marks the whole ahead terrain as unloaded, but the other
                    // probes still feed aheadGround.
                    if (!level.m_46805_(probe)) {
                        aheadChunkLoaded = false;
                        continue;
                    }
                    // aheadGround keeps the highest surface seen and starts from currentGround, so
                    // it is never below the current ground.
                    aheadGround = Math.max(
                        aheadGround,
                        level.m_6924_(
                            Heightmap.Types.WORLD_SURFACE,
                            probe.m_123341_(),
                            probe.m_123343_()
                        )
                    );
                }
            }
        }
        // Bank rate is computed only when a previous observation is 1 to 3 ticks old, and is
        // scaled to degrees per second: roll 10 now, 4 before, 2 ticks apart gives 6 × 20 / 2 =
        // 60. Otherwise it is 0.
        double bankRate = 0.0;
        if (previous != null
            && this.tick > previous.tick()
            && this.tick - previous.tick() <= 3L) {
            bankRate = RVP_FlightMath.wrap(
                this.vehicle.getZRot() - previous.bankRightDeg()
            ) * 20.0 / (this.tick - previous.tick());
        }
        return new RVP_FlightTypes.Observation(
            this.vehicleId(),
            this.dimension(),
            this.tick,
            generation,
            position,
            predictedVelocity,
            this.vehicle.m_146908_(),
            -this.vehicle.m_146909_(),
            this.vehicle.getZRot(),
            bankRate,
            this.vehicle.getThrottleLevel(),
            this.onGround(),
            new RVP_FlightTypes.Terrain(
                currentGround,
                aheadGround,
                currentChunkLoaded,
                aheadChunkLoaded
            )
        );
    }

    @Override
    public void write(RVP_FlightExecutor.Frame frame) {
        // Every key flag is rewritten on each call: up and left are always set, forward, backward,
        // down and right are always cleared, and only the yaw keys come from the frame.
        ControlUnit control = this.vehicle.controlUnit;
        control.forward = false;
        control.backward = false;
        control.up = true;
        control.down = false;
        control.left = true;
        control.right = false;
        control.leftYaw = frame.leftYaw();
        control.rightYaw = frame.rightYaw();
        // The rotation targets are pinned to the vehicle's current angles with the keep flags set;
        // steering goes through the input setters below.
        control.xRot = this.vehicle.m_146909_();
        control.xRotKeep = true;
        control.yRot = this.vehicle.m_146908_();
        control.yRotKeep = true;
        // Frame values are doubles and are narrowed to float here.
        this.vehicle.setPitchInput((float) frame.pitchSetter());
        this.vehicle.setYawInput((float) frame.yawSetter());
        this.vehicle.setRollInput((float) frame.rollSetter());
        this.vehicle.setThrottleLevel((float) frame.throttle());
        // KEEP leaves the landing gear as it is; a vehicle without gear ignores the request.
        if (frame.landingGear() != RVP_FlightTypes.Switch.KEEP
            && this.vehicle.landingGear != null) {
            this.vehicle.landingGear.setOn(frame.landingGear() == RVP_FlightTypes.Switch.ON);
        }
        if (frame.airbrake() != RVP_FlightTypes.Switch.KEEP
            && this.vehicle.airbrakeUnit != null) {
            this.vehicle.airbrakeUnit.setOn(frame.airbrake() == RVP_FlightTypes.Switch.ON);
        }
    }

    @Override
    public void clear() {
        // Releases every key, including the up and left keys that write() holds down.
        ControlUnit control = this.vehicle.controlUnit;
        control.forward = false;
        control.backward = false;
        control.up = false;
        control.down = false;
        control.left = false;
        control.right = false;
        control.leftYaw = false;
        control.rightYaw = false;
        // The rotation targets are bounded before narrowing to float: pitch to -180..180, yaw to
        // the float range.
        control.xRot = (float) RVP_FlightMath.bounded(
            this.vehicle.m_146909_(),
            0.0,
            -180.0,
            180.0
        );
        control.xRotKeep = true;
        control.yRot = (float) RVP_FlightMath.bounded(
            this.vehicle.m_146908_(),
            0.0,
            (double) -Float.MAX_VALUE,
            Float.MAX_VALUE
        );
        control.yRotKeep = true;
        // Throttle, landing gear and airbrake are left as write() last set them; only the three
        // axis inputs are zeroed.
        this.vehicle.setPitchInput(0.0F);
        this.vehicle.setYawInput(0.0F);
        this.vehicle.setRollInput(0.0F);
    }

    /**
     * Copies the three components of a Vec3 into the executor's own Vector type.
     */
    static RVP_FlightTypes.Vector vector(Vec3 value) {
        return new RVP_FlightTypes.Vector(value.f_82479_, value.f_82480_, value.f_82481_);
    }
}
