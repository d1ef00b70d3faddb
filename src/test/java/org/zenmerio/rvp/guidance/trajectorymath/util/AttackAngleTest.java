/*
 * Checks the attack-angle steering math: the cone clamp, the lift turn and its rate cap, the
 * disabled case, the rate response, and the PIP controller settling over many ticks. Every case
 * starts from the same velocity V along +z, and directions are unit vectors tilted in the y–z
 * plane so their angle from V is exactly the tilt. A body state built from such a direction stands
 * for where the nose points. The limits helper fixes every argument except the turn rate and the g
 * limit.
 */
package org.zenmerio.rvp.guidance.trajectorymath.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.zenmerio.vehicle.vehicle.PhysicsEngine.G;

import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Attack-angle cone, lift turn, body inertia and the PIP controller. */
class AttackAngleTest {
    /**
     * Length 4 along +z, so off(d) lies exactly d degrees from V.
     */
    private static final Vec3 V = new Vec3(0, 0, 4);

    private static RVP_AeroSteeringLimits limits(double turnRateDeg, double maxGs) {
        // The 20.0 here is the cone half-angle: the lift test divides by sin 20° and the PIP test
        // bounds the body to 20° from the velocity.
        return new RVP_AeroSteeringLimits(true, true, 20.0, turnRateDeg, maxGs, 1.0F, 4.0, 1.0);
    }

    private static Vec3 off(double degrees) {
        double r = Math.toRadians(degrees);
        return new Vec3(0, Math.sin(r), Math.cos(r));
    }

    private static double angle(Vec3 a, Vec3 b) {
        return Math.toDegrees(RVP_BallisticTrajectoryMath.angleBetween(a, b));
    }

    private static RVP_AttackAngleState body(double degrees) {
        return RVP_AttackAngleState.fromDirection(off(degrees), 0);
    }

    @Test
    void constrainLandsOnConeEdgeTowardDesired() {
        // The desired direction lies 30° away and the cone allows 10°, so the result stops at the
        // edge: 10° from V and the remaining 20° from desired, on the arc between them.
        Vec3 c = RVP_AttackAngleInertiaModel.constrain(V, off(30), 10.0);
        assertEquals(10.0D, angle(V, c), 1e-9);
        assertEquals(20.0D, angle(c, off(30)), 1e-9);
    }

    @Test
    void liftTurnIsChordOfLoadScaledGs() {
        var s = RVP_AttackAngleModel.evaluateBody(V, body(10), limits(0, 10.0));
        // Worked: load = sin 10° / sin 20° ≈ 0.1736 / 0.3420 ≈ 0.508, the body's share of the full
        // cone.
        double load = Math.sin(Math.toRadians(10)) / Math.sin(Math.toRadians(20));
        // Chord formula: an acceleration of 10 g × load bends a velocity of length 4 through θ
        // where 2·4·sin(θ/2) equals that acceleration, hence the 8.
        double turn = 2 * Math.asin(10.0 * load * G / 8.0);
        assertEquals(load, s.loadFactor(), 1e-12);
        assertEquals(Math.toDegrees(turn), angle(V, s.velocity()), 1e-9);
        // The turned velocity lies on the arc toward the body, so it is still 10° minus the turn
        // short of it.
        assertEquals(10.0D - Math.toDegrees(turn), angle(s.velocity(), off(10)), 1e-9);
    }

    @Test
    void turnNeverPassesBodyAndHonoursRateLimit() {
        // At 1e6 g the chord would ask for more than the body angle, so the turn stops exactly on
        // the body: 10° and no overshoot.
        var huge = RVP_AttackAngleModel.evaluateBody(V, body(10), limits(0, 1e6));
        assertEquals(0.0D, angle(huge.velocity(), off(10)), 1e-6);
        assertEquals(Math.toRadians(10), huge.turnAngleRadians(), 1e-9);
        // A turn rate of 1.0 caps the same huge-g turn at 1° per tick, while the earlier 0 imposed
        // no cap.
        var rated = RVP_AttackAngleModel.evaluateBody(V, body(10), limits(1.0, 1e6));
        assertEquals(1.0D, angle(V, rated.velocity()), 1e-9);
    }

    @Test
    void disabledAttackAngleLeavesVelocityAndStopsRates() {
        var none = new RVP_AeroSteeringLimits(true, false, 20.0, 0, 10.0, 1.0F, 4.0, 1.0);
        // The state starts with non-zero rates, which the disabled solve must clear while leaving
        // the velocity untouched.
        var s = RVP_AttackAngleModel.solve(V, new RVP_AttackAngleState(-5, 0, 3, 3), off(40), none, 100.0);
        assertEquals(V, s.velocity());
        assertEquals(0.0D, Math.abs(s.state().pitchRateDeg()) + Math.abs(s.state().yawRateDeg()));
    }

    @Test
    void heavierBodyClosesLessOfTheRateGap() {
        // 100 closes 1 − e⁻¹ ≈ 63% of the rate gap, while 0.4 closes only 1 − e^−0.5 ≈ 39%, so 0.4
        // ranks as the heavier body.
        assertEquals(1.0D - Math.exp(-1.0D), RVP_AttackAngleInertiaModel.rateResponse(100.0), 1e-12);
        assertEquals(1.0D - Math.exp(-0.5D), RVP_AttackAngleInertiaModel.rateResponse(0.4), 1e-12);
    }

    @Test
    void pipSettlesVelocityOnRequestWithinCone() {
        Vec3 desired = off(30);
        Vec3 v = V;
        var state = body(0);
        double previous = 30.0;
        // Over 40 ticks the body must stay inside the 20° cone, the miss to desired must never
        // grow, and it must end under 0.5°.
        for (int tick = 0; tick < 40; tick++) {
            var r = RVP_PIPAttackAngleController.solve(v, state, desired, limits(0, 20.0), null, 100.0);
            assertTrue(angle(v, r.steering().bodyDirection()) <= 20.0 + 1e-6);
            v = r.steering().velocity();
            state = r.steering().state();
            assertTrue(angle(v, desired) <= previous + 1e-9);
            previous = angle(v, desired);
        }
        assertTrue(previous < 0.5, "left " + previous);
        // Steering only rotates the velocity, so the final check compares it against V's 4.0.
        assertEquals(4.0D, v.m_82553_(), 1e-9);
    }
}
