/*
 * Lets server and client code treat virtual missiles from RVP_VirtualMissileManager like level
 * entities. It lists them alongside level entities, resolves them by numeric id and adds them to
 * area query results. It also gives their ground height and rewrites radar, weapon and bullet
 * references when one flight's entity is swapped for another. Server-side paths consult the
 * manager, while a client-side resolve is handed to RVP_ClientActionsAccess. Reference rewriting
 * matches entities with sameFlight, by level and UUID, so a replacement carrying a new id still
 * takes over every reference.
 */
package org.zenmerio.rvp.virtualflight.server;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.rvp.client.bridge.RVP_ClientActionsAccess;
import org.zenmerio.rvp.entity.projectile.RVP_BaseBullet;
import org.zenmerio.rvp.util.RVP_ServerVehicleIndex;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.vehicle.part.PartUnit;
import org.zenmerio.vehicle.vehicle.part.RadarUnit;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;

public final class RVP_VirtualMissileTargets {
   private static final boolean VIRTUAL_TARGET_TERRAIN_HEIGHT_ENABLED = false;

   private RVP_VirtualMissileTargets() {
   }

   /**
    * Level entities come first and virtual targets are appended after them.
    */
   public static List<Entity> allEntities(ServerLevel level) {
      List<Entity> entities = new ArrayList<>();
      level.m_142646_().m_142273_().forEach(entities::add);
      entities.addAll(RVP_VirtualMissileManager.targets(level));
      return entities;
   }

   @Nullable
   public static Entity resolve(Level level, int entityId) {
      // A level entity passing m_6084_ wins over any virtual target with the same id.
      Entity entity = level.m_6815_(entityId);
      if (entity != null && entity.m_6084_()) {
         return entity;
      }
      if (level instanceof ServerLevel serverLevel) {
         // Linear scan of the manager's list; on a server level nothing else is tried, so an
         // unmatched id yields null.
         for (Entity virtual : RVP_VirtualMissileManager.targets(serverLevel)) {
            if (virtual.m_19879_() == entityId) {
               return virtual;
            }
         }
         return null;
      }
      // Client levels have no manager list and ask the client bridge instead.
      return RVP_ClientActionsAccess.resolveRemoteRadarTarget(entityId);
   }

   public static List<Entity> merge(Level level, AABB area, List<? extends Entity> base, Predicate<Entity> filter) {
      // Client levels add no virtual candidates, so the result is a copy of base.
      List<? extends Entity> virtual = level instanceof ServerLevel serverLevel ? RVP_VirtualMissileManager.targets(serverLevel) : List.of();
      return mergeCandidates(base, virtual, area, filter);
   }

   public static List<Entity> mergeWithVehicleIndex(Level level, AABB area, List<? extends Entity> base, Predicate<Entity> filter) {
      // Vehicle-index results are merged first, then virtual targets are added to that list.
      return merge(level, area, RVP_ServerVehicleIndex.mergeWithVehicleIndex(level, area, base, filter), filter);
   }

   /**
    * Base entries are copied as given, without area or filter checks. A virtual entity is added
    * only if it passes m_6084_, its id is not yet present, its bounding box meets the area and the
    * filter accepts it. Added ids are recorded, so with base ids {5,7} and virtual ids 7, 9, 9,
    * only one 9 is added.
    */
   static List<Entity> mergeCandidates(List<? extends Entity> base, Iterable<? extends Entity> virtual, AABB area, Predicate<Entity> filter) {
      List<Entity> result = new ArrayList<>(base);
      Set<Integer> ids = new HashSet<>();
      base.forEach(entity -> ids.add(entity.m_19879_()));
      for (Entity entity : virtual) {
         if (entity.m_6084_() && !ids.contains(entity.m_19879_()) && entity.m_20191_().m_82381_(area) && filter.test(entity)) {
            ids.add(entity.m_19879_());
            result.add(entity);
         }
      }
      return result;
   }

   /**
    * Null or any entity other than an RVP_BaseBullet gives false.
    */
   public static boolean ignoresTerrainHeight(@Nullable Entity entity) {
      return entity instanceof RVP_BaseBullet bullet && bullet.isVirtualMidcourseTarget();
   }

   public static int groundHeight(Entity entity, Heightmap.Types heightmap) {
      // Virtual midcourse targets report height 0 here.
      if (ignoresTerrainHeight(entity)) return 0;
      Level level = entity.m_9236_();
      // Virtual midcourse targets may carry their own stored ground height.
      if (entity instanceof RVP_BaseBullet bullet && bullet.isVirtualMidcourseTarget()
            && bullet.getVirtualMidcourseGroundHeight() != null) {
         return bullet.getVirtualMidcourseGroundHeight();
      }
      // Outside loaded chunks, sample the chunk generator's base height instead.
      if (entity instanceof RVP_BaseBullet bullet
            && bullet.isVirtualMidcourseTarget() && level instanceof ServerLevel serverLevel
            && !level.m_46805_(entity.m_20183_())) {
         return serverLevel.m_7726_().m_8481_().m_223221_(entity.m_146903_(), entity.m_146907_(),
            heightmap, serverLevel, serverLevel.m_7726_().m_214994_());
      }
      // Other entities read the live heightmap of their own level at the entity's column.
      return level.m_6924_(heightmap, entity.m_146903_(), entity.m_146907_());
   }

   public static void replaceReferences(Level level, Entity previous, @Nullable Entity replacement) {
      // Client levels are left untouched, and on a server both level and virtual entities are
      // scanned.
      if (level instanceof ServerLevel serverLevel) {
         replaceReferences(allEntities(serverLevel), previous, replacement);
      }
   }

   public static void replaceReferences(Iterable<Entity> entities, Entity previous, @Nullable Entity replacement) {
      for (Entity owner : entities) {
         if (owner instanceof AbstractVehicle vehicle) {
            for (PartUnit<?> part : vehicle.getPartUnits()) {
               if ((Object)part instanceof RadarUnit radar) {
                  // The detected entry is looked up by the old id but changed only if it holds the
                  // same flight, so an unrelated entity that reused the id is kept.
                  RadarUnit.DetectedObject detected = (RadarUnit.DetectedObject)radar.getDetectedEntities().get(previous.m_19879_());
                  if (detected != null && sameFlight(detected.entity, previous)) {
                     // A null replacement removes the entry; otherwise the replacement is detected
                     // under its own id.
                     if (replacement == null) radar.getDetectedEntities().remove(previous.m_19879_());
                     else radar.detect(replacement);
                  }
                  if (sameFlight(radar.getLockedEntity(), previous)) radar.setLockedEntity(replacement);
               } else if (part instanceof WeaponUnit weapon && sameFlight(weapon.getLockedEntity(), previous)) {
                  weapon.setLockedEntity(replacement);
               }
            }
         }
         // Runs for every owner, vehicle or not, so bullets targeting the old flight are
         // redirected or cleared.
         if (owner instanceof RVP_BaseBullet bullet && sameFlight(bullet.getTargetEntity(), previous)) {
            bullet.setTargetEntity(replacement);
         }
      }
   }

   private static boolean sameFlight(@Nullable Entity entity, Entity previous) {
      // Ids are not compared, only the level instance and UUID, so a respawned flight with a new
      // id still matches.
      return entity != null && entity.m_9236_() == previous.m_9236_() && entity.m_20148_().equals(previous.m_20148_());
   }
}
