/*
 * Exercises RVP_GroupedWeaponSlotAssembler on vehicles from the rvp_test data pack. shouldHandle
 * picks the weapon units that carry a grouped slot, and assemble turns that slot into an
 * RVP_VehicleMultiWeapons holding one VehicleMultiWeapons per ammo group. Each test enters
 * vehicles through StandInHost, records them in spawned so removeVehicles can call m_146870_ on
 * each afterwards, and gives assemble a map of part id to unit built by parts.
 */
package org.zenmerio.rvp.vehicle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import org.zenmerio.vehicle.custom.part.data.WeaponUnitData;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.vehicle.part.PartUnit;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;
import org.zenmerio.vehicle.vehicle.weapon.VehicleMultiWeapons;
import standin.StandInHost;

/** What WeaponUnitGroupedSlotMixin runs in place of combineAndInit, on vehicles of the test data pack. */
class RVP_GroupedWeaponSlotAssemblerTest {
    /**
     * Holds every vehicle entered by enter so removeVehicles reaches them after each test; JUnit
     * makes a new instance per test, so the list starts empty each time.
     */
    private final List<AbstractVehicle> spawned = new ArrayList<>();

    @AfterEach
    void removeVehicles() {
        spawned.forEach(AbstractVehicle::m_146870_);
    }

    private AbstractVehicle enter(String id) {
        AbstractVehicle vehicle = StandInHost.get().enterVehicle(id);
        spawned.add(vehicle);
        return vehicle;
    }

    /**
     * Builds the id-to-unit map that assemble takes, in the vehicle's part order; it is a fresh
     * mutable map so a test can add entries such as the coax mount, and a later part with a
     * repeated id replaces the earlier one.
     */
    private static Map<String, PartUnit<?>> parts(AbstractVehicle vehicle) {
        Map<String, PartUnit<?>> view = new LinkedHashMap<>();
        vehicle.getPartUnits().forEach(part -> view.put(part.getId(), part));
        return view;
    }

    /**
     * Fails the test with NoSuchElementException when no part has that id, and with
     * ClassCastException when the part is not a WeaponUnit.
     */
    private static WeaponUnit unit(AbstractVehicle vehicle, String id) {
        return (WeaponUnit) vehicle.getPartUnit(id).orElseThrow();
    }

    private static String selectedId(VehicleMultiWeapons group) {
        return group.getSelectedWeapon().getData().getWeaponId().toString();
    }

    @Test
    void aGroupedSlotBecomesAnAmmoGroupPairThatKeepsExclusions() {
        AbstractVehicle vehicle = enter("rvp_test:grouped_tank");
        WeaponUnit turret = unit(vehicle, "turret");
        assertTrue(RVP_GroupedWeaponSlotAssembler.shouldHandle(turret));
        RVP_GroupedWeaponSlotAssembler.assemble(turret, parts(vehicle), vehicle);

        // After assemble, the unit's first weapon is the grouped slot under the serialize id main,
        // and its sub-weapons 0 and 1 are the two ammo groups.
        RVP_VehicleMultiWeapons slot = assertInstanceOf(RVP_VehicleMultiWeapons.class, turret.weapons.get(0));
        assertEquals("main", slot.getSerializeId());
        assertTrue(slot.hasAmmoExclusions());
        VehicleMultiWeapons ap = (VehicleMultiWeapons) slot.getSubWeapons().get(0);
        VehicleMultiWeapons he = (VehicleMultiWeapons) slot.getSubWeapons().get(1);
        // APFSDS may not ride with HE-FRAG: choosing it moves the HE group on to plain HE.
        slot.selectCompatibleAmmo(0, 0);
        assertEquals("rvp_test:apfsds", selectedId(ap));
        assertEquals("rvp_test:he", selectedId(he));
        // Picking entry 0 of group 1 pushes the first group off apfsds to heat, and the slot's
        // selected index follows the group chosen last.
        slot.selectCompatibleAmmo(1, 0);
        assertEquals("rvp_test:heat", selectedId(ap));
        assertEquals(1, slot.getSelectedIndex());
    }

    @Test
    void onlyUnitsWithAGroupedSlotAreTakenOver() {
        // The hull unit of the same vehicle has no grouped slot, so shouldHandle refuses it.
        assertFalse(RVP_GroupedWeaponSlotAssembler.shouldHandle(unit(enter("rvp_test:grouped_tank"), "hull")));
        // A modding slot without groups is no grouped slot.
        assertFalse(RVP_GroupedWeaponSlotAssembler.shouldHandle(unit(enter("rvp_test:locked_tank"), "turret")));
    }

    @Test
    void aMountedUnitFiresFromTheCarriersSecondaryOnceWithItsSelection() {
        AbstractVehicle vehicle = enter("rvp_test:grouped_tank");
        WeaponUnit turret = unit(vehicle, "turret");
        WeaponUnit hull = unit(vehicle, "hull");
        // An anonymous subclass sets parentWeaponUnit in its instance initializer, making this
        // index-2 unit a mount carried by the turret.
        WeaponUnit mount = new WeaponUnit(2, vehicle, new WeaponUnitData()) {
            {
                parentWeaponUnit = turret;
            }
        };
        // The mount borrows the hull's weapons, so the carrier's secondary can be compared with
        // the hull weapon's data object.
        mount.weapons.addAll(hull.weapons);
        Map<String, PartUnit<?>> view = parts(vehicle);
        view.put("coax", mount);
        // Called twice on purpose: the secondary list must still hold a single entry, so a
        // repeated assemble does not add the mount again.
        RVP_GroupedWeaponSlotAssembler.assemble(turret, view, vehicle);
        RVP_GroupedWeaponSlotAssembler.assemble(turret, view, vehicle);

        assertEquals(1, turret.secondaryWeapons.size());
        assertSame(mount, turret.secondaryWeapons.get(0).getWeaponUnit());
        // The one secondary keeps the mount as its weapon unit yet shares the exact data object of
        // the hull's first weapon.
        assertSame(hull.weapons.get(0).getData(), turret.secondaryWeapons.get(0).getData());
    }
}
