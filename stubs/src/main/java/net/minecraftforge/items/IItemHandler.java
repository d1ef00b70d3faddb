// Stand-in for Forge's IItemHandler (host): an inventory seen as numbered slots.
package net.minecraftforge.items;

import net.minecraft.world.item.ItemStack;

public interface IItemHandler {
    int getSlots();

    ItemStack getStackInSlot(int slot);

    /** Puts the stack into the slot; returns what did not fit (simulate: change nothing). */
    ItemStack insertItem(int slot, ItemStack stack, boolean simulate);

    /** Takes up to amount items out of the slot; returns what was taken (simulate: change nothing). */
    ItemStack extractItem(int slot, int amount, boolean simulate);
}
