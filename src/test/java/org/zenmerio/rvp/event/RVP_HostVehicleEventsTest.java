/*
 * Checks how the mod's subscribers react to the vehicle mod's real behaviour on the shared
 * StandInHost. A static listener at LOWEST priority records every VehicleFireEvent in FIRED and
 * cancels Pre events while cancelPre is set. Both fields are static, so each test resets or clears
 * them before reading. The first test fires a rail tank's turret and follows its bolt queue and
 * reload. The second lets a gunner with a hunter profile destroy a target, checks the shockwave
 * and cook-off packets through the explosion test's packets helper, then crews a jet with a pilot
 * profile and checks that it climbs.
 */
package org.zenmerio.rvp.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;

import org.junit.jupiter.api.Test;
import org.zenmerio.vehicle.api.event.VehicleFireEvent;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.entity.vehicle.FixedWingVehicle;
import org.zenmerio.vehicle.entity.vehicle.TrackedVehicle;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;

import standin.HostLog;
import standin.StandInHost;

/** The vehicle mod's part as the mod's subscribers wait for it: a held trigger fires on each side (ShootBolt queue,
 * reload), a gunner's rounds destroy a vehicle (shockwave, cook-off), a pilot flies a fixed-wing vehicle. */
class RVP_HostVehicleEventsTest {
    /**
     * Every fire event seen since the last clear, in the order it was posted. It is shared by
     * every test in the class.
     */
    private static final List<VehicleFireEvent> FIRED = new ArrayList<>();
    private static boolean cancelPre;

    static {
        // LOWEST priority means this listener sees each event after the mod's own subscribers.
        // Passing false means events already cancelled are not recorded.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, VehicleFireEvent.class, event -> {
            FIRED.add(event);
            if (cancelPre && event instanceof VehicleFireEvent.Pre) event.setCanceled(true);
        });
    }

    /**
     * The crew tag handed to crewVehicle holds only a Profile string naming a test profile.
     */
    static CompoundTag profile(String id) {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Profile", id);
        return tag;
    }

    @Test
    void aHeldTriggerChargesFiresOnEachSideAdvancesTheBoltsAndReloads() {
        StandInHost host = StandInHost.get();
        AbstractVehicle tank = host.enterVehicle("rvp_test:rail_tank");
        WeaponUnit turret = (WeaponUnit) tank.getPartUnit("turret").orElseThrow();
        assertInstanceOf(TrackedVehicle.class, tank);
        assertEquals(60.0F, tank.getMaxHealth());
        assertEquals(1, turret.getRadarUnits().size());
        host.tick(1);
        // cancelPre must be turned off again straight after this shot, or every later Pre in the
        // run is cancelled too.
        cancelPre = true;
        assertFalse(host.fire(), "a cancelled Pre stops the shot");
        cancelPre = false;
        FIRED.clear();
        assertTrue(host.fire());
        // One shot posts four events: the first two are client-side and the last two server-side.
        assertEquals(List.of(true, true, false, false), FIRED.stream().map(VehicleFireEvent::isClientSide).toList());
        // Index 1 after one shot means the current bolt has moved from the first bolt to the
        // second.
        assertEquals(1, turret.getBolts().indexOf(turret.getCurrentBolt()), "the ShootBolt queue moved on");
        assertTrue(host.fire());
        assertTrue(turret.getCurrentWeapon().orElseThrow().isReloading());
        // The third shot needs the magazine reloaded first, so the value from m_129921_ must grow
        // by more than 20 before fire returns.
        int before = host.server().m_129921_();
        assertTrue(host.fire());
        assertTrue(host.server().m_129921_() - before > 20, "the emptied magazine reloads first");
        host.leaveVehicle();
        tank.m_146870_();
    }

    @Test
    void aGunnersRoundsDestroyAVehicleWhoseWreckCooksOffAndAPilotFlies() {
        StandInHost host = StandInHost.get();
        AbstractVehicle target = host.enterVehicle("rvp_test:rail_tank");
        // crewVehicle returns the crew entity, and the vehicle it rides is taken by a pattern
        // match. The result is null if that entity rides something else.
        AbstractVehicle gunTank = host.crewVehicle("rvp_test:gun_tank", "ywzj_rvp:gunner", profile("rvp_test:hunter")).m_20202_() instanceof AbstractVehicle vehicle ? vehicle : null;
        HostLog.clear();
        // Ticks up to 100 times until the gunner destroys the target, then once more so the
        // end-of-tick cook-off runs before the packets are counted.
        for (int i = 0; i < 100 && !target.isDestroyed(); i++) host.tick(1);
        host.tick(1);
        assertTrue(target.isDestroyed());
        assertEquals(1, RVP_DestroyedVehicleExplosionHandlerTest.packets("S2CVisualEffectEvent"));
        assertEquals(1, RVP_DestroyedVehicleExplosionHandlerTest.packets("S2CWreckDestructionState"));
        gunTank.m_146870_();
        target.m_146870_();
        host.leaveVehicle();
        host.enterVehicle("rvp_test:gun_tank");
        AbstractVehicle jet = (AbstractVehicle) host.crewVehicle("rvp_test:jet", "ywzj_rvp:gunner", profile("rvp_test:pilot")).m_20202_();
        assertInstanceOf(FixedWingVehicle.class, jet);
        // Height before 40 ticks of flight; the jet must end up more than 5 blocks above it.
        double ground = jet.m_20186_();
        host.tick(40);
        assertTrue(jet.m_20186_() > ground + 5.0D, "climbs out: " + jet.m_20182_());
    }
}
