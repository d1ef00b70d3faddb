/*
 * Boots the host through the Mixin launch and turns the view of two tanks in scope, reaching every
 * class through the launched loader by reflection. For each tank the view key is pressed twice and
 * a 30° turn is applied. The station's aim yaw must reflect the sight's own rate on one tank and
 * the full turn on the other. The player's look yaw must stay put, because the turn goes to the
 * weapon station.
 */
package org.zenmerio.rvp.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import standin.MixinLaunch;

/** Booted through the Mixin launch, as the example is: the vehicle player's turn reaches the mod's bridge. */
class LocalVehiclePlayerViewMixinTest {
    @Test
    void inScopeTheTurnTurnsTheOpticalSightAndAnOrdinarySight() throws Exception {
        // Classes from the test's own loader would be separate copies without the mixins, so
        // everything after this goes through the launched loader.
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
            // A 30° yaw turn, with no pitch.
            hostType.getMethod("turn", double.class, double.class).invoke(host, 30.0D, 0.0D);
            Object station = local.getClass().getMethod("getWeaponUnit").invoke(local);
            float stationYaw = (float) station.getClass().getMethod("getYAimRot").invoke(station);
            float lookYaw = (float) player.getClass().getMethod("m_146908_").invoke(player);
            // The sight turns 200 turn units at its own rate; the scope transition hands an ordinary sight's turn
            // to the vehicle mod through handlePlayerTurn, without coming back into the bridge.
            assertEquals(vehicle.equals("rvp_test:sight_tank") ? 13.125F : 30.0F, stationYaw, 0.01F, vehicle);
            assertEquals(0.0F, lookYaw, 0.01F, "the look stays");
        }
    }
}
