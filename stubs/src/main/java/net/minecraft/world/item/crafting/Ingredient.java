// Stand-in for Minecraft's Ingredient (host): the item stacks a recipe slot accepts.
package net.minecraft.world.item.crafting;

import java.util.Arrays;

import net.minecraft.world.item.ItemStack;

public class Ingredient {
    /** EMPTY */
    public static final Ingredient f_43901_ = new Ingredient(new ItemStack[0]);
    private final ItemStack[] items;

    protected Ingredient(ItemStack[] items) {
        this.items = items;
    }

    /** getItems */
    public ItemStack[] m_43908_() {
        return items;
    }
}
