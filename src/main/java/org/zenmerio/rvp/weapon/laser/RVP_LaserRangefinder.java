/*
 * Helps a vehicle's laser rangefinder choose its weapon and take a range reading. selectedWeapon
 * returns a weapon only when the unit's data reports rangefinder use and its current primary
 * weapon is a machine gun. measure shortens the ray at the first unloaded block, casts a laser
 * beam and turns the hit into a Measurement. For a vehicle hit, the point is moved to the center
 * of a part box when one is found.
 */
package org.zenmerio.rvp.weapon.laser;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.rvp.ext.WeaponUnitDataExt;
import org.zenmerio.rvp.physics.RVP_PhysicsOnlyCollisionHelper;
import org.zenmerio.rvp.util.RVP_WeaponResolveHelper;
import org.zenmerio.rvp.weapon.data.RVP_EnumWeaponKind;
import org.zenmerio.rvp.weapon.data.RVP_WeaponData;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;
import org.zenmerio.vehicle.vehicle.weapon.AbstractVehicleWeapon;

public final class RVP_LaserRangefinder {
   private RVP_LaserRangefinder() {
   }

   @Nullable
   public static AbstractVehicleWeapon<?> selectedWeapon(@Nullable WeaponUnit data) {
      // Gives null for a missing unit, for data without the extension and for units that don't use
      // the rangefinder.
      if (data != null && data.getData() instanceof WeaponUnitDataExt ext && ext.ywzj_rvp$usesLaserRangefinder()) {
         AbstractVehicleWeapon<?> weapon = RVP_WeaponResolveHelper.currentPrimary(data);
         return weapon != null
                 && weapon.getData() instanceof RVP_WeaponData rvpData
                 && rvpData.getWeaponKind() == RVP_EnumWeaponKind.MACHINEGUN
               ? weapon
               : null;
      } else {
         return null;
      }
   }

   @Nullable
   public static RVP_LaserRangefinder.Measurement measure(Level world, AbstractVehicle turretVeh, LivingEntity seat, Vec3 start, Vec3 direction, double maxRange) {
      // Returns null for a non-finite or non-positive range, or when the start block isn't loaded.
      if (Double.isFinite(maxRange) && !(maxRange <= 0.0) && world.m_46805_(BlockPos.m_274446_(start))) {
         Vec3 end = start.m_82549_(direction.m_82490_(maxRange));
         // Walks the block positions along the ray and returns the first one the world reports as
         // not loaded, or null if all are loaded.
         BlockPos unloadedHit = BlockGetter.m_151361_(
            start, end, world, (worldx, pos) -> worldx.m_46805_(pos) ? null : pos.m_7949_(), ignored -> null
         );
         if (unloadedHit != null) {
            // Cuts the range to just short of where the ray enters that block. If the ray misses
            // the block box, the distance from start to itself is 0, and max keeps the range at 0.
            maxRange = Math.max(0.0, start.m_82554_(new AABB(unloadedHit).m_82371_(start, end).orElse(start)) - 0.001);
         }

         RVP_LaserBeam beam = RVP_LaserRaycast.computeBeam(world, turretVeh, seat, start, direction, (float)maxRange, 0.0);
         if (!beam.hitSomething() || beam.smokeBlocked()) {
            // Empty space and smoke-blocked beams give no reading.
            return null;
         } else if (!(beam.hitEntity() instanceof AbstractVehicle vehicle)) {
            return new RVP_LaserRangefinder.Measurement(beam.impactPoint(), null);
         } else if (beam.vehicleHit() != null) {
            // A known hit box gives its center instead of the surface point.
            return new RVP_LaserRangefinder.Measurement(beam.vehicleHit().box().center(), vehicle);
         } else {
            RVP_PhysicsOnlyCollisionHelper.ObbHit part = RVP_PhysicsOnlyCollisionHelper.closestNonPhysicsOnlyHit(
               vehicle, start, beam.impactPoint().m_82549_(direction.m_82490_(0.01))
            );
            return new RVP_LaserRangefinder.Measurement(part == null ? beam.impactPoint() : new Vec3(part.obb().center()), vehicle);
         }
      } else {
         return null;
      }
   }

   /**
    * The measured world point, plus the vehicle hit, or null when the beam hit something else.
    */
   public static record Measurement(Vec3 point, @Nullable AbstractVehicle targetVehicle) {
      @Nullable
      public AbstractVehicle targetVehicle() {
         return targetVehicle;
      }
   }
}
