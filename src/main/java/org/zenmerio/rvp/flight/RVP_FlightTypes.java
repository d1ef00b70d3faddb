/*
 * Value types passed between flight components: vectors, terrain samples, observations, airframe
 * parameters, controller state, commands, feedback, and the solution that bundles the last three.
 * Constructors either reject bad input or normalise it. For example, non-finite positions and
 * velocities throw, while out-of-range numbers go through RVP_FlightMath.bounded with a fallback.
 */
package org.zenmerio.rvp.flight;

import java.util.Objects;
import java.util.UUID;

public final class RVP_FlightTypes {
    private RVP_FlightTypes() {
    }

    /**
     * Immutable 3D vector. Every operation returns a new instance.
     */
    public record Vector(double x, double y, double z) {
        public boolean finite() {
            return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z);
        }

        public Vector add(Vector other) {
            return new Vector(x + other.x, y + other.y, z + other.z);
        }

        public Vector subtract(Vector other) {
            return new Vector(x - other.x, y - other.y, z - other.z);
        }

        public Vector scale(double factor) {
            return new Vector(x * factor, y * factor, z * factor);
        }

        /**
         * Ignores y. For example, (3, 5, 4) gives 5.
         */
        public double horizontalLength() {
            return Math.hypot(x, z);
        }

