/*
 * Every few server ticks, sends each player the virtual missiles that radars on the vehicle they
 * ride, or on its linked relay vehicle, can report. onServerTick calls syncLevel for each level,
 * and syncLevel gathers targets through appendTargets. It compares them with the PREVIOUS_TARGETS
 * snapshot stored for that player and sends one S2CVirtualMissileTargets packet. The packet
 * carries the targets' NBT snapshots and the ids that again resolve to an entity in the level.
 * PREVIOUS_TARGETS is shared static state that is replaced after each send, dropped on logout and
 * cleared when the server stops.
 */
package org.zenmerio.rvp.virtualflight.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

import org.zenmerio.rvp.entity.projectile.RVP_MissileEntity;
import org.zenmerio.rvp.network.RVP_Network;
import org.zenmerio.rvp.network.S2CVirtualMissileTargets;
import org.zenmerio.rvp.radar.RVP_ExternalRadarLinkHelper;
import org.zenmerio.rvp.radar.RVP_RadarScanHelper;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.vehicle.part.PartUnit;
import org.zenmerio.vehicle.vehicle.part.RadarUnit;

@Mod.EventBusSubscriber(modid = "ywzj_rvp", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RVP_VirtualMissileTargetSync {
   private static final int SYNC_INTERVAL_TICKS = 2;
   /**
    * Maps player UUID to the missiles in that player's last packet (entity id to missile UUID), so
    * the next pass can tell which dropped ids resolve again.
    */
   private static final Map<UUID, Map<Integer, UUID>> PREVIOUS_TARGETS = new HashMap<>();

   private RVP_VirtualMissileTargetSync() {
   }

   @SubscribeEvent(priority = EventPriority.LOWEST)
   public static void onServerTick(TickEvent.ServerTickEvent event) {
      // Runs only in the END phase and when the counter divides by the interval: with 2, counter
      // 10 syncs and 11 is skipped.
      if (event.phase == TickEvent.Phase.END && event.getServer().m_129921_() % SYNC_INTERVAL_TICKS == 0) {
         for (ServerLevel level : event.getServer().m_129785_()) {
            syncLevel(level);
         }
      }
   }

   public static void syncLevel(ServerLevel level) {
      // Fetched once per level and shared by every player in it.
      List<RVP_MissileEntity> virtual = RVP_VirtualMissileManager.targets(level);
      for (ServerPlayer player : level.m_6907_()) {
         // Keying by id lets a missile seen by both the own vehicle and the relay appear once, and
         // keeps the order in which missiles were first found.
         Map<Integer, Entity> reportable = new LinkedHashMap<>();
         if (player.m_20202_() instanceof AbstractVehicle vehicle) {
            appendTargets(vehicle, virtual, reportable);
            RVP_ExternalRadarLinkHelper.getLinkedRelayVehicle(vehicle).ifPresent(relay -> appendTargets(relay, virtual, reportable));
         }
         Map<Integer, UUID> previous = PREVIOUS_TARGETS.getOrDefault(player.m_20148_(), Map.of());
         // Players with nothing now and nothing before get no packet, but a player who had targets
         // gets one more packet with an empty list, and the empty map stored after it stops later
         // sends.
         if (reportable.isEmpty() && previous.isEmpty()) {
            continue;
         }

         // Previously reported ids that now belong to a live real entity again
         Set<Integer> restored = new HashSet<>();
         previous.forEach((id, uuid) -> {
            if (!reportable.containsKey(id)) {
               Entity entity = level.m_8791_(uuid);
               // An id counts as restored only if its stored UUID resolves in this level, passes
               // m_6084_ and still has the same id: with previous {42 to U} and 42 not reportable,
               // an entity U with id 42 puts 42 in restored.
               if (entity != null && entity.m_6084_() && entity.m_19879_() == id) {
                  restored.add(id);
               }
            }
         });

         List<S2CVirtualMissileTargets.Entry> snapshots = new ArrayList<>();
         Map<Integer, UUID> current = new HashMap<>();
         reportable.values()
            .forEach(
               entity -> {
                  // The cast holds because appendTargets only inserts RVP_MissileEntity values.
                  RVP_MissileEntity missile = (RVP_MissileEntity)entity;
                  CompoundTag nbt = new CompoundTag();
                  // Both writers fill the same tag, and writeData runs second, so its keys win on
                  // any clash.
                  missile.m_20240_(nbt);
                  missile.writeData(nbt);
                  snapshots.add(
                     new S2CVirtualMissileTargets.Entry(
                        missile.m_19879_(), nbt, RVP_VirtualMissileTargets.groundHeight(missile, Heightmap.Types.MOTION_BLOCKING)
                     )
                  );
                  current.put(missile.m_19879_(), missile.m_20148_());
               }
            );
         // The new map replaces the old one wholesale, so the next pass compares against this
         // packet only.
         PREVIOUS_TARGETS.put(player.m_20148_(), current);
         RVP_Network.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new S2CVirtualMissileTargets(level.m_46472_().m_135782_(), snapshots, restored));
      }
   }

   private static void appendTargets(AbstractVehicle vehicle, List<RVP_MissileEntity> virtual, Map<Integer, Entity> reportable) {
      // Destroyed or unpowered vehicles add nothing, even with radars switched on.
      if (!vehicle.isDestroyed() && vehicle.hasPower()) {
         for (PartUnit<?> part : vehicle.getPartUnits()) {
            if ((Object)part instanceof RadarUnit radar
               && radar.isOn()
               && !RVP_RadarScanHelper.isVehicleOnly(radar)) {
               for (RVP_MissileEntity bullet : virtual) {
                  // A missile is reported if it is inside the radar's illumination envelope or
                  // already sits in the radar's detected map under its id; several radars
                  // reporting the same id still leave one entry.
                  if (RVP_RadarScanHelper.isWithinIlluminationEnvelope(radar, bullet) || radar.getDetectedEntities().containsKey(bullet.m_19879_())) {
                     reportable.put(bullet.m_19879_(), bullet);
                  }
               }
            }
         }
      }
   }

   @SubscribeEvent
   public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
      // Stops a player who rejoins from being compared against a stale snapshot.
      PREVIOUS_TARGETS.remove(event.getEntity().m_20148_());
   }

   @SubscribeEvent
   public static void onStopped(ServerStoppedEvent event) {
      PREVIOUS_TARGETS.clear();
   }
}
