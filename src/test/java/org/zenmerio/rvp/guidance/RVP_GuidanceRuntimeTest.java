/*
 * Flies missiles built from inline weapon JSON, using load and launch from
 * RVP_ProjectileFlightTest, and checks what guidance does on each host tick. GPS guidance must
 * turn the missile toward its set point and switch from MAIN to TERMINAL within
 * guidance_start_dist. An IR missile with inertial fallback and no seeker target must fly to its
 * remembered point. RVP_RuntimeGuidanceSourceRegistry must hold a source for every guidance type.
 * The last test advances a workshop trajectory for a rocket motor and reads the marks on its
 * curve.
 */
package org.zenmerio.rvp.guidance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.zenmerio.rvp.entity.projectile.RVP_BaseBullet;
import org.zenmerio.rvp.entity.projectile.RVP_MissileEntity;
import org.zenmerio.rvp.entity.projectile.RVP_WorkshopTrajectory;
import org.zenmerio.rvp.weapon.data.RVP_WeaponData;
import standin.StandInHost;

import static org.zenmerio.rvp.entity.projectile.RVP_ProjectileFlightTest.launch;
import static org.zenmerio.rvp.entity.projectile.RVP_ProjectileFlightTest.load;

/** Guidance each tick: a source steers the missile, the phase moves to TERMINAL, every type has a source. */
class RVP_GuidanceRuntimeTest {
    @Test
    void gpsMissileTurnsToItsPointAndEntersTerminalWithinTheStartDistance() {
        RVP_WeaponData data = load("rvp:test_gps", """
                {"type": "ywzj_rvp:missile", "life": 300,
                 "projectile_data": {"launch_speed": 2.0, "turning_factor": 0.3},
                 "guidance_data": {"guidance_type": "GPS", "max_guidance_angle": 0,
                   "terminal_guidance": {"guidance_type": "GPS", "guidance_start_dist": 20}}}""");
        Vec3 start = new Vec3(0.5D, 120.0D, -60.5D);
        // Launched along +z at 2 per tick, while the point lies 60 along x and 40 along z away, so
        // guidance has to turn it.
        RVP_BaseBullet missile = launch(data, start, new Vec3(0.0D, 0.0D, 2.0D));
        missile.setGuidanceTargetPos(start.m_82520_(60.0D, 0.0D, 40.0D));
        StandInHost.get().tick(8);
        assertTrue(missile instanceof RVP_MissileEntity);
        // After 8 ticks the x velocity is above 0.2, which shows the turn, and the phase is still
        // MAIN.
        assertTrue(missile.m_20184_().f_82479_ > 0.2D, "turned toward +x: " + missile.m_20184_());
        assertEquals(RVP_GuidancePhase.MAIN, missile.getGuidancePhaseState().phase());
        // After 60 more ticks the missile has closed within the 20 start distance, so the phase is
        // TERMINAL and the active type is still GPS.
        StandInHost.get().tick(60);
        assertEquals(RVP_GuidancePhase.TERMINAL, missile.getGuidancePhaseState().phase());
        assertEquals(RVP_EnumGuidanceType.GPS, missile.getActiveGuidanceType());
    }

    @Test
    void everyGuidanceTypeHasARuntimeSourceOfItsType() {
        // Goes over every enum value, so a new type without a registered source fails here.
        for (RVP_EnumGuidanceType type : RVP_EnumGuidanceType.values()) {
            RVP_RuntimeGuidanceSource source = RVP_RuntimeGuidanceSourceRegistry.get(type);
            assertNotNull(source, type.name());
            assertEquals(type, source.type());
        }
    }

    @Test
    void inertialFallbackFliesToTheLastPointWhenTheSeekerHasNothing() {
        RVP_WeaponData data = load("rvp:test_ir", """
                {"type": "ywzj_rvp:missile", "life": 300, "projectile_data": {"launch_speed": 2.0, "turning_factor": 1},
                 "guidance_data": {"guidance_type": "IR", "enable_inertial_guidance": true}}""");
        Vec3 start = new Vec3(0.5D, 200.0D, 0.5D);
        RVP_BaseBullet missile = launch(data, start, new Vec3(0.0D, 0.0D, 2.0D));
        missile.setGuidanceTargetPos(start.m_82520_(-50.0D, 0.0D, 10.0D));
        // With no seeker target, only the remembered guidance point is left. turning_factor 1
        // makes the turn visible within 3 ticks.
        missile.setTargetPos(null);
        StandInHost.get().tick(3);
        // An x velocity below -0.3 means the missile is heading toward the point 50 blocks along
        // -x.
        assertTrue(missile.m_20184_().f_82479_ < -0.3D, "steered to the remembered point: " + missile.m_20184_());
    }

    @Test
    void workshopCurveMarksIgnitionAndBurnout() {
        RVP_WeaponData data = load("rvp:test_workshop", """
                {"type": "ywzj_rvp:rocket", "life": 400,
                 "projectile_data": {"launch_speed": 1.0, "rocket_engine": true, "mass": 50, "thrust": 2000, "motor_burn_time": 20}}""");
        RVP_WorkshopTrajectory trajectory = new RVP_WorkshopTrajectory(StandInHost.get().server().m_129783_(), data, 200, 0.0D);
        RVP_WorkshopTrajectory.Curve curve = null;
        // advance is called with 50_000_000L until it returns a curve, at most 100 times; null
        // means the curve is not ready yet.
        for (int i = 0; i < 100 && curve == null; i++) {
            curve = trajectory.advance(50_000_000L);
        }
        assertNotNull(curve);
        // The first mark is ignition, a burnout mark follows later, and the peak is above 1.
        assertEquals("ignition", curve.marks().get(0).key());
        assertTrue(curve.marks().stream().anyMatch(mark -> mark.key().equals("burnout")));
        assertTrue(curve.peak() > 1.0D);
    }
}