        public double length() {
            // Nested hypot combines all three axes. For example, (1, 2, 2) gives 3.
            return Math.hypot(Math.hypot(x, y), z);
        }
    }

    public record Terrain(double groundY, double aheadY, boolean currentKnown, boolean aheadKnown) {
        public Terrain {
            // A known flag is forced to false when its height is not finite, and the height is
            // then replaced by 0. A height of 0 is therefore meaningful only while its flag is
            // true.
            currentKnown &= Double.isFinite(groundY);
            aheadKnown &= Double.isFinite(aheadY);
            groundY = Double.isFinite(groundY) ? groundY : 0.0D;
            aheadY = Double.isFinite(aheadY) ? aheadY : 0.0D;
        }
    }

    public record Observation(
            UUID vehicleId,
            String dimension,
            long tick,
            long generation,
            Vector position,
            Vector velocity,
            double yawDeg,
            double pitchUpDeg,
            double bankRightDeg,
            double bankRateDegPerSecond,
            double throttlePercent,
            boolean onGround,
            Terrain terrain
    ) {
        /**
         * An explicit canonical constructor, so every field must be assigned at the end.
         */
        public Observation(
                UUID vehicleId,
                String dimension,
                long tick,
                long generation,
                Vector position,
                Vector velocity,
                double yawDeg,
                double pitchUpDeg,
                double bankRightDeg,
                double bankRateDegPerSecond,
                double throttlePercent,
                boolean onGround,
                Terrain terrain
        ) {
            Objects.requireNonNull(vehicleId);
            Objects.requireNonNull(dimension);
            Objects.requireNonNull(position);
            Objects.requireNonNull(velocity);
            // Non-finite positions or velocities throw IllegalArgumentException instead of being
            // normalised.
            if (!position.finite() || !velocity.finite()) {
                throw new IllegalArgumentException("真实飞机位置/速度必须为有限数值");
            }
            // A missing terrain becomes a sample in which both heights are unknown.
            terrain = terrain == null ? new Terrain(0.0D, 0.0D, false, false) : terrain;
            RVP_FlightMath.finite(yawDeg, "yawDeg");
            RVP_FlightMath.finite(pitchUpDeg, "pitchUpDeg");
            RVP_FlightMath.finite(bankRightDeg, "bankRightDeg");
            // Bank rate is bounded to ±100,000 with a default of 0. Throttle is bounded to 0..1000
            // with a default of 50, the same range Command uses.
            bankRateDegPerSecond = RVP_FlightMath.bounded(
                    bankRateDegPerSecond,
                    0.0D,
                    -100_000.0D,
                    100_000.0D
            );
            throttlePercent = RVP_FlightMath.bounded(throttlePercent, 50.0D, 0.0D, 1000.0D);

            this.vehicleId = vehicleId;
            this.dimension = dimension;
            this.tick = tick;
            this.generation = generation;
            this.position = position;
            this.velocity = velocity;
            this.yawDeg = yawDeg;
            this.pitchUpDeg = pitchUpDeg;
            this.bankRightDeg = bankRightDeg;
            this.bankRateDegPerSecond = bankRateDegPerSecond;
            this.throttlePercent = throttlePercent;
            this.onGround = onGround;
            this.terrain = terrain;
        }
    }

    /** 气动参数；非法或越界的值被钳制或回落到默认值。 */
    public record Airframe(
            double massKg,
            double thrustN,
            double dragMin,
            double dragMax,
            double liftToDrag,
            double airScale,
            double aoaMinDeg,
            double aoaMaxDeg,
            double pitchRate,
            double yawRate,
            double rollRate,
            double maximumThrottle
    ) {
        public Airframe {
            // Zero or negative mass is turned into NaN before bounding, so it takes the same path
            // as an invalid value rather than being raised to the 0.001 minimum. dragMin and
            // liftToDrag are handled the same way.
            massKg = RVP_FlightMath.bounded(massKg > 0.0D ? massKg : Double.NaN, 4_074.0D, 0.001D, 10_000_000_000D);
            thrustN = RVP_FlightMath.bounded(thrustN, 24_444.0D, 0.0D, 1_000_000_000_000D);
            dragMin = RVP_FlightMath.bounded(dragMin > 0.0D ? dragMin : Double.NaN, 16.296D, 1.0e-6D, 1_000_000_000D);
            // dragMin is normalised first and then serves as dragMax's lower bound, with a default
            // of at least dragMin. This keeps dragMax >= dragMin.
            dragMax = RVP_FlightMath.bounded(dragMax, Math.max(dragMin, 24.444D), dragMin, 1_000_000_000D);
            liftToDrag = RVP_FlightMath.bounded(liftToDrag > 0.0D ? liftToDrag : Double.NaN, 3.0D, 0.001D, 1_000_000D);
            airScale = RVP_FlightMath.bounded(airScale, 1.0D, 0.001D, 10.0D);
            // aoaMinDeg is limited to -89..0 and aoaMaxDeg to 0.1..89, so the minimum always stays
            // below the maximum.
            aoaMinDeg = RVP_FlightMath.bounded(aoaMinDeg, -10.0D, -89.0D, 0.0D);
            aoaMaxDeg = RVP_FlightMath.bounded(aoaMaxDeg, 25.0D, 0.1D, 89.0D);
            pitchRate = RVP_FlightMath.bounded(pitchRate, 1.2D, 0.0D, 90.0D);
            yawRate = RVP_FlightMath.bounded(yawRate, 1.8D, 0.0D, 90.0D);
            rollRate = RVP_FlightMath.bounded(rollRate, 2.4D, 0.0D, 90.0D);
            maximumThrottle = RVP_FlightMath.bounded(maximumThrottle, 100.0D, 0.0D, 1000.0D);
        }

        /** 保守的默认气动参数。 */
        public static Airframe conservative() {
            // These values are the same fallbacks used in the compact constructor.
            return new Airframe(
                    4_074.0D,
                    24_444.0D,
                    16.296D,
                    24.444D,
                    3.0D,
                    1.0D,
                    -10.0D,
                    25.0D,
                    1.2D,
                    1.8D,
                    2.4D,
                    100.0D
            );
        }
    }

    public enum Status {
        TRACKING,
        CAPTURED,
        REACHED,
        RECOVERING,
        LIMITED,
        WAITING
    }

    /**
     * KEEP is the value substituted for a null landing-gear or airbrake switch in Command.
     */
    public enum Switch {
        KEEP,
        ON,
        OFF
    }

    /** 控制器在相邻 tick 之间保存的状态。 */
    public record State(
            String goalId,
            long revision,
            long tick,
            boolean reached,
            int stableTicks,
            int recoveryTicks,
            int turnSign,
            double pitch,
            double yaw,
            double roll,
            Vector lastPosition,
            double referenceHeadingDeg,
            double referenceAltitudeY
    ) {
        public State {
            Objects.requireNonNull(goalId);
            Objects.requireNonNull(lastPosition);
            if (!lastPosition.finite()) {
                throw new IllegalArgumentException("历史飞机位置必须为有限数值");
            }
            // Both counters must be non-negative and turnSign must be exactly 1 or -1. The
            // previous control inputs are range-checked against [-1, 1].
            if (stableTicks < 0 || recoveryTicks < 0 || turnSign != 1 && turnSign != -1) {
                throw new IllegalArgumentException("控制状态计数或转弯方向无效");
            }
            RVP_FlightMath.range(pitch, -1.0D, 1.0D, "previousPitch");
            RVP_FlightMath.range(yaw, -1.0D, 1.0D, "previousYaw");
            RVP_FlightMath.range(roll, -1.0D, 1.0D, "previousRoll");
            RVP_FlightMath.finite(referenceHeadingDeg, "referenceHeading");
            RVP_FlightMath.finite(referenceAltitudeY, "referenceAltitude");
        }

        public static State empty() {
            // A blank goal, revision -1 and tick Long.MIN_VALUE, with turnSign 1 so that it passes
            // the validation above.
            return new State(
                    "",
                    -1L,
                    Long.MIN_VALUE,
                    false,
                    0,
                    0,
                    1,
                    0.0D,
                    0.0D,
                    0.0D,
                    new Vector(0.0D, 0.0D, 0.0D),
                    0.0D,
                    0.0D
            );
        }
    }

    public record Command(
            UUID vehicleId,
            String dimension,
            long tick,
            long generation,
            String goalId,
            long revision,
            double pitch,
            double yaw,
            double roll,
            double throttlePercent,
            Switch landingGear,
            Switch airbrake
    ) {
        public Command {
            Objects.requireNonNull(vehicleId);
            Objects.requireNonNull(dimension);
            // A null or blank goal id becomes "anonymous", and null switches become KEEP.
            goalId = goalId == null || goalId.isBlank() ? "anonymous" : goalId;
            landingGear = landingGear == null ? Switch.KEEP : landingGear;
            airbrake = airbrake == null ? Switch.KEEP : airbrake;
            // Control axes are bounded to [-1, 1] with a default of 0. Throttle uses 0..1000 with
            // a default of 50.
            pitch = RVP_FlightMath.bounded(pitch, 0.0D, -1.0D, 1.0D);
            yaw = RVP_FlightMath.bounded(yaw, 0.0D, -1.0D, 1.0D);
            roll = RVP_FlightMath.bounded(roll, 0.0D, -1.0D, 1.0D);
            throttlePercent = RVP_FlightMath.bounded(throttlePercent, 50.0D, 0.0D, 1000.0D);
        }
    }

    public record Feedback(
            Status status,
            String reason,
            String goalId,
            long revision,
            long tick,
            double altitudeError,
            double speedError,
            double headingError,
            double requestedRadius,
            double effectiveRadius
    ) {
    }

    /**
     * Bundles one controller step: the command to apply, the feedback to report, and the state to
     * carry into the next tick.
     */
    public record Solution(Command command, Feedback feedback, State nextState) {
    }
}
