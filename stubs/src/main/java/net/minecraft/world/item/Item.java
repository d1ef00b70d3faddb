// Stand-in for Minecraft's Item (host): an item kind; armor items name the slot they are worn in.
package net.minecraft.world.item;

import net.minecraft.world.entity.EquipmentSlot;

public class Item {
    /**
     * Ignores its properties, unlike Minecraft's Item.
     */
    public Item(Properties properties) {
    }

    /** Host side: the slot an armor item is worn in, or null for other items. */
    public EquipmentSlot armorSlot() {
        return null;
    }

    public static class Properties {
    }
}
