// Stand-in for the vehicle mod's AllKeys (ywzj_vehicle): the vehicle key mappings (unbound here but the seeker key,
// on R, and the thermal key, on N).
package org.zenmerio.vehicle.all;

import net.minecraft.client.KeyMapping;

public class AllKeys {
    private static final String CATEGORY = "key.categories.ywzj_vehicle";

    public static final KeyMapping MAIN_WEAPON_SHOOT = key("main_weapon_shoot");
    public static final KeyMapping SECONDARY_WEAPON_SHOOT = key("secondary_weapon_shoot");
    public static final KeyMapping TOGGLE_SEEKER = new KeyMapping("key.ywzj_vehicle.toggle_seeker", 82, CATEGORY);
    public static final KeyMapping TOGGLE_HOVER_MODE = key("toggle_hover_mode");
    public static final KeyMapping FIRE_CONTROL_LOCK = key("fire_control_lock");
    public static final KeyMapping TOGGLE_THERMAL_IMAGING = new KeyMapping("key.ywzj_vehicle.toggle_thermal_imaging", 78, CATEGORY);
    public static final KeyMapping INSPECT_VEHICLE = key("inspect_vehicle");
    public static final KeyMapping SWITCH_VIEW = key("switch_view");

    private static KeyMapping key(String name) {
        return new KeyMapping("key.ywzj_vehicle." + name, -1, CATEGORY);
    }
}
