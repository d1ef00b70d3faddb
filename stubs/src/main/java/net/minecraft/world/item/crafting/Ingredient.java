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

    /** of(stacks) */
    public static Ingredient m_43927_(ItemStack... stacks) {
        return stacks.length == 0 ? f_43901_ : new Ingredient(Arrays.stream(stacks).filter(s -> !s.m_41619_()).toArray(ItemStack[]::new));
    }

    /** getItems */
    public ItemStack[] m_43908_() {
        return items;
    }
}
