/*
 * Adjusts the local player's stamina for the ANTI_G enchantment on the client, and adds a tooltip
 * warning when that enchantment is on the wrong item. After each END-phase client tick, it reads
 * the ANTI_G level from the local player's chest item. If the overload config is on and the player
 * still has control, RVP_AntiGSuitLogic.compensate turns stamina, current G, that level and the
 * config capacity multiplier into a new stamina value. The tooltip handler adds a gray translated
 * line to any stack that carries ANTI_G but is not chest armor.
 */
package org.zenmerio.rvp.client.handler;

import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentCategory;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.common.Mod;

import org.zenmerio.rvp.all.RVP_Enchantments;
import org.zenmerio.vehicle.all.AllConfigs;
import org.zenmerio.vehicle.vehicle.LocalVehiclePlayer;

@Mod.EventBusSubscriber(value = Dist.CLIENT, modid = "ywzj_rvp", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class RVP_AntiGSuitHandler {
    /**
     * Lowest priority with receiveCanceled means this runs after higher-priority listeners on the
     * Forge bus, and still runs when one of them cancelled the event.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onPlayerTickEnd(TickEvent.PlayerTickEvent event) {
        // PlayerTickEvent fires in both START and END phases and on both logical sides, so without
        // this filter the compensation would run more than once per tick.
        if (event.side != LogicalSide.CLIENT || event.phase != TickEvent.Phase.END)
            return;

        LocalVehiclePlayer localPlayer = LocalVehiclePlayer.instance;
        Player player = event.player;
        // Other players in the client world also fire this event; only the player held by
        // LocalVehiclePlayer owns the stamina that is changed below.
        if (player == null || player != localPlayer.getPlayer())
            return;

        if (!AllConfigs.common.overload.get())
            return;

        // While lostControl is set, stamina is left as it is.
        if (localPlayer.lostControl)
            return;

        ItemStack chest = player.m_6844_(EquipmentSlot.CHEST);
        int level = EnchantmentHelper.m_44843_(RVP_Enchantments.ANTI_G.get(), chest);
        // A level of zero or below means the chest item has no ANTI_G, so there is nothing to
        // compensate.
        if (level <= 0) return;

        float capacityMultiplier = AllConfigs.common.overloadCapacityMultiplier.get().floatValue();
        // The value returned by compensate replaces the stamina outright rather than being added
        // to it.
        localPlayer.stamina = RVP_AntiGSuitLogic.compensate(
                localPlayer.stamina,
                localPlayer.currentG,
                level,
                capacityMultiplier
        );
    }

    @SubscribeEvent
    public static void onItemTooltip(ItemTooltipEvent event) {
        List<Component> tooltip = event.getToolTip();
        if (tooltip == null) return;
        ItemStack stack = event.getItemStack();
        if (stack.m_41619_()) return;

        Map<Enchantment, Integer> enchants = EnchantmentHelper.m_44831_(stack);
        // Stacks without ANTI_G get no extra tooltip line.
        if (!enchants.containsKey(RVP_Enchantments.ANTI_G.get())) return;

        // Only warn when the enchantment sits on something other than chest armor
        if (EnchantmentCategory.ARMOR_CHEST.m_7454_(stack.m_41720_())) return;

        tooltip.add(Component.m_237115_("tips.ywzj_rvp.anti_g.chest_only").m_130940_(ChatFormatting.GRAY));
    }

}
