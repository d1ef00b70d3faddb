// Stand-in for the vehicle mod's BaseVehicleWeaponData (ywzj_vehicle): the parsed description of one weapon.
package org.zenmerio.vehicle.custom.weapon.data;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.Ingredient;

public class BaseVehicleWeaponData {
    public ResourceLocation weaponId;

    public Reload reload;

    public ResourceLocation getWeaponId() { return weaponId; }
    public Reload getReload() { return reload; }

    /** How the weapon reloads: time in ticks and the ammo items it takes. */
    public static class Reload {
        public int time;
        public Ingredient ammo = Ingredient.f_43901_;

        public int getTime() { return time; }
        public Ingredient getAmmo() { return ammo; }
    }

    /** Explosion settings of an explosive round. */
    public static class Explosion {
        public float radius;
    }
}
