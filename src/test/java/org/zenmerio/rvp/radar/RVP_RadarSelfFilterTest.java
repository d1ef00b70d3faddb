/*
 * Checks that RVP_RadarSelfFilter keeps a vehicle from seeing itself. After a purge the vehicle's
 * own id is gone from its radar contacts, its radar and turret locks, its warning receiver and any
 * target list, while another vehicle's entries stay. It also checks that only a radar whose data
 * reports the PHASE scan mode is held to its pitch limits when asked whether a contact passes.
 */
package org.zenmerio.rvp.radar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

import org.junit.jupiter.api.Test;
import org.zenmerio.rvp.ext.RadarUnitDataExt;
import org.zenmerio.vehicle.custom.part.data.PartUnitData;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.vehicle.part.RadarUnit;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;
import org.zenmerio.vehicle.vehicle.passenger.WarningReceiver;
import org.zenmerio.vehicle.vehicle.pojo.WarnType;
import standin.StandInHost;
import standin.StandInVehicle;

/** A vehicle's radar, locks and warnings drop the vehicle itself; a phased radar keeps to its height. */
class RVP_RadarSelfFilterTest {
    /**
     * Reporting "PHASE" is what makes isPhaseRadar true; the plain PartUnitData radar serves as
     * the other case.
     */
    static class PhaseRadarData extends PartUnitData implements RadarUnitDataExt {
        public String ywzj_rvp$getScanAnimationMode() { return "PHASE"; }
        public boolean ywzj_rvp$isVehicleOnly() { return false; }
    }

    @Test
    void theOwnVehicleLeavesContactsLocksWarningsAndTargetLists() {
        StandInHost host = StandInHost.get();
        AbstractVehicle tank = host.enterVehicle("rvp_test:tank");
        StandInVehicle other = StandInVehicle.create(tank.m_9236_(), new ResourceLocation("rvp_test", "ew_tank"));
        // The other vehicle is offset by (0, 0, 40) from the tank, so it is a real contact
        // distinct from the tank.
        other.m_146884_(tank.m_20182_().m_82520_(0, 0, 40));
        tank.m_9236_().m_7967_(other);
        // The radar takes the next free part index and is appended, so purgeVehicle finds it among
        // the tank's part units.
        RadarUnit radar = new RadarUnit(tank.getPartUnits().size(), tank, new PartUnitData());
        tank.getPartUnits().add(radar);
        // The tank is put into every list it could wrongly appear in: contacts, radar lock, turret
        // lock and warnings.
        radar.detect(tank);
        radar.detect(other);
        radar.setLockedEntity(tank);
        WeaponUnit turret = (WeaponUnit) tank.getPartUnit("turret").orElseThrow();
        turret.setLockedEntity(tank);
        tank.warningReceiver.targets.put(tank.m_19879_(), new WarningReceiver.WarnTarget(WarnType.RADAR_LOCK, "", 0));
        tank.warningReceiver.targets.put(other.m_19879_(), new WarningReceiver.WarnTarget(WarnType.RADAR_LOCK, "", 0));
        // One call clears the own id from all of these, leaving only the other vehicle in contacts
        // and warnings.
        RVP_RadarSelfFilter.purgeVehicle(tank);
        assertEquals(Set.of(other.m_19879_()), radar.getDetectedEntities().keySet());
        assertNull(radar.getLockedEntity());
        assertNull(turret.getLockedEntity());
        assertEquals(Set.of(other.m_19879_()), tank.warningReceiver.targets.keySet());
        List<Entity> targets = new ArrayList<>(List.of(tank, other));
        RVP_RadarSelfFilter.removeSelfTargets(tank, targets);
        assertEquals(List.of(other), targets);
        // A lock on another vehicle stays.
        radar.setLockedEntity(other);
        // purgeRadar clears only a lock on the radar's own vehicle, so this lock on the other
        // vehicle survives.
        RVP_RadarSelfFilter.purgeRadar(radar);
        assertEquals(other, radar.getLockedEntity());
        // Both vehicles are removed and the player leaves, so later tests do not meet them.
        host.leaveVehicle();
        tank.m_146870_();
        other.m_146870_();
    }

    @Test
    void onlyAPhasedRadarIsHeldToItsPitchLimits() {
        StandInHost host = StandInHost.get();
        AbstractVehicle tank = StandInVehicle.create(host.player().m_9236_(), new ResourceLocation("rvp_test", "tank"));
        tank.m_146884_(host.player().m_20182_());
        RadarUnit phased = new RadarUnit(0, tank, new PhaseRadarData());
        RadarUnit plain = new RadarUnit(1, tank, new PartUnitData());
        // Both radars share the same lower pitch limit, so only the PHASE mode can make their
        // answers differ.
        phased.xRotMin = plain.xRotMin = -10F;
        StandInVehicle high = StandInVehicle.create(tank.m_9236_(), new ResourceLocation("rvp_test", "ew_tank"));
        // The offset (0, 30, 30) from the radar gives a 45 degree slope, while (0, -2, 30) below
        // gives about 3.8 degrees.
        high.m_146884_(phased.worldRadarPosition().m_82520_(0, 30, 30));
        StandInVehicle level = StandInVehicle.create(tank.m_9236_(), new ResourceLocation("rvp_test", "ew_tank"));
        level.m_146884_(phased.worldRadarPosition().m_82520_(0, -2, 30));
        assertTrue(RVP_RadarSelfFilter.isPhaseRadar(phased));
        assertFalse(RVP_RadarSelfFilter.passesPhaseHeight(phased, high));
        assertTrue(RVP_RadarSelfFilter.passesPhaseHeight(phased, level));
        // The plain radar passes even the steep target, because the height check applies only to a
        // phased radar.
        assertTrue(RVP_RadarSelfFilter.passesPhaseHeight(plain, high));
    }
}
