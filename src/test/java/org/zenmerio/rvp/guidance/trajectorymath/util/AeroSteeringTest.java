/*
 * Checks the steering math in RVP_BallisticTrajectoryMath, RVP_TrajectorySteeringMath and
 * RVP_AeroSteeringModel against closed-form numbers. Turning through angle θ at speed v changes
 * the velocity by the chord 2·v·sin(θ/2). Capping that chord at gs·G gives the expected angle
 * 2·asin(gs·G/(2v)), and loadFactor is the share of the available g actually used. limits builds
 * RVP_AeroSteeringLimits from a turn rate, an optional max g, a turning factor and a density, with
 * the other arguments fixed.
 */
package org.zenmerio.rvp.guidance.trajectorymath.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.zenmerio.rvp.guidance.trajectorymath.util.RVP_BallisticTrajectoryMath.angleBetween;
import static org.zenmerio.vehicle.vehicle.PhysicsEngine.G;

import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;
import org.zenmerio.rvp.guidance.trajectorymath.util.RVP_AeroSteeringSolution.LimitReason;

/** Direction slerp, dynamic pressure and load-limited turns. */
class AeroSteeringTest {
    private static final Vec3 X = new Vec3(1, 0, 0);
    private static final Vec3 Z = new Vec3(0, 0, 1);
    private static final Vec3 V = new Vec3(0, 0, 4);

    /**
     * A turn rate of 0 never binds in these tests: TEN_G, which uses it, is limited by g instead.
     */
    private static RVP_AeroSteeringLimits limits(double turnRateDeg, Double maxGs, float factor, double density) {
        return new RVP_AeroSteeringLimits(true, false, 20.0, turnRateDeg, maxGs, factor, 4.0, density);
    }

    private static final RVP_AeroSteeringLimits TEN_G = limits(0, 10.0, 1F, 1.0);

    @Test
    void slerpMovesEvenlyAlongGreatCircle() {
        // A third of the 90-degree arc from +x to +z is 30 degrees. The input has length 5, yet
        // the result has unit length.
        Vec3 third = RVP_BallisticTrajectoryMath.slerpDirection(new Vec3(5, 0, 0), Z, 1.0 / 3.0);
        assertEquals(1.0D, third.m_82553_(), 1e-12);
        assertEquals(Math.PI / 6, angleBetween(X, third), 1e-12);
        assertEquals(Math.PI / 3, angleBetween(third, Z), 1e-12);
        // Opposite ends have no unique plane; halfway is still a unit perpendicular.
        Vec3 mid = RVP_BallisticTrajectoryMath.slerpDirection(Z, Z.m_82548_(), 0.5);
        assertEquals(1.0D, mid.m_82553_(), 1e-12);
        assertEquals(0.0D, mid.m_82526_(Z), 1e-12);
    }

    @Test
    void dynamicPressureScalesWithSpeedSquaredAndDensity() {
        // Speed 2 gives 0.25 at density 1 and 0.125 at density 0.5, which scales with density. The
        // available g is 10 × 0.25 = 2.5.
        assertEquals(0.25D, RVP_AeroSteeringModel.resolveDynamicPressureFactor(2.0, TEN_G), 1e-12);
        assertEquals(0.125D, RVP_AeroSteeringModel.resolveDynamicPressureFactor(2.0, limits(0, 10.0, 1F, 0.5)), 1e-12);
        assertEquals(2.5D, RVP_AeroSteeringModel.availableGs(2.0, TEN_G), 1e-12);
    }

    @Test
    void turningFactorEquivalentGsMatchesItsVelocityChange() {
        // For a turning factor of 0.1 at speed 4, the equivalent g times G equals the length of
        // the velocity change. With no max g, that equivalent g is also the available g.
        Vec3 turned = RVP_TrajectorySteeringMath.applyTurningFactor(V, X, 4.0, 0.1F);
        double gs = RVP_AeroSteeringModel.equivalentGsFromTurningFactor(0.1F, 4.0);
        assertEquals(turned.m_82546_(V).m_82553_(), gs * G, 1e-6);
        assertEquals(gs, RVP_AeroSteeringModel.availableGs(4.0, limits(0, null, 0.1F, 1.0)), 1e-12);
    }

    @Test
    void aeroLoadBindsTurnAtFullLoadWithInducedDrag() {
        // The 90-degree request needs more than a 10 g chord, so the turn stops at 2·asin(10·G/8)
        // with full load. The speed drops by exactly the induced drag loss.
        var s = RVP_AeroSteeringModel.solve(V, X.m_82490_(4.0), TEN_G);
        assertEquals(LimitReason.AERO_G, s.limitedBy());
        assertEquals(2 * Math.asin(10.0 * G / 8.0), angleBetween(Z, s.velocity()), 1e-12);
        assertEquals(1.0D, s.loadFactor(), 1e-12);
        assertEquals(4.0D - s.inducedDragLoss(), s.velocity().m_82553_(), 1e-12);
    }

    @Test
    void turnRateLimitBindsBeforeLoad() {
        // A 1-degree rate limit binds before the g limit, so the turn is exactly 1 degree.
        var s = RVP_AeroSteeringModel.solve(V, X, limits(1.0, 10.0, 1F, 1.0));
        assertEquals(LimitReason.TURN_RATE, s.limitedBy());
        assertEquals(Math.toRadians(1.0), angleBetween(Z, s.velocity()), 1e-12);
    }

    @Test
    void smallRequestPassesWithPartialLoad() {
        // A 0.01 sideways offset needs only a small part of 10 g, so it is met exactly. loadFactor
        // is then its chord, 8·sin(θ/2), divided by 10·G.
        Vec3 desired = new Vec3(0.01, 0, 4);
        var s = RVP_AeroSteeringModel.solve(V, desired, TEN_G);
        assertEquals(LimitReason.NONE, s.limitedBy());
        assertEquals(0.0D, angleBetween(desired, s.velocity()), 1e-12);
        assertEquals(8.0 * Math.sin(angleBetween(Z, desired) / 2) / G / 10.0, s.loadFactor(), 1e-9);
    }

    @Test
    void maxGsSteeringTurnsByChordAngleAtDesiredSpeed() {
        // Turns a speed-2 velocity toward a speed-3 target with a limit of 5. The angle comes from
        // the current speed, with chord 2·2·sin(θ/2), while the result takes the target speed of
        // 3.
        Vec3 v = RVP_BallisticTrajectoryMath.applySteering(Z.m_82490_(2.0), X.m_82490_(3.0), 5.0);
        assertEquals(2 * Math.asin(5.0 * G / 4.0), angleBetween(Z, v), 1e-12);
        assertEquals(3.0D, v.m_82553_(), 1e-12);
    }
}
