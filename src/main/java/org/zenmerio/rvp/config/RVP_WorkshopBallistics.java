/*
 * Derives ballistic figures from a weapon's raw JSON and its resolved data: muzzle speed, maximum
 * g, and thrust and drag forces. Each method returns null where no figure applies. RVP_WeaponData
 * answers from its projectile and propulsion data, while base weapon types fall back to raw JSON
 * numbers.
 */
package org.zenmerio.rvp.config;

import com.google.gson.JsonObject;

import net.minecraft.world.phys.Vec3;

import org.zenmerio.rvp.guidance.trajectorymath.util.RVP_AeroSteeringLimits;
import org.zenmerio.rvp.guidance.trajectorymath.util.RVP_AeroSteeringModel;
import org.zenmerio.rvp.guidance.trajectorymath.util.RVP_PropulsionMath;
import org.zenmerio.rvp.guidance.trajectorymath.util.RVP_QuadraticAirDrag;
import org.zenmerio.rvp.weapon.data.RVP_EnumWeaponKind;
import org.zenmerio.rvp.weapon.data.RVP_ProjectileData;
import org.zenmerio.rvp.weapon.data.RVP_WeaponData;
import org.zenmerio.vehicle.custom.weapon.data.BaseVehicleWeaponData;
import org.zenmerio.vehicle.custom.weapon.data.VehicleAerialBombWeaponData;
import org.zenmerio.vehicle.custom.weapon.data.VehicleCannonWeaponData;
import org.zenmerio.vehicle.custom.weapon.data.VehicleGrenadeWeaponData;
import org.zenmerio.vehicle.custom.weapon.data.VehicleMissileWeaponData;
import org.zenmerio.vehicle.custom.weapon.data.VehicleRocketWeaponData;
import org.zenmerio.vehicle.util.PhysicsHelper;

public final class RVP_WorkshopBallistics {
    private RVP_WorkshopBallistics() {}

    /**
     * RVP_WeaponData is checked first; lasers and targeting pods give null, as do non-machine-gun
     * kinds with speed at most 0.011 and no positive projectile velocity.
     */
    public static Double muzzle(JsonObject raw, BaseVehicleWeaponData resolved) {
        Double configured = RVP_WorkshopData.number(raw, "velocity");
        if (resolved instanceof RVP_WeaponData data) {
            RVP_EnumWeaponKind kind = data.getWeaponKind();
            if (kind == RVP_EnumWeaponKind.LASER || kind == RVP_EnumWeaponKind.TARGETING_POD) return null;
            double speed = data.resolveMuzzleSpeed(kind);
            if (kind != RVP_EnumWeaponKind.MACHINEGUN && speed <= 0.011 &&
                    !(data.getProjectileVelocity() > 0.0F)) return null;
            // An unpropelled, correctly configured rocket with projectile velocity above 4 has its
            // speed scaled by velocity/4, so a velocity of 8 doubles it.
            if (kind == RVP_EnumWeaponKind.ROCKET && !data.usesPropulsion() &&
                    !data.getProjectileData().isRocketEngineMisconfigured() && data.getProjectileVelocity() > 4.0F)
                speed *= data.getProjectileVelocity() / 4.0F;
            return Double.isFinite(speed) ? speed : null;
        }
        // Base missiles and aerial bombs report 0; cannons, rockets and grenades report the raw
        // velocity only if it is present and not negative.
        if (resolved instanceof VehicleMissileWeaponData || resolved instanceof VehicleAerialBombWeaponData) return 0.0;
        if (resolved instanceof VehicleCannonWeaponData || resolved instanceof VehicleRocketWeaponData || resolved instanceof VehicleGrenadeWeaponData)
            return configured != null && configured >= 0.0 ? configured : null;
        return null;
    }

