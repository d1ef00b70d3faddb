// Stand-in for Minecraft's EnchantmentHelper (host): reads the enchantments an item stack holds.
package net.minecraft.world.item.enchantment;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.item.ItemStack;

public class EnchantmentHelper {
    /** getItemEnchantmentLevel */
    public static int m_44843_(Enchantment enchantment, ItemStack stack) {
        return stack.m_41619_() ? 0 : stack.enchantments().getOrDefault(enchantment, 0);
    }

    /** getEnchantments */
    public static Map<Enchantment, Integer> m_44831_(ItemStack stack) {
        return stack.m_41619_() ? new LinkedHashMap<>() : new LinkedHashMap<>(stack.enchantments());
    }
}
