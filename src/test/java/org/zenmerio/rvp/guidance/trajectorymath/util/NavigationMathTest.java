/*
 * Checks the guidance solvers: proportional navigation, point guidance and the predictive
 * intercept. Each case starts from the origin with hand-worked numbers. Proportional navigation
 * uses gain 3. The intercept cases put the target at (10, 0, 0) and solve |target +
 * targetVelocity·t| = speed·t, falling back to a linear solve when the speeds match and reporting
 * when no positive root exists.
 */
package org.zenmerio.rvp.guidance.trajectorymath.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.zenmerio.rvp.guidance.trajectorymath.util.RVP_BallisticTrajectoryMath.angleBetween;

import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;
import org.zenmerio.rvp.guidance.trajectorymath.util.RVP_PredictiveInterceptMath.Status;

/** Proportional navigation, pursuit and intercept timing. */
class NavigationMathTest {
    private static final Vec3 O = Vec3.f_82478_;

    private static void near(Vec3 expected, Vec3 actual, double tolerance) {
        assertEquals(0.0D, expected.m_82554_(actual), tolerance);
    }

    /**
     * Missile at the origin, navigation gain 3.
     */
    private static RVP_ProportionalNavigationMath.Solution pn(Vec3 v, Vec3 target, Vec3 targetVelocity) {
        return RVP_ProportionalNavigationMath.solve(O, v, target, targetVelocity, 3.0D);
    }

    private static RVP_PredictiveInterceptMath.Solution intercept(Vec3 v, Vec3 targetVelocity) {
        return RVP_PredictiveInterceptMath.solve(O, v, new Vec3(10, 0, 0), targetVelocity);
    }

    @Test
    void pnCommandIsGainTimesLosRateCrossVelocity() {
        // Worked: the target sits 100 away along x and the missile moves (0, 2, 0), so the line of
        // sight turns 2/100 = 0.02 rad per tick and the command is 3 × 0.02 × 2 = 0.12 along +x.
        var s = pn(new Vec3(0, 2, 0), new Vec3(100, 0, 0), O);
        near(new Vec3(0.12, 0, 0), s.acceleration(), 1e-12);
        // The heading turns 0.06 rad toward the target and the speed is kept.
        near(new Vec3(2 * Math.sin(0.06), 2 * Math.cos(0.06), 0), s.requestedVelocity(), 1e-12);
    }

    @Test
    void pnGivesNoCommandOnCollisionCourse() {
        // The relative velocity runs straight down the line of sight: constant bearing.
        Vec3 v = new Vec3(2, 0, 0);
        Vec3 target = new Vec3(100, 0, 50);
        // Relative velocity (−2, 0, −1) is −0.02 × (100, 0, 50), parallel to the line of sight, so
        // its rate is zero; with −0.5 it is not parallel and a command appears.
        near(v, pn(v, target, new Vec3(0, 0, -1)).requestedVelocity(), 1e-15);
        assertTrue(pn(v, target, new Vec3(0, 0, -0.5)).acceleration().m_82553_() > 1e-4);
    }

    @Test
    void pnSteersAlongLineOfSightWhenFlyingAway() {
        // With the missile moving directly away from the target, the solver reports CAPTURE and
        // reverses onto the line of sight at the same speed of 3.
        var s = pn(new Vec3(0, 0, 3), new Vec3(0, 0, -100), O);
        assertEquals(RVP_ProportionalNavigationMath.Status.CAPTURE, s.status());
        near(new Vec3(0, 0, -3), s.requestedVelocity(), 1e-12);
    }

    @Test
    void pointGuidanceTurnsByGainSpeedOverRange() {
        // Speed 2 at range 60: a tenth of the 90 degree bearing per tick.
        Vec3 v = RVP_PointGuidanceController.requestVelocity(O, new Vec3(0, 0, 2), new Vec3(60, 0, 0));
        assertEquals(Math.PI / 20, angleBetween(new Vec3(0, 0, 1), v), 1e-12);
        assertEquals(2.0D, v.m_82553_(), 1e-12);
    }

    @Test
    void interceptTakesEarliestRoot() {
        // Target faster than the missile but inbound: roots 10/3 and 10.
        assertEquals(10.0D / 3.0D, intercept(new Vec3(0, 1, 0), new Vec3(-2, 0, 0)).timeTicks(), 1e-12);
    }

    @Test
    void interceptPointIsWhereMissileAndTargetMeet() {
        Vec3 target = new Vec3(50, 0, 0);
        Vec3 tv = new Vec3(0, 0, 1);
        var s = RVP_PredictiveInterceptMath.solve(O, new Vec3(3, 0, 0), target, tv);
        // The point must be where the target will be at time t, and also at distance 3t, so the
        // missile can reach it at its own speed.
        near(target.m_82549_(tv.m_82490_(s.timeTicks())), s.point(), 1e-9);
        assertEquals(3.0D * s.timeTicks(), s.point().m_82553_(), 1e-9);
        var a = new Vec3(0, 0, 0.05);
        // Adding a target acceleration switches the status to ACCELERATED and adds a ½·a·t² term
        // to the point.
        var c = RVP_PredictiveInterceptMath.solve(O, new Vec3(3, 0, 0), target, tv, a);
        double t = c.timeTicks();
        assertEquals(Status.ACCELERATED, c.status());
        near(target.m_82549_(tv.m_82490_(t)).m_82549_(a.m_82490_(0.5 * t * t)), c.point(), 1e-9);
        assertEquals(3.0D * t, c.point().m_82553_(), 1e-4);
    }

    @Test
    void interceptAtEqualSpeedsSolvesLinearly() {
        // At equal speeds of 2 the t² terms cancel: 100 − 40t = 0, so t = 2.5.
        var s = intercept(new Vec3(0, 2, 0), new Vec3(-2, 0, 0));
        assertEquals(Status.LINEAR, s.status());
        assertEquals(2.5D, s.timeTicks(), 1e-12);
    }

    @Test
    void interceptFailsAgainstFasterFleeingTarget() {
        // (10 + 2t)² = t² has no positive root, so the target fleeing at 2 outruns a missile at 1.
        assertEquals(Status.UNREACHABLE, intercept(new Vec3(1, 0, 0), new Vec3(2, 0, 0)).status());
    }
}
