/*
 * Computes one tick of fixed-wing flight control, turning an observation, airframe data, a flight
 * request, tuning and the previous tick's state into control inputs, feedback and the state for
 * the next call. solve first settles the speed and altitude targets. It then derives a heading,
 * and for orbits a bank and radius, from the goal. After that it detects danger conditions and
 * shapes pitch, yaw, roll and throttle. The returned State must be passed back as oldState on the
 * next tick, since continuity, rate limiting, turn direction, stability counting and recovery hold
 * all depend on it.
 */
package org.zenmerio.rvp.flight;

import java.util.Objects;

public final class RVP_FixedWingFlightController {
    /**
     * Speed multiplier applied to the aerodynamic minimum speed, for example a minimum of 40 m/s
     * gives a safe floor of 44.8 m/s.
     */
    private static final double LIFT_MARGIN = 1.12;

    /** 求解一步控制；缺失的机体、请求、调参与状态使用保守默认值，能力受限时在反馈中标注 */
    public RVP_FlightTypes.Solution solve(
            RVP_FlightTypes.Observation rawObservation,
            RVP_FlightTypes.Airframe rawAirframe,
            RVP_FlightRequest rawRequest,
            RVP_FlightTuning rawTuning,
            RVP_FlightTypes.State oldState
    ) {
        RVP_FlightTypes.Observation observation = Objects.requireNonNull(rawObservation, "缺少载具身份与真实位置，不能安全写入");
        boolean estimatedAirframe = rawAirframe == null;
        RVP_FlightTypes.Airframe airframe = rawAirframe != null ? rawAirframe : RVP_FlightTypes.Airframe.conservative();
        RVP_FlightRequest request = rawRequest != null ? rawRequest : new RVP_FlightRequest("stabilize", 0L, null, null, null, null);
        RVP_FlightTuning tuning = rawTuning != null ? rawTuning : RVP_FlightTuning.smoothCruise();
        RVP_FlightTypes.State old = oldState != null ? oldState : RVP_FlightTypes.State.empty();

        // Ticks count as continuous only when the observation is 1 to 3 ticks newer than the
        // stored state, for example old 100 and new 103; at 104 the rate limiting and counters
        // restart.
        boolean continuous = old.tick() != Long.MIN_VALUE && observation.tick() > old.tick() && observation.tick() - old.tick() <= 3L;
        // A stored state with the same goal id and revision keeps its reference heading and
        // altitude even across a tick gap.
        boolean matchingGoal = old.tick() != Long.MIN_VALUE && old.goalId().equals(request.goalId())
                && old.revision() == request.revision();
        boolean sameGoal = continuous && matchingGoal;
        double referenceYaw = matchingGoal ? old.referenceHeadingDeg() : observation.yawDeg();
        double referenceAltitude = matchingGoal ? old.referenceAltitudeY() : observation.position().y();
        // Counters, turn sign and the reached flag are reused only when the ticks are continuous
        // and the goal matches; otherwise an empty state is used.
        RVP_FlightTypes.State activeOld = sameGoal ? old : RVP_FlightTypes.State.empty();
        RVP_FlightRequest.Limits limits = request.limits();

        double aerodynamicMinimum = RVP_FlightMath.minimumSpeed(airframe.massKg(), airframe.dragMin(),
                airframe.dragMax(), airframe.liftToDrag(), airframe.airScale(), airframe.aoaMaxDeg(), 1.0D);
        double speed = observation.velocity().length();
        double horizontalSpeed = observation.velocity().horizontalLength();
        // A speed request is either absolute or a factor of the aerodynamic minimum.
        double requestedSpeed = request.speed().minimumSpeedFactor()
                ? aerodynamicMinimum * request.speed().value() : request.speed().value();
        requestedSpeed = RVP_FlightMath.clamp(requestedSpeed, limits.minimumSpeedMps(), limits.maximumSpeedMps());
        double minimumSafeSpeed = aerodynamicMinimum * LIFT_MARGIN;
        double targetSpeed = Math.max(minimumSafeSpeed, requestedSpeed);
        // The lift floor wins over the requested speed; if it exceeds the maximum limit the
        // conflict is reported. For example, a request of 40 against a 44.8 floor gives a target
        // of 44.8 and SPEED_BELOW_LIFT_MARGIN.
        String reason = targetSpeed > limits.maximumSpeedMps() ? "SPEED_LIFT_CONFLICT"
                : requestedSpeed + 0.01D < minimumSafeSpeed ? "SPEED_BELOW_LIFT_MARGIN" : "";

        RVP_FlightTypes.Terrain terrain = observation.terrain();
        // Above-ground altitude with unknown current terrain falls back to holding the present
        // height.
        double targetAltitude = request.altitude().keepCurrent() ? referenceAltitude
                : request.altitude().aboveGround()
                        ? terrain.currentKnown() ? terrain.groundY() + request.altitude().value() : observation.position().y()
                        : request.altitude().value();
        targetAltitude = RVP_FlightMath.clamp(targetAltitude, limits.minimumWorldY(), limits.maximumWorldY());
        // The required clearance is measured from the higher of the terrain below and ahead; where
        // terrain is unknown, the present height is used as the floor.
        double demandedAltitude = terrain.currentKnown() ? terrain.groundY() + limits.minimumClearance() : observation.position().y();
        if (terrain.aheadKnown()) {
            demandedAltitude = Math.max(demandedAltitude, terrain.aheadY() + limits.minimumClearance());
        }
        boolean terrainUnknown = !terrain.currentKnown() || !terrain.aheadKnown();
        if (terrainUnknown) {
            demandedAltitude = Math.max(demandedAltitude, observation.position().y());
            // TERRAIN_UNKNOWN replaces any earlier speed reason, and the later checks below can
            // replace it in turn.
            reason = "TERRAIN_UNKNOWN";
        }
        if (targetAltitude < demandedAltitude) {
            targetAltitude = demandedAltitude;
            if (demandedAltitude > limits.maximumWorldY()) {
                reason = "ALTITUDE_CLEARANCE_CONFLICT";
            }
        }

        double headingTarget = referenceYaw;
        double requestedRadius = 0.0D;
        double effectiveRadius = 0.0D;
        double orbitBank = 0.0D;
        double turnError = 0.0D;
        boolean reached = activeOld.reached();
        RVP_FlightRequest.Goal goal = request.goal();
        // A tracked target that is almost stationary, with a positive spacing, is flown as an
        // orbit of radius spacing around it, using the previous turn sign as the direction.
        if (goal instanceof RVP_FlightRequest.TrackPoint moving
                && moving.velocity().horizontalLength() < 0.1D && moving.spacing() > 0.0D) {
            goal = new RVP_FlightRequest.Orbit(moving.point(), moving.spacing(), activeOld.turnSign());
            if (observation.tick() - moving.sampleTick() < 0L || observation.tick() - moving.sampleTick() > 60L) {
                reason = "TARGET_SAMPLE_STALE";
            }
        }
        if (goal instanceof RVP_FlightRequest.HoldCourse course) {
            headingTarget = Double.isFinite(course.headingDeg()) ? course.headingDeg() : referenceYaw;
        } else if (goal instanceof RVP_FlightRequest.Takeoff takeoff) {
            headingTarget = Double.isFinite(takeoff.headingDeg()) ? takeoff.headingDeg() : referenceYaw;
        } else if (goal instanceof RVP_FlightRequest.FlyTo fly) {
            RVP_FlightTypes.Vector delta = fly.point().subtract(observation.position());
            reached |= delta.horizontalLength() <= fly.arrivalRadius();
            if (sameGoal && !reached) {
                // When the arrival radius was not hit exactly, passing through it between the last
                // and current samples also counts as reached, so a fast aircraft does not circle
                // back.
                reached = passedWaypoint(old.lastPosition(), observation.position(), fly.point(), fly.arrivalRadius());
            }
            headingTarget = reached && Double.isFinite(fly.exitHeadingDeg()) ? fly.exitHeadingDeg()
                    : reached ? referenceYaw : RVP_FlightMath.yawTo(delta.x(), delta.z());
        } else if (goal instanceof RVP_FlightRequest.TrackPoint tracking) {
            long sampleAge = observation.tick() - tracking.sampleTick();
            if (sampleAge < 0L || sampleAge > 60L) reason = "TARGET_SAMPLE_STALE";
            // Sample age in ticks is divided by 20 and added to the prediction time, then capped
            // at 3 s; for example, age 10 with 0.5 s gives 1.0 s.
            double delay = RVP_FlightMath.clamp(Math.max(0L, sampleAge) / 20.0D + tracking.predictionSeconds(), 0.0D, 3.0D);
            RVP_FlightTypes.Vector predicted = tracking.point().add(tracking.velocity().scale(delay));
            double targetSpeed2D = tracking.velocity().horizontalLength();
            if (targetSpeed2D > 0.1D) {
                // The aim point is moved back by spacing along the target's horizontal velocity,
                // so the aircraft trails behind it.
                predicted = predicted.add(new RVP_FlightTypes.Vector(
                        -tracking.velocity().x() / targetSpeed2D * tracking.spacing(), 0.0D,
                        -tracking.velocity().z() / targetSpeed2D * tracking.spacing()));
            }
            RVP_FlightTypes.Vector delta = predicted.subtract(observation.position());
            // Within 1 m horizontally the heading is left at the reference, to avoid an unstable
            // yawTo near zero.
            if (delta.horizontalLength() > 1.0D) headingTarget = RVP_FlightMath.yawTo(delta.x(), delta.z());
        } else if (goal instanceof RVP_FlightRequest.Orbit orbit) {
            requestedRadius = orbit.radius();
            effectiveRadius = requestedRadius;
            // The loop alternates bank, speed and radius four times, because a steeper bank raises
            // stall speed and a higher speed widens the turn. For example, at 50 m/s, radius 200
            // and a 30° bank limit, the required bank caps at 30, the speed stays at 50 because
            // 44.8/sqrt(cos 30°) is about 48.1, and the radius grows to about 442, giving
            // RADIUS_EXPANDED.
            for (int i = 0; i < 4; i++) {
                double requiredRoll = Math.min(limits.maxBankDeg(),
                        Math.toDegrees(Math.atan(targetSpeed * targetSpeed / (9.8D * effectiveRadius))));
                targetSpeed = Math.max(targetSpeed, aerodynamicMinimum * LIFT_MARGIN
                        / Math.sqrt(Math.max(0.1D, Math.cos(Math.toRadians(requiredRoll)))));
                effectiveRadius = Math.max(requestedRadius,
                        targetSpeed * targetSpeed / (9.8D * Math.tan(Math.toRadians(limits.maxBankDeg()))));
            }
            if (effectiveRadius > requestedRadius + 0.01D && reason.isEmpty()) reason = "RADIUS_EXPANDED";
            if (targetSpeed > limits.maximumSpeedMps()) reason = "SPEED_LIFT_CONFLICT";
            RVP_FlightTypes.Vector radius = observation.position().subtract(orbit.center());
            double distance = radius.horizontalLength();
            turnError = distance - effectiveRadius;
            orbitBank = orbit.direction() * Math.toDegrees(Math.atan(targetSpeed * targetSpeed / (9.8D * effectiveRadius)));
            // Inside half the radius, the aircraft flies straight outward with no bank until it
            // reaches the ring.
            if (distance < effectiveRadius * 0.5D) {
                headingTarget = distance > 1.0D ? RVP_FlightMath.yawTo(radius.x(), radius.z()) : observation.yawDeg();
                orbitBank = 0.0D;
            } else {
                double tangent = RVP_FlightMath.yawTo(-orbit.direction() * radius.z(), orbit.direction() * radius.x());
                // The inward correction grows with the radial error, is scaled by at least 10 m or
                // 0.6 of the radius, and is capped at ±60° from the tangent.
                double inward = Math.toDegrees(Math.atan2(turnError, Math.max(10.0D, effectiveRadius * 0.6D)));
                headingTarget = tangent + orbit.direction() * RVP_FlightMath.clamp(inward, -60.0D, 60.0D);
            }
        }

        double nextHeadingError = RVP_FlightMath.wrap(headingTarget - observation.yawDeg());
        // Near 180° the sign of the wrapped error can flip from tick to tick, so from 175° the
        // previous turn sign is kept and applied to the error magnitude.
        int turnSign = Math.abs(nextHeadingError) > 3.0D && Math.abs(nextHeadingError) < 175.0D
                ? nextHeadingError > 0.0D ? 1 : -1 : activeOld.turnSign();
        if (Math.abs(nextHeadingError) >= 175.0D) nextHeadingError = turnSign * Math.abs(nextHeadingError);
        double altitudeError = targetAltitude - observation.position().y();

        // The danger checks apply only in the air; any one of them restarts the recovery hold,
        // which then counts down by one each tick.
        boolean lowSpeed = !observation.onGround() && speed < aerodynamicMinimum * 1.02D;
        boolean terrainRisk = !observation.onGround()
                && observation.position().y() + Math.min(0.0D, observation.velocity().y())
                        * tuning.terrainLookAheadSeconds() < demandedAltitude;
        boolean attitudeRisk = !observation.onGround() && Math.abs(observation.bankRightDeg())
                > Math.min(70.0D, limits.maxBankDeg() + 10.0D);
        double angleOfAttack = angleOfAttack(observation);
        // The near-limit band, 1° below the maximum and 0.1° above the minimum, only biases pitch;
        // exceeding the actual limits counts as danger.
        boolean nearAoALimit = !observation.onGround() && speed > 1.0D && (angleOfAttack > airframe.aoaMaxDeg() - 1.0D
                || angleOfAttack < airframe.aoaMinDeg() + 0.1D);
        boolean aoaRisk = !observation.onGround() && speed > 1.0D && (angleOfAttack > airframe.aoaMaxDeg()
                || angleOfAttack < airframe.aoaMinDeg());
        boolean danger = lowSpeed || terrainRisk || attitudeRisk || aoaRisk;
        int recoveryTicks = danger ? tuning.recoveryHoldTicks() : Math.max(0, activeOld.recoveryTicks() - 1);
        boolean recovering = recoveryTicks > 0;

        double bankTarget = RVP_FlightMath.clamp(orbitBank + nextHeadingError * tuning.headingToBank(),
                -limits.maxBankDeg(), limits.maxBankDeg());
        if (recovering || observation.onGround()) bankTarget = 0.0D;

        double verticalSpeedTarget = RVP_FlightMath.clamp(altitudeError * tuning.altitudeGain(),
                -limits.maxDescentMps(), limits.maxClimbMps());
        // With unknown terrain the aircraft never commands a descent.
        if (terrainUnknown) verticalSpeedTarget = Math.max(0.0D, verticalSpeedTarget);
        if (lowSpeed) {
            // 低速时：远高于安全高度则缓降换取速度，否则不再下降
            verticalSpeedTarget = observation.position().y() - demandedAltitude > 60.0D
                    ? -1.0D : Math.max(0.0D, Math.min(1.0D, verticalSpeedTarget));
        }

        double bankRadians = Math.toRadians(observation.bankRightDeg());
        double turnRateRadians = 9.8D * Math.tan(bankRadians) / Math.max(10.0D, horizontalSpeed);
        // A turn-rate feedforward divides the bank into pitch and yaw parts by the sine and cosine
        // of the bank, each scaled by the inverse axis rate; the axis rate has a floor of 0.05.
        double feedforwardPitch = Math.toDegrees(turnRateRadians) / 20.0D;
        double pitch = (verticalSpeedTarget - observation.velocity().y()) * tuning.climbGain()
                + feedforwardPitch * Math.sin(bankRadians) / Math.max(0.05D, airframe.pitchRate());
        double yaw = feedforwardPitch * Math.cos(bankRadians) / Math.max(0.05D, airframe.yawRate()) + nextHeadingError * 0.008D;
        double roll = (bankTarget - observation.bankRightDeg()) * tuning.bankGain()
                - observation.bankRateDegPerSecond() * tuning.bankRateDamping();

        // Attitude and angle-of-attack limits force a minimum nose-down or nose-up input, and they
        // override the climb controller.
        if (observation.pitchUpDeg() > limits.maxPitchUpDeg()) pitch = Math.min(pitch, -0.25D);
        if (observation.pitchUpDeg() < -limits.maxPitchDownDeg()) pitch = Math.max(pitch, 0.25D);
        if (nearAoALimit && angleOfAttack > 0.0D) pitch = Math.min(pitch, -0.15D);
        if (nearAoALimit && angleOfAttack < 0.0D) pitch = Math.max(pitch, 0.20D);

        if (observation.onGround()) {
            // On the ground, rotation starts at 1.05 times the minimum speed and aims for 10° of
            // pitch; at 0° pitch the input is 0.5.
            pitch = speed >= aerodynamicMinimum * 1.05D ? Math.min(0.50D, (10.0D - observation.pitchUpDeg()) * 0.05D) : 0.0D;
            yaw = nextHeadingError * 0.025D;
            roll = 0.0D;
        }

        pitch = RVP_FlightMath.clamp(pitch, -0.90D, 0.90D);
        yaw = RVP_FlightMath.clamp(yaw, -0.85D, 0.85D);
        roll = RVP_FlightMath.clamp(roll, -0.85D, 0.85D);
        // Inputs are stepped from the previous tick's values only on continuous ticks; after a gap
        // they apply directly.
        if (continuous) {
            pitch = RVP_FlightMath.approach(old.pitch(), pitch, tuning.maximumInputStep());
            yaw = RVP_FlightMath.approach(old.yaw(), yaw, tuning.maximumInputStep());
            roll = RVP_FlightMath.approach(old.roll(), roll, tuning.maximumInputStep());
        }

        double throttleMaximum = Math.min(airframe.maximumThrottle(),
                limits.allowAfterburner() ? airframe.maximumThrottle() : 100.0D);
        // Drag is interpolated between dragMin and dragMax at sin 5° (about 0.087), then scaled by
        // speed squared and by control deflection to estimate the thrust needed.
        double speedDrag = airframe.dragMin() + (airframe.dragMax() - airframe.dragMin()) * Math.sin(Math.toRadians(5.0D));
        double demandDrag = targetSpeed * targetSpeed * speedDrag
                * (1.0D + Math.abs(pitch) + Math.abs(yaw) / 4.0D + Math.abs(roll) / 8.0D);
        double throttleTarget = demandDrag / Math.max(1.0D, airframe.thrustN()) * 100.0D
                + (targetSpeed - speed) * tuning.speedGain() * 8.0D;
        if (lowSpeed || observation.onGround()) throttleTarget = throttleMaximum;
        double throttle = RVP_FlightMath.approach(observation.throttlePercent(),
                RVP_FlightMath.clamp(throttleTarget, 0.0D, throttleMaximum), tuning.maximumThrottleStep());
        throttle = RVP_FlightMath.clamp(throttle, 0.0D, throttleMaximum);

        // Capture needs errors within tolerance, plus a radius error within max(10, 12% of the
        // radius) for orbits; stableTicks saturates at captureTicks.
        boolean stable = Math.abs(altitudeError) <= tuning.altitudeTolerance()
                && Math.abs(targetSpeed - speed) <= targetSpeed * tuning.speedToleranceFactor()
                && Math.abs(nextHeadingError) <= tuning.headingToleranceDeg()
                && (requestedRadius == 0.0D || Math.abs(turnError) <= Math.max(10.0D, effectiveRadius * 0.12D))
                && !recovering && !terrainUnknown && !observation.onGround();
        int stableTicks = stable ? Math.min(tuning.captureTicks(), activeOld.stableTicks() + 1) : 0;

        if (!observation.onGround() && (airframe.pitchRate() < 0.001D || airframe.yawRate() < 0.001D
                || airframe.rollRate() < 0.001D)) reason = "AXIS_UNAVAILABLE";
        if (!recovering && speed > limits.maximumSpeedMps() * 1.02D && !reason.equals("SPEED_LIFT_CONFLICT")) {
            reason = "OVERSPEED";
        }
        if (estimatedAirframe && reason.isEmpty()) reason = "AIRFRAME_ESTIMATED";

        // The status is chosen before the danger reason is written, so the danger text below only
        // relabels the feedback; RADIUS_EXPANDED alone still allows REACHED, CAPTURED or TRACKING.
        RVP_FlightTypes.Status status = recovering ? RVP_FlightTypes.Status.RECOVERING
                : reason.isEmpty() || reason.equals("RADIUS_EXPANDED")
                        ? reached ? RVP_FlightTypes.Status.REACHED
                        : stableTicks >= tuning.captureTicks() ? RVP_FlightTypes.Status.CAPTURED
                        : RVP_FlightTypes.Status.TRACKING : RVP_FlightTypes.Status.LIMITED;
        if (danger) {
            reason = lowSpeed ? "LOW_SPEED" : terrainRisk ? "TERRAIN_CLEARANCE"
                    : aoaRisk ? "ANGLE_OF_ATTACK" : "EXCESSIVE_BANK";
        }

        RVP_FlightTypes.Command command = new RVP_FlightTypes.Command(observation.vehicleId(), observation.dimension(),
                observation.tick(), observation.generation(), request.goalId(), request.revision(), pitch, yaw, roll,
                throttle, request.landingGear(), request.airbrake());
        RVP_FlightTypes.Feedback feedback = new RVP_FlightTypes.Feedback(status, reason, request.goalId(),
                request.revision(), observation.tick(), altitudeError, targetSpeed - speed, nextHeadingError,
                requestedRadius, effectiveRadius);
        RVP_FlightTypes.State state = new RVP_FlightTypes.State(request.goalId(), request.revision(), observation.tick(),
                reached, stableTicks, recoveryTicks, turnSign, pitch, yaw, roll, observation.position(), referenceYaw,
                referenceAltitude);
        return new RVP_FlightTypes.Solution(command, feedback, state);
    }

