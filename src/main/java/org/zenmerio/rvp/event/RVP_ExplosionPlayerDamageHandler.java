package org.zenmerio.rvp.event;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.zenmerio.rvp.weapon.data.RVP_DamageFactor;
import org.zenmerio.rvp.weapon.effects.RVP_ExplosionDamageFactor;

/** Scales server-side vehicle explosion damage by the factor table from
 *  {@link RVP_ExplosionDamageFactor#current()}.
 *
 *  Each target is scaled at most once per server tick; the set of scaled entity ids is
 *  cleared at the end of every tick.
 */
@Mod.EventBusSubscriber(modid = "ywzj_rvp", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RVP_ExplosionPlayerDamageHandler {

    private static final Set<Integer> APPLIED_THIS_TICK = new HashSet<>();

    private RVP_ExplosionPlayerDamageHandler() {}

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        LivingEntity target = event.getEntity();
        if (target.m_9236_().m_5776_()) return;
        if (!"ywzj_vehicle.explosion".equals(event.getSource().m_19385_())) return;
        RVP_DamageFactor table = RVP_ExplosionDamageFactor.current();
        if (table == null) return;
        // Set.add returns false for an id already present, so any further explosion hit on the
        // same target this tick keeps its unscaled amount.
        if (!APPLIED_THIS_TICK.add(target.m_19879_())) return;
        float factor = table.getFactor(target);
        // A factor of 1 would leave the amount unchanged.
        if (factor == 1.0F) return;
        // Clamped at zero so a negative factor never yields negative damage; e.g. 10 * 0.5 = 5.
        event.setAmount(Math.max(0F, event.getAmount() * factor));
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase == TickEvent.Phase.END && !APPLIED_THIS_TICK.isEmpty()) {
            APPLIED_THIS_TICK.clear();
        }
    }
}
