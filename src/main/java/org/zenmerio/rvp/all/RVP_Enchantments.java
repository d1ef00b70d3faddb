/*
 * Registers one chest-armor enchantment, anti_g, through a deferred register under the ywzj_rvp
 * namespace; register must be given the mod event bus for the entry to be created.
 */
package org.zenmerio.rvp.all;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentCategory;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class RVP_Enchantments {
    public static final DeferredRegister<Enchantment> ENCHANTMENTS =
            DeferredRegister.create(ForgeRegistries.ENCHANTMENTS, "ywzj_rvp");

    /**
     * 反重力附魔定义。
     */
    public static final RegistryObject<Enchantment> ANTI_G =
            ENCHANTMENTS.register("anti_g", () -> new Enchantment(
                    Enchantment.Rarity.UNCOMMON,
                    EnchantmentCategory.ARMOR_CHEST,
                    new EquipmentSlot[]{EquipmentSlot.CHEST}) {
                // Constant 3, independent of level.
                @Override
                public int m_6586_() {
                    return 3;
                }

                // Scales linearly with level: level 1 gives 12, level 3 gives 36.
                @Override
                public int m_6183_(int level) {
                    return level * 12;
                }

                // Adds a fixed 15 to m_6183_, so the two values always stay 15 apart; level 3
                // gives 36 + 15 = 51.
                @Override
                public int m_6175_(int level) {
                    return m_6183_(level) + 15;
                }
            });

    /**
     * 在模组事件总线上注册附魔延迟队列。
     */
    public static void register(IEventBus eventBus) {
        ENCHANTMENTS.register(eventBus);
    }
}
