/*
 * Finds explosions that are the destruction blast of a vehicle attacked during the same server
 * tick. When one is found, it queues the vehicle for a self-destruct cook-off and publishes a
 * shockwave sized from the vehicle's main OBB. onVehicleAttack gathers server-side, whole,
 * not-yet-destroyed vehicles as candidates. onExplosionStart, running at lowest priority, matches
 * an explosion to a candidate that is now destroyed and sits at the blast's exact position. At the
 * END of the tick, queued carriers are detonated in up to 32 passes, and both collections are
 * cleared, so an attack and its blast must fall in the same tick.
 */
package org.zenmerio.rvp.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.zenmerio.rvp.weapon.core.RVP_VehicleSelfDestructService;
import org.zenmerio.rvp.weapon.visual.RVP_AutomaticShockwaveService;
import org.zenmerio.rvp.weapon.visual.api.RVP_VisualEffectEvent;
import org.zenmerio.vehicle.api.event.VehicleAttackEvent;
import org.zenmerio.vehicle.entity.misc.VehiclePart;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.vehicle.structure.VehicleCubeOBB;

@Mod.EventBusSubscriber(modid = "ywzj_rvp", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RVP_DestroyedVehicleExplosionHandler {

  /**
   * Keyed by UUID, so repeated attacks on one vehicle keep a single entry.
   */
  private static final Map<UUID, AbstractVehicle> ATTACK_CANDIDATES = new HashMap<>();
  private static final List<AbstractVehicle> SELF_DESTRUCT_COOK_OFF = new ArrayList<>();

  /**
   * A squared tolerance of 1.0E-8 means the positions must be within 1.0E-4 of each other.
   */
  private static final double POSITION_TOLERANCE_SQUARED = 1.0E-8D;

  private RVP_DestroyedVehicleExplosionHandler() {
  }

  @SubscribeEvent
  public static void onVehicleAttack(VehicleAttackEvent event) {
    AbstractVehicle vehicle = event.getVehicle();
    if (vehicle == null) {
      return;
    }

    if (vehicle instanceof VehiclePart) {
      return;
    }

    if (vehicle.m_9236_().m_5776_()) {
      return;
    }

    if (vehicle.isDestroyed()) {
      return;
    }

    ATTACK_CANDIDATES.put(vehicle.m_20148_(), vehicle);
  }

  @SubscribeEvent(priority = EventPriority.LOWEST)
  public static void onExplosionStart(ExplosionEvent.Start event) {
    if (!(event.getLevel() instanceof ServerLevel level)) {
      return;
    }

    Explosion explosion = event.getExplosion();
    Vec3 explosionPosition = explosion.getPosition();

    // an explosion exactly at an attacked vehicle that is now destroyed is its destruction blast
    AbstractVehicle destroyed = findDestroyedVehicle(explosionPosition, level);
    if (destroyed == null) {
      return;
    }

    // The vehicle is queued before the OBB check, so a vehicle without a main OBB still cooks off
    // but gets no shockwave.
    SELF_DESTRUCT_COOK_OFF.add(destroyed);

    VehicleCubeOBB cubeOBB = destroyed.getMainCubeOBB();
    if (cubeOBB == null) {
      return;
    }

    // The shockwave radius is half the OBB depth; for example, a depth of 6 gives a radius of 3.
    float radius = (float) cubeOBB.depth / 2.0F;
    RVP_VisualEffectEvent shockwave =
      RVP_AutomaticShockwaveService.prepareForVehicleDestruction(level, explosionPosition, radius);
    RVP_AutomaticShockwaveService.publish(level, shockwave, false);
  }

  @SubscribeEvent
  public static void onServerTick(TickEvent.ServerTickEvent event) {
    if (event.phase != TickEvent.Phase.END) {
      return;
    }

    // Each pass works on a copy of the queue. Vehicles queued during the detonations run in a
    // later pass, which stops nested blasts from looping forever.
    for (int pass = 0; pass < 32 && !SELF_DESTRUCT_COOK_OFF.isEmpty(); pass++) {
      List<AbstractVehicle> carriers = new ArrayList<>(SELF_DESTRUCT_COOK_OFF);
      SELF_DESTRUCT_COOK_OFF.clear();
      for (AbstractVehicle carrier : carriers) {
        RVP_VehicleSelfDestructService.detonateOnCarrierDestroyed(carrier);
      }
    }
    // Anything still queued after 32 passes is dropped.
    SELF_DESTRUCT_COOK_OFF.clear();

    // Candidates are only good for the tick they were attacked in.
    ATTACK_CANDIDATES.clear();
  }

  private static AbstractVehicle findDestroyedVehicle(Vec3 explosionPosition, ServerLevel level) {
    Iterator<Map.Entry<UUID, AbstractVehicle>> iterator = ATTACK_CANDIDATES.entrySet().iterator();
    while (iterator.hasNext()) {
      Map.Entry<UUID, AbstractVehicle> entry = iterator.next();
      AbstractVehicle vehicle = entry.getValue();

      // Vehicle parts are dropped for good rather than skipped.
      if (vehicle instanceof VehiclePart) {
        iterator.remove();
        continue;
      }

      // Candidates from other levels stay for the rest of the tick, since they may match an
      // explosion there.
      if (vehicle.m_9236_() != level) {
        continue;
      }
      if (!vehicle.isDestroyed()) {
        continue;
      }
      if (vehicle.m_20182_().m_82557_(explosionPosition) > POSITION_TOLERANCE_SQUARED) {
        continue;
      }

      // The match is removed, so each vehicle pairs with at most one explosion.
      iterator.remove();
      return vehicle;
    }

    return null;
  }
}
