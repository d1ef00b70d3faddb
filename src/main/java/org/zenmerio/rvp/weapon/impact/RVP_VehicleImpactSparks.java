/*
 * Turns bullet impacts on vehicles or blocks into spark effects and supplies the shared spark
 * numbers. publish and publishBlock pass server-side hits to publishSurface. publishSurface checks
 * the weapon's effect flag, then sends a packet with the hit point, the unit surface normal, the
 * unit incoming direction and the clamped caliber to players within 512 blocks in the same
 * dimension. The size, count, speed and direction helpers all clamp the caliber first, so the
 * sender and any receiver of the packet can get the same numbers.
 */
package org.zenmerio.rvp.weapon.impact;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

import org.zenmerio.rvp.network.RVP_Network;
import org.zenmerio.rvp.network.S2CVehicleImpactSparks;
import org.zenmerio.rvp.weapon.data.RVP_EffectsData;
import org.zenmerio.rvp.weapon.data.RVP_WeaponData;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;

public final class RVP_VehicleImpactSparks {
   /**
    * Radius in blocks around the hit within which players receive the spark packet.
    */
   public static final double VIEW_RANGE = 512.0;
   /**
    * Largest caliber the sanitizer lets through.
    */
   public static final float MAX_CALIBER = 200.0F;

   private RVP_VehicleImpactSparks() {
   }

   /**
    * False when the weapon has no effects data, so a null here just means no sparks.
    */
   public static boolean shouldEmit(RVP_EffectsData effects) {
      return effects != null && effects.isVehicleImpactSparks();
   }

   /**
    * Sends sparks only when the entity hit is a vehicle; hits on other entities are ignored.
    */
   public static void publish(Level world, Entity victim, RVP_WeaponData data, Vec3 blockHit, Vec3 hitNormal, Vec3 incomingDirection) {
      if (victim instanceof AbstractVehicle) {
         publishSurface(world, data, blockHit, hitNormal, incomingDirection);
      }
   }

   public static void publishBlock(Level world, RVP_WeaponData data, Vec3 blockHit, Vec3 hitNormal, Vec3 incomingDirection) {
      publishSurface(world, data, blockHit, hitNormal, incomingDirection);
   }

   /**
    * Works only on a ServerLevel, so calls on a client world send nothing.
    */
   private static void publishSurface(Level world, RVP_WeaponData data, Vec3 blockHit, Vec3 hitNormal, Vec3 incomingDirection) {
      if (world instanceof ServerLevel serverLevel && data != null) {
         RVP_EffectsData effects = data.getEffectsData();
         if (!shouldEmit(effects)) {
            return;
         }

         S2CVehicleImpactSparks packet = new S2CVehicleImpactSparks(serverLevel.m_46472_().m_135782_(), blockHit, outwardNormal(hitNormal), incomingDirection.m_82541_(), sanitizeCaliber(effects.getCaliber()));
         PacketDistributor.TargetPoint target = new PacketDistributor.TargetPoint(blockHit.f_82479_, blockHit.f_82480_, blockHit.f_82481_, 512.0, serverLevel.m_46472_());
         RVP_Network.CHANNEL.send(PacketDistributor.NEAR.with(() -> {
            return target;
         }), packet);
      }
   }

   /**
    * NaN, infinities, zero and negative values become 7.62; other values are clamped to 1..200,
    * e.g. 250 gives 200 and 0.5 gives 1.
    */
   public static float sanitizeCaliber(float caliber) {
      return !Float.isFinite(caliber) || !(caliber > 0.0F) ? 7.62F : Math.max(1.0F, Math.min(200.0F, caliber));
   }

   public static float sparkSize(float caliber) {
      // Grows with the square root of caliber, e.g. 125 gives 0.035 + 0.095 * 1 = 0.13.
      return 0.035F + 0.095F * (float)Math.sqrt((double)(sanitizeCaliber(caliber) / 125.0F));
   }

   public static int sparkCount(float caliber) {
      // For example, 125 gives 5 + 25 = 30 sparks, and the 7.62 default gives 5 + round(1.524) =
      // 7.
      return 5 + Math.round(sanitizeCaliber(caliber) / 5.0F);
   }

   public static double sparkSpeed(float caliber) {
      // For example, 125 gives 0.58 + 0.36 * 1 = 0.94.
      return 0.58 + 0.36 * Math.sqrt(sanitizeCaliber(caliber) / 125.0);
   }

   public static Vec3 outwardNormal(Vec3 hitNormal) {
      // A near-zero normal can't be normalized, so straight up is used instead.
      return hitNormal.m_82556_() > 1.0E-12 ? hitNormal.m_82541_() : new Vec3(0.0, 1.0, 0.0);
   }

   // Samples a direction in a cone around the reflected incoming direction, kept on the outer side of the surface.
   public static Vec3 sparkDirection(Vec3 hitNormal, Vec3 incomingDirection, double cosExponentU, double angleV) {
      Vec3 normal = outwardNormal(hitNormal);
      // A zero incoming direction is treated as a hit straight into the surface.
      Vec3 incoming = incomingDirection.m_82556_() > 1.0E-12 ? incomingDirection.m_82541_() : normal.m_82490_(-1.0);
      // Flips the normal so that it faces back against the incoming ray.
      if (incoming.m_82526_(normal) > 0.0) {
         normal = normal.m_82490_(-1.0);
      }

      double cosAngleOfIncidence = Math.max(0.0, Math.min(1.0, -incoming.m_82526_(normal)));
      // Reflects the incoming ray across the surface (d + 2 cos n) to give the cone axis.
      Vec3 center = incoming.m_82549_(normal.m_82490_(2.0 * cosAngleOfIncidence)).m_82541_();
      // Picks a helper axis that is not nearly parallel to the center, so the cross product used
      // for the tangent does not collapse to zero.
      Vec3 axisHelper = Math.abs(center.f_82480_) < 0.9 ? new Vec3(0.0, 1.0, 0.0) : new Vec3(1.0, 0.0, 0.0);
      Vec3 tangent = center.m_82537_(axisHelper).m_82541_();
      Vec3 bitangent = center.m_82537_(tangent);
      // The cone widens from 12 degrees for grazing hits to 60 degrees for head-on hits.
      double maxCone = Math.toRadians(12.0 + 48.0 * cosAngleOfIncidence);
      // A u of 0 gives the cone axis and a u of 1 gives the cone edge; angleV 0..1 sets the angle
      // around the axis.
      double cosSpread = 1.0 - cosExponentU * (1.0 - Math.cos(maxCone));
      double sinSpread = Math.sqrt(1.0 - cosSpread * cosSpread);
      double angle = Math.PI * 2 * angleV;
      Vec3 sparkDirection = center.m_82490_(cosSpread).m_82549_(tangent.m_82490_(sinSpread * Math.cos(angle))).m_82549_(bitangent.m_82490_(sinSpread * Math.sin(angle)));
      double outwardDot = sparkDirection.m_82526_(normal);
      // A spark that points into the surface is mirrored across the surface plane.
      if (outwardDot < 0.0) {
         sparkDirection = sparkDirection.m_82546_(normal.m_82490_(2.0 * outwardDot));
      }

      return sparkDirection.m_82541_();
   }
}
