package org.zenmerio.rvp.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import standin.MixinLaunch;

/** Booted through the Mixin launch, as the example is: the vehicle player's turn reaches the mod's bridge. */
class LocalVehiclePlayerViewMixinTest {
    @Test
    void inScopeTheOpticalSightTakesTheTurnAndAnOrdinarySightHandsItBackToTheLook() throws Exception {
        ClassLoader launched = MixinLaunch.start();
        Class<?> hostType = Class.forName("standin.StandInHost", true, launched);
        Object host = hostType.getMethod("get").invoke(null);
        Object local = Class.forName("org.zenmerio.vehicle.vehicle.LocalVehiclePlayer", true, launched).getField("instance").get(null);
        Object player = hostType.getMethod("player").invoke(host);
        for (String vehicle : new String[] {"rvp_test:sight_tank", "rvp_test:scope_tank"}) {
            hostType.getMethod("enterVehicle", String.class).invoke(host, vehicle);
            // The view key: third person, operator, scope.
            hostType.getMethod("pressKey", String.class).invoke(host, "key.ywzj_vehicle.switch_view");
            hostType.getMethod("pressKey", String.class).invoke(host, "key.ywzj_vehicle.switch_view");
            hostType.getMethod("turn", double.class, double.class).invoke(host, 30.0D, 0.0D);
            Object station = local.getClass().getMethod("getWeaponUnit").invoke(local);
            float stationYaw = (float) station.getClass().getMethod("getYAimRot").invoke(station);
            float lookYaw = (float) player.getClass().getMethod("m_146908_").invoke(player);
            if (vehicle.equals("rvp_test:sight_tank")) {
                // 200 turn units at the sight's own rate: the look stays.
                assertEquals(13.125F, stationYaw, 0.01F, "the sight turns");
                assertEquals(0.0F, lookYaw, 0.01F, "the look stays");
            } else {
                // The scope transition hands the turn on through handlePlayerTurn without coming back.
                assertEquals(30.0F, lookYaw, 0.01F, "the look turns");
            }
        }
    }
}