    public static Double maxG(JsonObject raw, BaseVehicleWeaponData resolved) {
        // A base missile is used only when max_g appears in the raw JSON, and only a positive
        // getMaxG is returned.
        if (resolved instanceof VehicleMissileWeaponData missile && RVP_WorkshopData.number(raw, "max_g") != null)
            return missile.getMaxG() > 0 ? (double) missile.getMaxG() : null;
        if (resolved instanceof RVP_WeaponData data) {
            RVP_ProjectileData p = data.getProjectileData();
            // An explicit RVP max g wins; otherwise the maximum turning factor over the weapon's
            // life is converted to g at the steering limits' reference speed, keeping only a
            // positive finite result.
            if (p.hasRvpMaxG()) return p.getRvpMaxG();
            if (!p.hasTurningFactor()) return null;
            RVP_AeroSteeringLimits limits =
                    p.resolveAeroSteeringLimits(data.resolveMuzzleSpeed(data.getWeaponKind()), 256.0);
            double value = RVP_AeroSteeringModel.equivalentGsFromTurningFactor(
                    p.maximumTurningFactor(data.getLife()),
                    limits.referenceSpeed());
            return value > 0 && Double.isFinite(value) ? value : null;
        }
        return null;
    }

    public record Forces(double first, Double second, double drag) {}

    public static Forces baseForces(JsonObject raw, BaseVehicleWeaponData resolved) {
        // Requires positive mass, thrust and burn time and a non-negative drag coefficient; the
        // raw thrust becomes the first force unchanged.
        if (!(resolved instanceof VehicleMissileWeaponData) && !(resolved instanceof VehicleRocketWeaponData)) return null;
        Double mass = RVP_WorkshopData.number(raw, "mass");
        Double thrust = RVP_WorkshopData.number(raw, "thrust");
        Double drag = RVP_WorkshopData.number(raw, "drag_coefficient");
        if (mass == null || mass <= 0.0 || thrust == null || thrust <= 0.0 ||
                drag == null || drag < 0.0) return null;
        float burn = resolved instanceof VehicleMissileWeaponData m ? m.getMotorBurnTime() :
                ((VehicleRocketWeaponData) resolved).getMotorBurnTime();
        if (burn <= 0.0F) return null;
        return new Forces(thrust, null,
                PhysicsHelper.dragAccelerationPerTick(drag, mass, 25.0) * 400.0 * mass);
    }

    public static Forces forces(RVP_WeaponData data, int altitude) {
        var p = data.getProjectileData();
        // For the kg factor, masses below 1.0 are multiplied by 1000, so 0.25 becomes 250, while
        // the per-tick acceleration still uses the unscaled mass.
        var motor = RVP_PropulsionMath.resolveMotorState(p, 0, false);
        double kg = motor.mass() < 1.0 ? motor.mass() * 1000.0 : motor.mass();
        double first = RVP_PropulsionMath.accelerationPerTick(motor.thrust(), motor.mass()) * 400.0 * kg;
        Double second = null;
        if (p.usesSecondPulse()) {
            // The second pulse is sampled one tick after the resolved burn time and scaled by its
            // own dry mass.
            var pulse = RVP_PropulsionMath.resolveMotorState(p, (int) p.getResolvedMotorBurnTime() + 1, true);
            double dryKg = pulse.mass() < 1.0 ? pulse.mass() * 1000.0 : pulse.mass();
            second = RVP_PropulsionMath.accelerationPerTick(pulse.thrust(), pulse.mass()) * 400.0 * dryKg;
        }
        double density = data.getWeaponKind() == RVP_EnumWeaponKind.MISSILE ? p.resolveAltitudeDragFactor(altitude) : 1.0;
        var after = RVP_QuadraticAirDrag.apply(new Vec3(5.0, 0.0, 0.0),
                p.getResolvedDragCoefficient(), motor.mass(), density);
        // Drag is the speed lost when quadratic drag acts once on a velocity of 5; if f_82479_ of
        // the result is 4.9, the force is 0.1 × 400 × kg.
        return new Forces(first, second, (5.0 - after.f_82479_) * 400.0 * kg);
    }
}
