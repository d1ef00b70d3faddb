// Stand-in for Minecraft's EnchantmentCategory (host): which items an enchantment fits.
package net.minecraft.world.item.enchantment;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;

/**
 * Only armor kinds here; Minecraft's enum has many more.
 */
public enum EnchantmentCategory {
    ARMOR(null),
    ARMOR_FEET(EquipmentSlot.FEET),
    ARMOR_LEGS(EquipmentSlot.LEGS),
    ARMOR_CHEST(EquipmentSlot.CHEST),
    ARMOR_HEAD(EquipmentSlot.HEAD);

    private final EquipmentSlot slot;

    EnchantmentCategory(EquipmentSlot slot) {
        this.slot = slot;
    }

    /** canEnchant */
    public boolean m_7454_(Item item) {
        return item != null && item.armorSlot() != null && (slot == null || item.armorSlot() == slot);
    }
}