    private static boolean passedWaypoint(
            RVP_FlightTypes.Vector previous,
            RVP_FlightTypes.Vector current,
            RVP_FlightTypes.Vector waypoint,
            double radius
    ) {
        // Finds the closest point of the horizontal segment from previous to current to the
        // waypoint. For example, from (0,0) to (10,0) with waypoint (5,3) and radius 4, the
        // fraction is 0.5 and the distance is 3, so it returns true. A near-zero move returns
        // false.
        RVP_FlightTypes.Vector path = current.subtract(previous);
        double l2 = path.x() * path.x() + path.z() * path.z();
        if (l2 < 1.0E-8D) return false;
        RVP_FlightTypes.Vector fromWaypoint = waypoint.subtract(previous);
        double fraction = RVP_FlightMath.clamp((fromWaypoint.x() * path.x() + fromWaypoint.z() * path.z()) / l2, 0.0D, 1.0D);
        return Math.hypot(fromWaypoint.x() - path.x() * fraction, fromWaypoint.z() - path.z() * fraction) <= radius;
    }

    /**
     * Builds the body up vector from yaw, pitch and bank, then takes the asin of the normalized
     * velocity component along it, negated so that flow from below gives a positive angle; below
     * 0.001 m/s it returns 0.
     */
    private static double angleOfAttack(RVP_FlightTypes.Observation observation) {
        double speed = observation.velocity().length();
        if (speed < 0.001D) return 0.0D;
        double yaw = Math.toRadians(observation.yawDeg());
        double pitch = Math.toRadians(observation.pitchUpDeg());
        double bank = Math.toRadians(observation.bankRightDeg());
        double sinYaw = Math.sin(yaw);
        double cosYaw = Math.cos(yaw);
        double sinBank = Math.sin(bank);
        double cosBank = Math.cos(bank);
        double upX = -cosYaw * sinBank + sinYaw * cosBank * Math.sin(pitch);
        double upY = cosBank * Math.cos(pitch);
        double upZ = -sinYaw * sinBank - cosYaw * cosBank * Math.sin(pitch);
        double verticalAlignment = (observation.velocity().x() * upX + observation.velocity().y() * upY
                + observation.velocity().z() * upZ) / speed;
        return -Math.toDegrees(Math.asin(RVP_FlightMath.clamp(verticalAlignment, -1.0D, 1.0D)));
    }
}
