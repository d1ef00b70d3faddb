/*
 * Checks the machine-gun lead solver. gunStation parses a gun from JSON into a bare weapon unit,
 * and target makes a marker with a set motion. RVP_ClientMachinegunLeadResolver.solveCurrent leads
 * the unit's locked entity. The lower-level RVP_MachinegunLeadSolver calls take the weapon data,
 * origin, target position and velocity directly. A null result means no reachable lead point.
 */
package org.zenmerio.rvp.client.lead;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.google.gson.JsonParser;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Marker;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.zenmerio.rvp.weapon.core.RVP_WeaponBase;
import org.zenmerio.rvp.weapon.data.RVP_EnumWeaponKind;
import org.zenmerio.rvp.weapon.data.RVP_WeaponData;
import org.zenmerio.vehicle.custom.part.data.WeaponUnitData;
import org.zenmerio.vehicle.entity.vehicle.NoneVehicle;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;
import standin.StandInHost;

/** Machine-gun lead: where to aim so the round meets the locked target. */
class RVP_MachinegunLeadTest {
    /**
     * Builds a bare vehicle with one weapon unit holding a single machine gun parsed from the
     * given JSON, under a fixed test weapon id.
     */
    static WeaponUnit gunStation(String gunJson) {
        StandInHost.get();
        NoneVehicle vehicle = new NoneVehicle(EntityType.f_147036_, Minecraft.m_91087_().f_91073_);
        WeaponUnit unit = new WeaponUnit(0, vehicle, new WeaponUnitData());
        RVP_WeaponData data = RVP_WeaponData.parse(JsonParser.parseString(gunJson).getAsJsonObject(), RVP_EnumWeaponKind.MACHINEGUN);
        data.weaponId = new ResourceLocation("rvp_test", "mg");
        unit.weapons.add(new RVP_WeaponBase(vehicle, unit, 0, data, "mg"));
        return unit;
    }

    /**
     * Makes a marker at a point, moving with the given velocity. The old x is set back by
     * velocity.x so the last tick's position change matches the motion too. Only x is adjusted,
     * which covers the x-only velocities used here.
     */
    static Marker target(Vec3 at, Vec3 velocity) {
        Marker target = new Marker(EntityType.f_147036_, Minecraft.m_91087_().f_91073_);
        target.m_146884_(at);
        target.setOldPosAndRot();
        target.f_19854_ -= velocity.f_82479_;
        target.m_20256_(velocity);
        return target;
    }

    @Test
    void theLockedTargetIsLedByItsFlightTimeAndTheRoundsDrop() {
        WeaponUnit unit = gunStation("{\"velocity\": 10, \"friction\": 1, \"gravity\": 0.05, \"life\": 100}");
        // With no locked entity there is nothing to lead, so the result is null.
        assertNull(RVP_ClientMachinegunLeadResolver.solveCurrent(unit, 1.0F));
        Marker target = target(new Vec3(0, 0, 100), new Vec3(1, 0, 0));
        unit.setLockedEntity(target);
        RVP_LeadSolution solution = RVP_ClientMachinegunLeadResolver.solveCurrent(unit, 1.0F);
        assertSame(target, solution.target());
        // Ignoring drop, 100 t² = 100² + t² gives t ≈ 10.05 ticks, since at friction 1 the round
        // keeps its 10 blocks a tick.
        double t = solution.timeToImpact();
        // 10 blocks a tick covers the distance to the lead point in t ticks, which the target moves t blocks in.
        assertEquals(10.0 * t, solution.projectileTravelDistanceMeters(), 1e-6);
        assertEquals(t, solution.leadWorldPos().f_82479_, 1e-6);
        // The lead point is raised by the fall gravity 0.05 causes over t ticks, 0.5 * g * t²,
        // about 2.5 blocks at t ≈ 10.
        assertEquals(0.5 * 0.05 * t * t, solution.leadWorldPos().f_82480_, 1e-6);
    }

    @Test
    void roundsThatDragOrLifeStopShortGiveNoLead() {
        Vec3 origin = Vec3.f_82478_;
        Marker far = target(new Vec3(0, 0, 150), Vec3.f_82478_);
        // Friction 0.9 at 10 blocks a tick can never carry a round past 100 blocks.
        WeaponUnit dragged = gunStation("{\"velocity\": 10, \"friction\": 0.9, \"life\": 400}");
        RVP_WeaponData data = RVP_MachinegunLeadSolver.resolveCurrentWeaponData(dragged);
        assertNull(RVP_MachinegunLeadSolver.solveForTargetMotion(dragged, data, origin, far, far.m_20182_(), Vec3.f_82478_, 0));
        // Without drag the round covers 10 blocks a tick, but a life of 5 ends it at 50 blocks,
        // still short of 150.
        WeaponUnit shortLived = gunStation("{\"velocity\": 10, \"friction\": 1, \"life\": 5}");
        assertNull(RVP_MachinegunLeadSolver.solveForTargetMotion(shortLived,
                RVP_MachinegunLeadSolver.resolveCurrentWeaponData(shortLived), origin, far, far.m_20182_(), Vec3.f_82478_, 0));
        // A grounded target's climb and a creep under the deadband are ignored.
        assertEquals(new Vec3(0, 0, 1), RVP_MachinegunLeadSolver.combineAndFilterTargetVelocity(
                new Vec3(0.0004, 0.3, 1), new Vec3(0.0004, 0.3, 1), true));
    }
}
