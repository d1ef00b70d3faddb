// Stand-in for the vehicle mod's AllItems (ywzj_vehicle): the vehicle mod's item registry entries.
package org.zenmerio.vehicle.all;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

import org.zenmerio.vehicle.item.PlainTextureItem;
import org.zenmerio.vehicle.item.VehicleSpawnItem;

public class AllItems {
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(new ResourceLocation("item"), "ywzj_vehicle");

    public static final RegistryObject<Item> PLAIN_TEXTURE_ITEM = ITEMS.register("plain_texture_item", () -> new PlainTextureItem(new Item.Properties()));
    public static final RegistryObject<Item> VEHICLE_SPAWN_ITEM = ITEMS.register("vehicle_spawn_item", () -> new VehicleSpawnItem(new Item.Properties()));
    public static final RegistryObject<Item> MODDING_TOOL = ITEMS.register("modding_tool", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> AMMO_CREATIVE = ITEMS.register("ammo_creative", () -> new Item(new Item.Properties()));
}
