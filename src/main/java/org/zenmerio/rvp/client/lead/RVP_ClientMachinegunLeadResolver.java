/*
 * Builds the lead solution for the weapon currently under control, or null when the weapon data,
 * tracked target or launching weapon unit cannot be resolved. The shot origin comes from the
 * launch unit's aim context and falls back to its bolt position. For broadcast vehicles, the
 * interpolated tracking sample supplies the target center, velocity and buffer delay; any other
 * target is solved directly with the partial tick. The result is passed to the debug recorder
 * before it is returned.
 */
package org.zenmerio.rvp.client.lead;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.rvp.client.state.RVP_ClientBroadcastVehicleInterpolator;
import org.zenmerio.rvp.debug.RVP_WeaponOriginDebug;
import org.zenmerio.rvp.weapon.data.RVP_WeaponData;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;
import org.zenmerio.vehicle.vehicle.pojo.AimContext;

public final class RVP_ClientMachinegunLeadResolver {
    private RVP_ClientMachinegunLeadResolver() {
    }

    @Nullable
    public static RVP_LeadSolution solveCurrent(WeaponUnit controlWeaponUnit, float partialTick) {
        RVP_WeaponData data = RVP_MachinegunLeadSolver.resolveCurrentWeaponData(controlWeaponUnit);
        if (data == null) {
            return null;
        }
        Entity target = RVP_MachinegunLeadSolver.resolveTrackedTarget(controlWeaponUnit);
        if (target == null) {
            return null;
        }
        // The control unit supplies the weapon data and target, while the launch unit, which may
        // differ, supplies the aim and origin.
        WeaponUnit launchWeaponUnit = RVP_MachinegunLeadSolver.resolveCurrentLaunchWeaponUnit(controlWeaponUnit);
        if (launchWeaponUnit == null) {
            return null;
        }
        AimContext launchAiming = launchWeaponUnit.aimContext();
        // A missing aim context or a null aim origin both fall back to the launch unit's current
        // bolt position.
        Vec3 shooterPos = launchAiming == null ? null : launchAiming.from;
        if (shooterPos == null) {
            shooterPos = launchWeaponUnit.worldCurrentBoltPosition();
        }
        RVP_LeadSolution solution;
        RVP_ClientBroadcastVehicleInterpolator.TargetTrackingSample trackingSample =
                RVP_ClientBroadcastVehicleInterpolator.resolveTrackingSample(target, partialTick);
        if (trackingSample.broadcastVehicle()) {
            // The same sample velocity fills both velocity arguments, and the target's ground
            // state goes along with it to the filter.
            Vec3 targetVelocity = RVP_MachinegunLeadSolver.combineAndFilterTargetVelocity(
                    trackingSample.velocity(),
                    trackingSample.velocity(),
                    target.m_20096_()
            );
            // Uses the sample's interpolated center in place of the entity's own position,
            // together with the sample's buffer delay in ticks.
            solution = RVP_MachinegunLeadSolver.solveForTargetMotion(
                    launchWeaponUnit,
                    data,
                    shooterPos,
                    target,
                    trackingSample.center(),
                    targetVelocity,
                    trackingSample.bufferDelayTicks()
            );
        } else {
            solution = RVP_MachinegunLeadSolver.solveForTarget(launchWeaponUnit, data, shooterPos, target, partialTick);
        }
        // The debug note is made for every resolved target, including when the solver returned
        // null.
        RVP_WeaponOriginDebug.noteLeadSolution(controlWeaponUnit, launchWeaponUnit, target, shooterPos, solution);
        return solution;
    }
}
