/*
 * Checks the quadratic drag step and the motor thrust step. Drag takes speed from a velocity along
 * its own direction, scaled by air density and tick fraction, and never reverses it. Thrust
 * converts force over mass to an acceleration per tick squared and adds it along the body
 * direction only while the motor burns. Small masses are read as tonnes by both.
 */
package org.zenmerio.rvp.guidance.trajectorymath.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Quadratic drag loss and motor thrust. */
class DragAndThrustTest {
    @Test
    void dragLossIsCoefficientTimesSpeedSquaredOverMass() {
        // The velocity (0, 1.2, 1.6) has length 2 and a y/z ratio of 0.75, which the next checks
        // use.
        Vec3 v = RVP_QuadraticAirDrag.apply(new Vec3(0, 1.2, 1.6), 0.01, 4.0, 1.0);
        // Speed 2 loses 0.01 * 4 / 4 = 0.01 along its own direction.
        assertEquals(1.99D, v.m_82553_(), 1e-12);
        assertEquals(0.75D, v.f_82480_ / v.f_82481_, 1e-12);
        // Thinner air and half a tick scale the loss.
        assertEquals(2.0D - 0.0025D, RVP_QuadraticAirDrag.apply(new Vec3(2, 0, 0), 0.01, 4.0, 0.5, 0.5).f_82479_, 1e-12);
    }

    @Test
    void dragReadsSmallMassAsTonnes() {
        Vec3 v = new Vec3(3, 0, 0);
        // A mass of 0.5 gives the same result as 500, so a value this small is scaled up by 1000.
        assertEquals(RVP_QuadraticAirDrag.apply(v, 5.0, 500.0, 1.0), RVP_QuadraticAirDrag.apply(v, 5.0, 0.5, 1.0));
    }

    @Test
    void dragNeverReversesVelocity() {
        // The loss of 100 × 25 / 2 = 1250 far exceeds the speed of 5, so the result is clamped to
        // zero instead of pointing the other way.
        assertEquals(Vec3.f_82478_, RVP_QuadraticAirDrag.apply(new Vec3(0, 0, -5), 100.0, 2.0, 1.0));
    }

    @Test
    void thrustIsForceOverMassInBlocksPerTickSquared() {
        // 1000 / 100 = 10 per second squared, divided by 400 (20 ticks per second, squared) gives
        // 0.025; the mass 0.1 counts as 100 tonnes.
        assertEquals(0.025D, RVP_PropulsionMath.accelerationPerTick(1000.0, 100.0), 1e-15);
        assertEquals(0.025D, RVP_PropulsionMath.accelerationPerTick(1000.0, 0.1), 1e-15);
    }

    @Test
    void thrustActsAlongBodyOnlyWhileBurning() {
        var motor = new RVP_PropulsionMath.MotorState(4000.0, 100.0, true);
        // Worked: 4000 / 100 / 400 = 0.1 per tick squared, times the half tick gives 0.05 along
        // the normalised body (0, 1, 0), hence (0, 0.05, 2).
        Vec3 v = RVP_PropulsionMath.applyThrust(new Vec3(0, 0, 2), new Vec3(0, 3, 0), motor, 0.5);
        assertEquals(0.0D, v.m_82554_(new Vec3(0, 0.05, 2)), 1e-15);
        var idle = new RVP_PropulsionMath.MotorState(4000.0, 100.0, false);
        // With the motor not burning, nothing is added even over a full tick.
        assertEquals(new Vec3(0, 0, 2), RVP_PropulsionMath.applyThrust(new Vec3(0, 0, 2), new Vec3(0, 1, 0), idle, 1));
    }
}
