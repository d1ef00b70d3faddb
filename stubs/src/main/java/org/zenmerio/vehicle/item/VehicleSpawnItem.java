// Stand-in for the vehicle mod's VehicleSpawnItem (ywzj_vehicle): the item that spawns a given vehicle.
package org.zenmerio.vehicle.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class VehicleSpawnItem extends Item {
    public VehicleSpawnItem(Properties properties) {
        super(properties);
    }

    /** A stack of this item for the given id (the host stack carries no tag, so the id is not stored). */
    public ItemStack createInstance(ResourceLocation id) {
        return new ItemStack(this);
    }
}
