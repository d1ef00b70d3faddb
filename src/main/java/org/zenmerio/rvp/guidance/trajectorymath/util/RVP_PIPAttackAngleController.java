/*
 * Turns a desired direction into a rate-limited body-pointing command for the attack-angle model,
 * plus a predicted next velocity. The public solve overloads normalise their inputs and pass them
 * to solveVelocityRequest. That method shapes the request with the aero steering model and bisects
 * the body angle along the arc from the velocity axis. It then converts that body into pitch and
 * yaw steps limited by inertia and response, and keeps whichever of that command and full
 * deflection lands nearer the desired body. Invalid input or a disabled attack angle skips all of
 * this and uses the plain attack-angle model.
 */
package org.zenmerio.rvp.guidance.trajectorymath.util;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Attack-angle controller for the aero direction-rate model.
 *
 * <p>The velocity request is first shaped like the normal aero turn path, the
 * body angle that settles onto the requested turn is found by bisection along
 * the arc from the velocity axis, and the resulting body command is converted
 * into rate-limited pitch and yaw steps.
 */
public final class RVP_PIPAttackAngleController {
    /**
     * Below this, speeds, turns and response factors count as zero.
     */
    private static final double EPSILON = 1.0e-8D;
    /**
     * Each bisection step halves the interval, so ten steps narrow it by 1024; a 20 degree limit
     * ends within about 0.02 degrees.
     */
    private static final int INVERSE_ITERATIONS = 10;
    private static final double MAX_INPUT_ANGLE = 3.138592653589793D;

    private RVP_PIPAttackAngleController() {
    }

    /**
     * Approximate response lead in ticks, between 0 and 3.
     */
    public static double estimateResponseLeadTicks(
            final Vec3 velocity,
            final RVP_AeroSteeringLimits limits,
            final double mass) {
        // Lead is 1 plus inertia times the unmet part of the clamped response, then clamped to
        // 0..3; inertia 2 with response 0.5 gives 1 + 2 * 0.5 = 2 ticks. Any invalid velocity or a
        // disabled attack angle gives 0.
        return velocity != null
                && validDirection(velocity)
                && limits != null
                && limits.attackAngleEnabled()
                ? Mth.m_14008_(1.0D + RVP_AttackAngleInertiaModel.effectiveInertia(mass) * (1.0D - Mth.m_14008_(RVP_AttackAngleInertiaModel.effectiveResponse(velocity.m_82553_(), limits), 0.0D, 1.0D)), 0.0D, 3.0D)
                : 0.0D;
    }

    /** Full result of the attack-angle solve. */
    public record Result(
            RVP_AttackAngleSolution steering,
            Vec3 bodyCommand,
            Vec3 requestedVelocity,
            Vec3 predictedVelocity,
            double requestedTurnRadians,
            boolean responseLimited) {
    }

    /**
     * The body falls back to the velocity direction, then to +Z, and starts with zero rates; a
     * null motor gives zero mass.
     */
    public static Result solve(
            final Vec3 velocity,
            final Vec3 bodyDirection,
            final Vec3 desiredDirection,
            final RVP_AeroSteeringLimits limits,
            final RVP_PropulsionMath.MotorState motor) {
        Vec3 body = validDirection(bodyDirection)
                ? bodyDirection
                : validDirection(velocity) ? velocity : new Vec3(0.0D, 0.0D, 1.0D);
        return solve(
                velocity,
                RVP_AttackAngleState.fromDirection(body, 0.0D),
                desiredDirection,
                limits,
                motor,
                motor == null ? 0.0D : motor.mass());
    }

    /**
     * Solve for a desired direction. Without a max-G limit the turning factor
     * is applied to the direction before solving the velocity request.
     *
     * @param desiredDirection raw homing direction
     */
    public static Result solve(
            final Vec3 velocity,
            final RVP_AttackAngleState state,
            final Vec3 desiredDirection,
            final RVP_AeroSteeringLimits limits,
            final RVP_PropulsionMath.MotorState motor,
            final double mass) {
        // Invalid or disabled cases still go through solveVelocityRequest, which hands them to the
        // plain model.
        if (velocity == null || !validDirection(velocity)
                || desiredDirection == null || !validDirection(desiredDirection)
                || limits == null
                || !limits.attackAngleEnabled()) {
            return solveVelocityRequest(velocity, state, desiredDirection,
                    limits, motor, mass);
        }
        // The turning factor is used only when no max-G limit is set; with one, the raw homing
        // direction is passed on so the aero model applies the limit.
        Vec3 request = limits != null && limits.rvpMaxGs() == null
                ? RVP_TrajectorySteeringMath.applyTurningFactor(
                        velocity, desiredDirection, velocity.m_82553_(), limits.turningFactor())
                : desiredDirection;
        return solveVelocityRequest(velocity, state, request, limits, motor, mass);
    }

