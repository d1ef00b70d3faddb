/*
 * Drives the destroyed-vehicle handlers through Forge's event bus on the shared StandInHost. A
 * blast counts only if, within one tick, the vehicle gets a VehicleAttackEvent, is marked
 * destroyed, and has an ExplosionEvent.Start posted at its position. The helpers spawn vehicles,
 * post that blast, and count logged packet lines by name; the other event tests reuse spawn and
 * packets. The effects split across the tick: the shockwave packet can be counted right after the
 * blast, but the wreck state, the UAV's removal and its terminal mark only appear after the next
 * host tick.
 */
package org.zenmerio.rvp.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.ExplosionEvent;

import org.junit.jupiter.api.Test;
import org.zenmerio.rvp.uav.RVP_DeployableUavStateSavedData;
import org.zenmerio.rvp.uav.RVP_UavTerminalEntitySavedData;
import org.zenmerio.vehicle.api.event.VehicleAttackEvent;

import standin.HostLog;
import standin.StandInHost;
import standin.StandInVehicle;

/** A vehicle destroyed by an attack: its blast sends a shockwave, its wreck cooks off, its UAV self-destructs. */
public class RVP_DestroyedVehicleExplosionHandlerTest {
    /**
     * Builds a vehicle of the given id in the level the host's server returns, moves it to at and
     * adds it to that level. Because the host is shared, the vehicle stays there until a test
     * removes it.
     */
    public static StandInVehicle spawn(String id, Vec3 at) {
        ServerLevel level = StandInHost.get().server().m_129783_();
        StandInVehicle vehicle = StandInVehicle.create(level, new ResourceLocation(id));
        vehicle.m_146884_(at);
        level.m_7967_(vehicle);
        return vehicle;
    }

    /**
     * Counts log lines that mark a packet and contain the name with a space on each side, so a
     * name cannot match inside a longer one. Clear HostLog first, or packets from earlier tests
     * are counted as well.
     */
    public static long packets(String name) {
        return HostLog.lines().stream().filter(line -> line.contains("[packet") && line.contains(" " + name + " ")).count();
    }

    /**
     * Posts an ExplosionEvent.Start of strength 4 centred exactly on the vehicle's current
     * position, because the handler matches blasts to vehicles by position.
     */
    static void blastAt(StandInVehicle vehicle) {
        ServerLevel level = (ServerLevel) vehicle.m_9236_();
        Vec3 at = vehicle.m_20182_();
        MinecraftForge.EVENT_BUS.post(new ExplosionEvent.Start(level, new Explosion(level, at.f_82479_, at.f_82480_, at.f_82481_, 4.0F)));
    }

    @Test
    void theDestructionBlastSendsAShockwaveAndTheDeployedUavSelfDestructs() {
        StandInHost host = StandInHost.get();
        ServerLevel level = host.server().m_129783_();
        Vec3 here = host.player().m_20182_();
        StandInVehicle carrier = spawn("rvp_test:ew_tank", here.m_82520_(20.0D, 0.0D, 20.0D));
        StandInVehicle uav = spawn("rvp_test:tank", here.m_82520_(20.0D, 40.0D, 60.0D));
        uav.uav = true;
        // Without a recorded deployment nothing links the UAV to the carrier, and its
        // self-destruct would not happen.
        assertTrue(RVP_DeployableUavStateSavedData.recordDeployment(level, carrier.m_20148_(), uav.m_20148_(), "scout", 100));
        // One tick and a cleared log first, so the counts below include only what the destruction
        // sends.
        host.tick(1);
        HostLog.clear();
        // The order is attack, then the destroyed flag, then the blast, all before the next tick,
        // as the match requires.
        MinecraftForge.EVENT_BUS.post(new VehicleAttackEvent(carrier));
        carrier.setDestroyed();
        blastAt(carrier);
        assertEquals(1, packets("S2CVisualEffectEvent"));
        assertFalse(uav.m_213877_(), "the cook-off waits for the end of the tick");
        // The cook-off runs at the end of this tick, so the wreck packet, the UAV's removal and
        // its terminal mark are only visible after it.
        host.tick(1);
        assertEquals(1, packets("S2CWreckDestructionState"));
        assertTrue(uav.m_213877_());
        assertTrue(RVP_UavTerminalEntitySavedData.get(level).isTerminal(uav.m_20148_()));
        // The deployment record is gone along with the UAV, so the lookup returns null.
        assertNull(RVP_DeployableUavStateSavedData.getDeploymentOptionId(level, carrier.m_20148_(), uav.m_20148_()));
    }

    @Test
    void onlyAVehicleAttackedAndDestroyedThisTickMatchesABlastAtItsPosition() {
        StandInHost host = StandInHost.get();
        Vec3 here = host.player().m_20182_();
        StandInVehicle intact = spawn("rvp_test:ew_tank", here.m_82520_(-20.0D, 0.0D, 20.0D));
        StandInVehicle late = spawn("rvp_test:ew_tank", here.m_82520_(-20.0D, 0.0D, -20.0D));
        host.tick(1);
        HostLog.clear();
        // intact is attacked and blasted but never destroyed, so its blast must not match.
        MinecraftForge.EVENT_BUS.post(new VehicleAttackEvent(intact));
        blastAt(intact);
        // late is attacked in this tick but destroyed and blasted only in the next one, so the
        // attack no longer counts.
        MinecraftForge.EVENT_BUS.post(new VehicleAttackEvent(late));
        host.tick(1);
        late.setDestroyed();
        blastAt(late);
        host.tick(1);
        // Neither case may send the shockwave or the wreck state.
        assertEquals(0, packets("S2CVisualEffectEvent"));
        assertEquals(0, packets("S2CWreckDestructionState"));
    }
}
