// Stand-in for the vehicle mod's PlainTextureItem (ywzj_vehicle): an item drawn with a given texture (used as a tab icon).
package org.zenmerio.vehicle.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class PlainTextureItem extends Item {
    public PlainTextureItem(Properties properties) {
        super(properties);
    }

    /** A stack of this item for the given id (the host stack carries no tag, so the id is not stored). */
    public ItemStack createInstance(ResourceLocation id) {
        return new ItemStack(this);
    }
}
