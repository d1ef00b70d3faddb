/*
 * Sums the damage each living entity takes from this mod's weapons during a server tick, then
 * sends one damage-number packet for it at the end of the tick. onLivingHurt records the entity's
 * health at its first qualifying hit and adds up the amounts. The END phase of the server tick
 * empties the map and sends packets to clients within BROADCAST_RANGE of a point just above the
 * entity. The shown value is the health actually lost, or the summed amount when no health was
 * lost.
 */
package org.zenmerio.rvp.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

import org.zenmerio.rvp.entity.projectile.RVP_BaseBullet;
import org.zenmerio.rvp.network.RVP_Network;
import org.zenmerio.rvp.network.S2CDamageNumber;
import org.zenmerio.rvp.weapon.effects.RVP_ExplosionDamageFactor;

@Mod.EventBusSubscriber(modid = "ywzj_rvp", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RVP_DamageNumberHandler {

  /**
   * Holds one entry per damaged entity, and each entry lasts only until the next END tick.
   */
  private static final Map<LivingEntity, Pending> PENDING = new HashMap<>();

  private static final double BROADCAST_RANGE = 96.0D;

  private RVP_DamageNumberHandler() {
  }

  private static final class Pending {
    private final LivingEntity target;
    private final float healthBefore;
    private float summedAmount;

    private Pending(LivingEntity target) {
      this.target = target;
      // The health is taken once, at the first qualifying hit of the tick, so later hits in the
      // same tick only add to summedAmount.
      this.healthBefore = target.m_21223_();
    }
  }

  @SubscribeEvent
  public static void onLivingHurt(LivingHurtEvent event) {
    LivingEntity entity = event.getEntity();
    if (entity.m_9236_().m_5776_() || event.getAmount() <= 0.0F) {
      return;
    }
    if (!isRvpWeaponDamage(event.getSource())) {
      return;
    }
    Pending pending = PENDING.get(entity);
    if (pending == null) {
      pending = new Pending(entity);
      PENDING.put(entity, pending);
    }
    // Several hits in one tick add up; for example, 4 and 3 give 7.
    pending.summedAmount += event.getAmount();
  }

  @SubscribeEvent
  public static void onServerTick(TickEvent.ServerTickEvent event) {
    if (event.phase != TickEvent.Phase.END || PENDING.isEmpty()) {
      return;
    }
    flush();
  }

  private static void flush() {
    if (PENDING.isEmpty()) {
      return;
    }
    // The map is copied and cleared before sending, so damage logged during the sends starts new
    // entries for the next tick.
    List<Pending> snapshot = new ArrayList<>(PENDING.values());
    PENDING.clear();

    for (Pending pending : snapshot) {
      LivingEntity entity = pending.target;
      if (!(entity.m_9236_() instanceof ServerLevel level)) {
        continue;
      }
      float actual = pending.healthBefore - entity.m_21223_();
      // For example, health going from 20 to 14 shows 6. If health did not drop but 5 was summed,
      // it shows 5.
      float display = actual > 0.0F ? actual : pending.summedAmount;
      if (display <= 0.0F) {
        continue;
      }
      // The number appears 0.35 above the top of the entity's box.
      Vec3 point = new Vec3(entity.m_20185_(),
        entity.m_20186_() + entity.m_20206_() + 0.35D,
        entity.m_20189_());
      RVP_Network.CHANNEL.send(
        PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(
          point.f_82479_, point.f_82480_, point.f_82481_,
          BROADCAST_RANGE, level.m_46472_())),
        S2CDamageNumber.of(point.f_82479_, point.f_82480_, point.f_82481_, display));
    }
  }

  private static boolean isRvpWeaponDamage(DamageSource source) {
    if (source.m_7640_() instanceof RVP_BaseBullet) {
      return true;
    }
    // Explosion damage with this message id counts only while an explosion damage factor is
    // current.
    if ("ywzj_vehicle.explosion".equals(source.m_19385_())) {
      return RVP_ExplosionDamageFactor.current() != null;
    }
    return false;
  }
}
