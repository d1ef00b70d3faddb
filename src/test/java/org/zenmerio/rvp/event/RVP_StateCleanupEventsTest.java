/*
 * Checks that RVP_StateCleanupEvents drops entries from static tables keyed by a player's or a
 * vehicle's UUID when that player logs out, the vehicle is removed or the server stops. Logout is
 * posted on the Forge bus, while the server stop calls the handler directly. The vehicle is placed
 * with the spawn helper from the explosion handler test. Entries under other keys must survive a
 * logout. Because the tables outlive each test, the test removes its own leftover entry
 * afterwards.
 */
package org.zenmerio.rvp.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;

import org.junit.jupiter.api.Test;
import org.zenmerio.rvp.guidance.saclos.RVP_SaclosOperatorSession;
import org.zenmerio.rvp.weapon.damage.RVP_VehicleHitboxFactorManager;
import org.zenmerio.rvp.weapon.gps.GPSTargetManager;
import org.zenmerio.rvp.vehicle.BoneModuleType;
import org.zenmerio.rvp.vehicle.RVP_BoneModuleStateTable;

import standin.StandInHost;
import standin.StandInVehicle;

import static org.zenmerio.rvp.event.RVP_DestroyedVehicleExplosionHandlerTest.spawn;

/** Static per-player and per-vehicle tables are dropped when what they key on goes. */
class RVP_StateCleanupEventsTest {
    @Test
    void logoutDropsThePlayersEntriesOnly() {
        ServerPlayer player = StandInHost.get().player();
        UUID other = UUID.randomUUID();
        // One entry for the player and one for a random other UUID, so the logout can be shown to
        // remove only the player's.
        GPSTargetManager.set(player.m_20148_(), Vec3.f_82478_);
        GPSTargetManager.set(other, Vec3.f_82478_);
        RVP_SaclosOperatorSession.setDesignation(player.m_20148_(), true, Vec3.f_82478_);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        assertNull(GPSTargetManager.get(player.m_20148_()));
        assertNull(RVP_SaclosOperatorSession.designation(player.m_20148_(), 60_000L));
        assertNotNull(GPSTargetManager.get(other));
        // Removed by hand, because the static table would otherwise keep it into later tests.
        GPSTargetManager.remove(other);
    }

    @Test
    void aLeavingVehicleLosesItsBoneDamageAndServerStopClearsEveryTable() {
        StandInHost host = StandInHost.get();
        StandInVehicle vehicle = spawn("rvp_test:ew_tank", host.player().m_20182_().m_82520_(0.0D, 0.0D, 40.0D));
        // 60 damage to the jammer bone leaves exactly one inactive module recorded for this
        // vehicle.
        RVP_VehicleHitboxFactorManager.INSTANCE.recordBoneDamage(vehicle, "jammer", 60.0F);
        assertEquals(1, RVP_BoneModuleStateTable.getInactiveModules(vehicle.m_20148_()).size());
        // Removing the vehicle is enough to clear its module entry; nothing else is called.
        vehicle.m_146870_();
        assertEquals(0, RVP_BoneModuleStateTable.getInactiveModules(vehicle.m_20148_()).size());

        // A random GPS entry, plus a kept UUID placed in both tables; after the stop neither table
        // may hold the kept UUID.
        GPSTargetManager.set(UUID.randomUUID(), Vec3.f_82478_);
        UUID kept = UUID.randomUUID();
        RVP_BoneModuleStateTable.setInactive(kept, "jammer", java.util.Set.of(BoneModuleType.ECM_ACTIVE));
        GPSTargetManager.set(kept, Vec3.f_82478_);
        // Called directly: posting a server stop would reset every other part's state in this shared host.
        RVP_StateCleanupEvents.onServerStopping(new ServerStoppingEvent(host.server()));
        assertNull(GPSTargetManager.get(kept));
        assertEquals(0, RVP_BoneModuleStateTable.getInactiveModules(kept).size());
    }
}
