/*
 * Boots the host through the Mixin launch, enters a tank, and presses the thermal imaging key. The
 * check is that the mod's night vision state turns on, through classes loaded by the launched
 * loader.
 */
package org.zenmerio.rvp.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import standin.MixinLaunch;

/** The host booted through the Mixin launch, as the example is: the mixins give a station its rvp_ keys. */
class RVP_MixinLaunchTest {
    @Test
    void aStationsNightVisionKeyTurnsNightVisionOn() throws Exception {
        // Every class is reached by reflection through the launched loader, so the mixed-in
        // versions are the ones that run.
        ClassLoader launched = MixinLaunch.start();
        Class<?> hostType = Class.forName("standin.StandInHost", true, launched);
        Object host = hostType.getMethod("get").invoke(null);
        hostType.getMethod("enterVehicle", String.class).invoke(host, "rvp_test:nv_tank");
        hostType.getMethod("pressKey", String.class).invoke(host, "key.ywzj_vehicle.toggle_thermal_imaging");
        // rvp_with_night_vision on the station, read through WeaponUnitPojoMixin, lets the vision key act.
        assertEquals(true, Class.forName("org.zenmerio.rvp.client.state.RVP_NvgState", true, launched)
                .getMethod("isThirdPersonEnabled").invoke(null));
    }
}