    /** Solve for an already-selected velocity request. */
    public static Result solveVelocityRequest(
            final Vec3 velocity,
            final RVP_AttackAngleState state,
            final Vec3 request,
            final RVP_AeroSteeringLimits limits,
            final RVP_PropulsionMath.MotorState motor,
            final double mass) {
        // Fallback result: body and velocity come from the plain model, the prediction equals that
        // velocity, the turn is zero and nothing is marked limited.
        if (velocity == null || !validDirection(velocity)
                || request == null || !validDirection(request)
                || limits == null || !limits.attackAngleEnabled()) {
            RVP_AttackAngleSolution unchanged = RVP_AttackAngleModel.solve(
                    velocity, state, request, limits, mass);
            return new Result(unchanged, unchanged.bodyDirection(),
                    unchanged.velocity(), unchanged.velocity(), 0.0D, false);
        }
        double speed = velocity.m_82553_();
        Vec3 axis = velocity.m_82541_();
        // Pitch and yaw errors below are measured from this sanitized, re-anchored state, not from
        // the caller's state.
        RVP_AttackAngleState currentState = state.sanitized().reanchorPoleYaw(request);
        Vec3 requestedVelocity = RVP_AeroSteeringModel.solve(
                velocity, request, limits).velocity();
        Vec3 requestedAxis = requestedVelocity.m_82541_();
        // This is the turn the settled velocity should make, in radians, measured from the current
        // velocity axis.
        double requestedTurn = RVP_BallisticTrajectoryMath.angleBetween(
                axis, requestedAxis);

        // Bisect the body angle whose settled velocity turns by the requested angle.
        Vec3 tangent = tangentToward(axis, requestedAxis);
        // The search runs from zero deflection to the attack-angle limit; a requested turn beyond
        // reach drives low up toward the limit.
        double low = 0.0D;
        double high = Math.toRadians(limits.attackAngleLimitDeg());
        // With no turn requested the interval collapses to zero, so the desired body is the
        // velocity axis itself.
        if (requestedTurn <= EPSILON) {
            high = 0.0D;
        } else {
            for (int i = 0; i < INVERSE_ITERATIONS; i++) {
                double mid = (low + high) * 0.5D;
                Vec3 body = directionAt(axis, tangent, mid);
                Vec3 predicted = predictSettledBody(velocity, body, limits, motor);
                // atan2 of the tangent and axis components gives a signed angle in the turn plane,
                // so a prediction swinging past the axis reads as negative and pushes the bound
                // outward.
                double predictedAngle = Math.atan2(
                        predicted.m_82526_(tangent), predicted.m_82526_(axis));
                if (predictedAngle < requestedTurn) {
                    low = mid;
                } else {
                    high = mid;
                }
            }
        }

        Vec3 desiredBody = directionAt(axis, tangent, (low + high) * 0.5D);
        double response = RVP_AttackAngleInertiaModel.response(speed, limits);
        double gain = RVP_AttackAngleInertiaModel.rateResponse(mass);
        double maxTurn = RVP_AttackAngleInertiaModel.maxTurnDeg(speed, limits);
        RVP_AttackAngleState target = currentState.nearestRotation(desiredBody);
        double pitchError = target.pitchDeg() - currentState.pitchDeg();
        double yawError = Mth.m_14175_(target.yawDeg() - currentState.yawDeg());
        // This rate is the one that, blended with the current rate by gain, covers the error in
        // one step: error 10, gain 0.5 and current rate 4 give (10 - 2) / 0.5 = 16.
        double pitchRateTarget = (pitchError - (1.0D - gain) * currentState.pitchRateDeg()) / gain;
        double yawRateTarget = (yawError - (1.0D - gain) * currentState.yawRateDeg()) / gain;
        pitchRateTarget = Mth.m_14008_(pitchRateTarget, -maxTurn, maxTurn);
        yawRateTarget = Mth.m_14008_(yawRateTarget, -maxTurn, maxTurn);
        // Dividing by response scales the step up for a sluggish airframe: rate 16 at response 0.5
        // commands 32 degrees; a response near zero holds the current angle.
        double pitchCommand = response <= EPSILON
                ? currentState.pitchDeg() : currentState.pitchDeg() + pitchRateTarget / response;
        double yawCommand = response <= EPSILON
                ? currentState.yawDeg() : currentState.yawDeg() + yawRateTarget / response;
        // Each step is clamped to under half a turn so the command angles stay on the same side of
        // the current attitude; rates are zeroed because only the direction is used.
        Vec3 command = new RVP_AttackAngleState(
                currentState.pitchDeg() + Mth.m_14008_(pitchCommand - currentState.pitchDeg(), -179.9D, 179.9D),
                currentState.yawDeg() + Mth.m_14008_(yawCommand - currentState.yawDeg(), -179.9D, 179.9D),
                0.0D, 0.0D).direction();
        RVP_AttackAngleSolution steering = RVP_AttackAngleModel.solve(
                velocity, currentState, command, limits, mass);

        // Use the fully deflected command when it gets closer to the desired body.
        Vec3 maxBody = directionAt(axis, tangent, Math.toRadians(limits.attackAngleLimitDeg()));
        RVP_AttackAngleSolution maxSteering = RVP_AttackAngleModel.solve(
                velocity, currentState, maxBody, limits, mass);
        if (RVP_BallisticTrajectoryMath.angleBetween(maxSteering.bodyDirection(), desiredBody)
                < RVP_BallisticTrajectoryMath.angleBetween(steering.bodyDirection(), desiredBody)) {
            command = maxBody;
            steering = maxSteering;
        }
        // Marked limited when the chosen body misses the desired body by more than 1e-4 radians.
        boolean limited = RVP_BallisticTrajectoryMath.angleBetween(steering.bodyDirection(), desiredBody) > 1.0e-4D;

        // The prediction applies one unit of thrust along the steered body, the same step
        // predictSettledBody uses, so the bisection and the result agree.
        Vec3 predicted = RVP_PropulsionMath.applyThrust(
                steering.velocity(), steering.bodyDirection(), motor, 1.0D);
        return new Result(steering, command, requestedVelocity, predicted,
                requestedTurn, limited);
    }

