/*
 * Tests that opening the modding tool screen ends with the workshop, an RVP_AuiVariantScreen, and
 * drives that workshop's document. openWorkshop seats the player, puts the modding tool in the
 * main hand, resets the vehicle's display to its default, and then sets an AppliedTool screen. The
 * assertion requires a different screen type to be open afterwards. Clicking a weapon choice
 * changes the selected sub-weapon of the server turret, and one tick later the client copy shows
 * it too. A vehicle that cannot be modded logs a blocked message and sends no selection packet.
 * After each test the screen is cleared, the main hand emptied and the vehicle left.
 */
package org.zenmerio.rvp.client.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sighs.apricityui.init.Document;
import com.sighs.apricityui.init.Element;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.zenmerio.rvp.config.RVP_WorkshopData;
import org.zenmerio.rvp.mixin.accessor.VehicleModdingToolScreenAccessor;
import org.zenmerio.vehicle.all.AllItems;
import org.zenmerio.vehicle.custom.CommonAssetsManager;
import org.zenmerio.vehicle.client.screen.VehicleModdingToolScreen;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;
import org.zenmerio.vehicle.vehicle.weapon.VehicleMultiWeapons;

import standin.HostLog;
import standin.StandInHost;

/** The vehicle workshop that replaces the modding tool screen. */
class RVP_WorkshopScreenTest {
    private static final Minecraft MC = Minecraft.m_91087_();

    /** The modding tool screen with the accessor mixin applied, as in the game. */
    static final class AppliedTool extends VehicleModdingToolScreen implements VehicleModdingToolScreenAccessor {
        private final AbstractVehicle vehicle;

        AppliedTool(AbstractVehicle vehicle) {
            super(vehicle);
            this.vehicle = vehicle;
        }

        @Override
        public AbstractVehicle rvp$getVehicle() {
            return vehicle;
        }
    }

    @AfterEach
    void leave() {
        MC.m_91152_(null);
        // Empties the main hand, so the modding tool does not stay with the player for other
        // tests.
        StandInHost.get().player().m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
        StandInHost.get().leaveVehicle();
    }

    private static Document openWorkshop(String vehicleId) {
        StandInHost host = StandInHost.get();
        host.enterVehicle(vehicleId);
        host.player().m_8061_(EquipmentSlot.MAINHAND, new ItemStack(AllItems.MODDING_TOOL.get()));
        AbstractVehicle vehicle = (AbstractVehicle) MC.f_91074_.m_20202_();
        // As the vehicle mod spawns it: in its default display.
        vehicle.setDisplayId(vehicle.getVehicleId());
        MC.m_91152_(new AppliedTool(vehicle));
        // assertInstanceOf fails the test unless setting the tool screen left an
        // RVP_AuiVariantScreen open.
        return assertInstanceOf(RVP_AuiVariantScreen.class, MC.f_91080_).getLinkedDocument();
    }

    @Test
    void theModdingToolOpensTheWorkshopWhereAStationSwapsItsWeaponAndTheProfileTellsTheVehicle() {
        StandInHost.get();
        // As the client's asset sync hands the workshop the vehicle and weapon JSON.
        RVP_WorkshopData.replace(CommonAssetsManager.vehicleDataManager().getCache(),
                CommonAssetsManager.vehicleWeaponManager().getCache());
        Document doc = openWorkshop("rvp_test:tank");
        Element choices = doc.getElementById("choices");
        // Choices show full weapon ids, ap before he.
        assertEquals(List.of("rvp_test:ap", "rvp_test:he"), texts(choices), "the turret's modding slot first");
        // The test pack has a workshop icon for rvp_test:ap only; rvp_test:he gets the placeholder mark.
        assertEquals("/icons/workshop/rvp_test/ap.png", choices.getChildren().get(0).getChildren().get(0).getChildren().get(0).getAttribute("src"));
        assertEquals("art-mark", choices.getChildren().get(1).getChildren().get(0).getChildren().get(0).getClassName());
        // Clicking the second choice selects index 1 in the turret's first weapon, a
        // VehicleMultiWeapons, on the server vehicle.
        choices.getChildren().get(1).dispatchEvent("click");
        AbstractVehicle tank = (AbstractVehicle) StandInHost.get().player().m_20202_();
        WeaponUnit turret = (WeaponUnit) tank.getPartUnit("turret").orElseThrow();
        assertEquals(1, ((VehicleMultiWeapons) turret.weapons.get(0)).getSelectedIndex());
        // One host tick carries the new selection to the client vehicle's turret.
        StandInHost.get().tick(1);
        WeaponUnit copy = (WeaponUnit) ((AbstractVehicle) MC.f_91074_.m_20202_()).getPartUnit("turret").orElseThrow();
        assertEquals(1, ((VehicleMultiWeapons) copy.weapons.get(0)).getSelectedIndex(), "on the client copy too");
        doc.getElementById("profile-tab").dispatchEvent("click");
        // Each fact joins a field key and its value, such as the crew key followed by 1 and the
        // turret key followed by 100 °/s.
        assertTrue(texts(doc.getElementById("facts")).containsAll(List.of("gui.ywzj_rvp.workshop.field.crew1",
                "gui.ywzj_rvp.workshop.field.turret100 °/s")));
    }

    @Test
    void aVehicleThatCannotBeModdedKeepsItsWeapon() {
        Document doc = openWorkshop("rvp_test:locked_tank");
        HostLog.clear();
        doc.getElementById("choices").getChildren().get(1).dispatchEvent("click");
        // The whole log is the failure message, so a miss shows what was actually logged.
        assertTrue(HostLog.lines().stream().anyMatch(line -> line.contains("message.ywzj_rvp.modding_blocked")), HostLog.lines().toString());
        assertFalse(HostLog.lines().stream().anyMatch(line -> line.contains("C2SSelectModdingSubWeapon")));
    }

    @Test
    void theAuxiliaryScreenOpensOnTheUavOptionWithTheServersState() {
        openWorkshop("rvp_test:tank");
        HostLog.clear();
        // The auxiliary screen is opened for the ridden vehicle with null as its second argument.
        MC.m_91152_(new RVP_AuiAuxiliaryVehicleScreen((AbstractVehicle) MC.f_91074_.m_20202_(), null));
        Document doc = ((RVP_AuiVariantScreen) MC.f_91080_).getLinkedDocument();
        // An inline display of block means the auxiliary actions are shown.
        assertEquals("block", doc.getElementById("aux-actions").getInlineStylePropertyValue("display"));
        // After two ticks the server's state has arrived: one scout choice, marked as the current
        // option.
        StandInHost.get().tick(2);
        assertEquals(List.of("scout"), texts(doc.getElementById("choices")));
        assertEquals("ui.ywzj_rvp.uav.option_current", doc.getElementById("aux-state").getTextContent());
        // Clicking the option already in use must send no C2SSelectDeployableUavOption packet.
        doc.getElementById("choices").getChildren().get(0).dispatchEvent("click");
        assertFalse(HostLog.lines().stream().anyMatch(line -> line.contains("C2SSelectDeployableUavOption")),
                "the option in use is not asked for again");
    }

    private static List<String> texts(Element list) {
        return list.getChildren().stream().map(Element::getTextContent).toList();
    }
}
