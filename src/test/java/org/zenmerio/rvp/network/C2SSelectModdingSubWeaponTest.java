/*
 * Sends C2SSelectModdingSubWeapon through the mod's channel, as the client does, and checks when
 * the server changes the turret's first multi-weapon slot. The change happens only when the player
 * holds the modding tool, the indices are in range, the slot is modding-only and the vehicle can
 * be modded. It also builds an RVP_VehicleMultiWeapons from two ammo groups and a parsed exclusion
 * list, to show that picking a round in one group moves the other group to a compatible one.
 * Finally it checks that an out-of-range saved selection is clamped when the vehicle is added to
 * the level.
 */
package org.zenmerio.rvp.network;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.zenmerio.rvp.vehicle.RVP_GroupedAmmoCompatibility;
import org.zenmerio.rvp.vehicle.RVP_VehicleMultiWeapons;
import org.zenmerio.vehicle.all.AllItems;
import org.zenmerio.vehicle.custom.weapon.data.BaseVehicleWeaponData;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;
import org.zenmerio.vehicle.vehicle.weapon.AbstractVehicleWeapon;
import org.zenmerio.vehicle.vehicle.weapon.VehicleMultiWeapons;

import standin.StandInHost;
import standin.StandInVehicle;

class C2SSelectModdingSubWeaponTest {
    @AfterEach
    void dropTool() {
        // Runs after every test and empties the main hand, so the modding tool given to the shared
        // player in one test does not carry into the next.
        StandInHost.get().player().m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
    }

    private static VehicleMultiWeapons slot(AbstractVehicle vehicle) {
        // Every selection check reads the first weapon entry of the part named "turret", cast to a
        // multi-weapon slot.
        return (VehicleMultiWeapons) ((WeaponUnit) vehicle.getPartUnit("turret").orElseThrow()).weapons.get(0);
    }

    private static void select(AbstractVehicle vehicle, int weaponIndex, int subWeaponIndex) {
        // Addresses the vehicle by its entity id and the station by its part name; the last
        // argument is -1 in every request here.
        RVP_Network.CHANNEL.sendToServer(new C2SSelectModdingSubWeapon(vehicle.m_19879_(), "turret", weaponIndex, subWeaponIndex, -1));
    }

    @Test
    void theModdingToolPicksAnotherSubWeaponOfAModdingOnlySlot() {
        StandInHost host = StandInHost.get();
        AbstractVehicle tank = host.enterVehicle("rvp_test:tank");
        select(tank, 0, 1);
        // Without the tool, even a valid request leaves the default selection of 0.
        assertEquals(0, slot(tank).getSelectedIndex(), "no tool in hand");
        host.player().m_8061_(EquipmentSlot.MAINHAND, new ItemStack(AllItems.MODDING_TOOL.get()));
        // Sub-weapon 5 is past the slot's range, and weapon index 1 is a slot that is not
        // modding-only, so neither request may move the selection.
        select(tank, 0, 5);
        select(tank, 1, 0);
        assertEquals(0, slot(tank).getSelectedIndex(), "out of range, or a slot that is not modding-only");
        // The same request that failed without the tool now succeeds, so the tool is the only
        // thing that changed.
        select(tank, 0, 1);
        assertEquals(1, slot(tank).getSelectedIndex());
        // A second vehicle type is entered with the tool still in hand, so the refusal there comes
        // from the vehicle itself.
        AbstractVehicle locked = host.enterVehicle("rvp_test:locked_tank");
        select(locked, 0, 1);
        assertEquals(0, slot(locked).getSelectedIndex(), "the vehicle cannot be modded");
    }

    @Test
    void ammoExclusionsMoveTheOtherGroupToACompatibleRound() {
        StandInHost host = StandInHost.get();
        AbstractVehicle tank = host.enterVehicle("rvp_test:tank");
        WeaponUnit turret = (WeaponUnit) tank.getPartUnit("turret").orElseThrow();
        // Each group holds its ids as weapons in order, so "rvp_test:he" is index 1 of the first
        // group and "rvp_test:apfsds" is index 0 of the second.
        VehicleMultiWeapons first = group(tank, turret, "rvp_test:ap", "rvp_test:he");
        VehicleMultiWeapons second = group(tank, turret, "rvp_test:apfsds", "rvp_test:heat");
        // One exclusion rule: he in the first group may not be paired with apfsds in the second.
        var exclusions = RVP_GroupedAmmoCompatibility.parse(com.google.gson.JsonParser.parseString(
                "[{\"first\": [\"rvp_test:he\"], \"second\": [\"rvp_test:apfsds\"]}]"));
        RVP_VehicleMultiWeapons slot = new RVP_VehicleMultiWeapons(tank, turret, 0, List.of(first, second), "main", exclusions);
        // Selecting index 1 (he) in group 0 clashes with the second group's current apfsds at
        // index 0, so the second group is moved to heat at index 1.
        slot.selectCompatibleAmmo(0, 1);
        assertEquals(1, first.getSelectedIndex());
        assertEquals(1, second.getSelectedIndex(), "apfsds may not go with he");
    }

    @Test
    void aSavedMultiWeaponIndexIsClampedWhenTheVehicleJoins() {
        StandInHost host = StandInHost.get();
        StandInVehicle tank = StandInVehicle.create(host.player().m_9236_(), new ResourceLocation("rvp_test", "tank"));
        // The index is set to 7 before the vehicle is in the level; adding it clamps the value to
        // 1, the highest index the slot accepts.
        slot(tank).setSelectedIndex(7);
        host.player().m_9236_().m_7967_(tank);
        assertEquals(1, slot(tank).getSelectedIndex());
    }

    private static VehicleMultiWeapons group(AbstractVehicle vehicle, WeaponUnit unit, String... ids) {
        List<AbstractVehicleWeapon<?>> weapons = new java.util.ArrayList<>();
        for (String id : ids) {
            BaseVehicleWeaponData data = new BaseVehicleWeaponData();
            data.weaponId = new ResourceLocation(id);
            // weapons.size() is read before the add, so each weapon's index matches its position
            // in the list: 0, 1 and so on.
            weapons.add(new StandInVehicle.StandInWeapon(vehicle, unit, weapons.size(), data, id));
        }
        // The group takes position 0 and passes ids[0] as its final argument, so a call with no
        // ids would throw here.
        return new VehicleMultiWeapons(vehicle, unit, 0, weapons, ids[0]);
    }
}
