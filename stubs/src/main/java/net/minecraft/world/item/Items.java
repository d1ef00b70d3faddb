// Stand-in for Minecraft's Items (host): the vanilla items a player of the example is given by command.
package net.minecraft.world.item;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;

public class Items {
    public static final Item IRON_CHESTPLATE = new Item(new Item.Properties()) {
        @Override
        public EquipmentSlot armorSlot() {
            return EquipmentSlot.CHEST;
        }
    };

    /** Host side: every stand-in item by id, for the item registry. */
    public static Map<ResourceLocation, Item> all() {
        return Map.of(new ResourceLocation("iron_chestplate"), IRON_CHESTPLATE);
    }
}