    /**
     * Predicts the velocity once the body is held at this direction with zero rates, after one
     * unit of thrust.
     */
    private static Vec3 predictSettledBody(
            final Vec3 velocity,
            final Vec3 body,
            final RVP_AeroSteeringLimits limits,
            final RVP_PropulsionMath.MotorState motor) {
        RVP_AttackAngleSolution steering = RVP_AttackAngleModel.evaluateBody(
                velocity, RVP_AttackAngleState.fromDirection(body, 0.0D), limits);
        return RVP_PropulsionMath.applyThrust(
                steering.velocity(), steering.bodyDirection(), motor, 1.0D);
    }

    /**
     * With axis and tangent orthonormal, this is the unit direction at the given angle on the
     * great circle: 0 gives axis, pi/2 gives tangent.
     */
    private static Vec3 directionAt(final Vec3 axis, final Vec3 tangent, final double angle) {
        return axis.m_82490_(Math.cos(angle)).m_82549_(tangent.m_82490_(Math.sin(angle))).m_82541_();
    }

    /**
     * Takes the part of desired perpendicular to axis, with the dot product clamped to a valid
     * cosine. When desired lies on the axis line, it uses the slerp midpoint between axis and its
     * reverse so the arc still has a direction.
     */
    private static Vec3 tangentToward(final Vec3 axis, final Vec3 desired) {
        Vec3 projected = desired.m_82546_(axis.m_82490_(Mth.m_14008_(axis.m_82526_(desired), -1.0D, 1.0D)));
        if (projected.m_82556_() > 1.0e-16D) {
            return projected.m_82541_();
        }
        return RVP_BallisticTrajectoryMath.slerpDirection(axis, axis.m_82548_(), 0.5D);
    }

    /**
     * A usable direction is non-null, finite and longer than 1e-8.
     */
    private static boolean validDirection(final Vec3 value) {
        return value != null && RVP_BallisticTrajectoryMath.isFinite(value)
                && value.m_82556_() > 1.0e-16D;
    }
}
