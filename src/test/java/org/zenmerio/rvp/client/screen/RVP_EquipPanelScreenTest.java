/*
 * Tests the repair truck's equipment panel. openDamaged records heavy damage on four bones of the
 * server truck and applies matching module types to RVP_ClientBoneModuleState, so the client copy
 * agrees with the server. It then opens RVP_EquipPanelScreen on the vehicle the client player
 * rides and returns the screen's linked document. Each test clicks elements found by id through
 * dispatchEvent and compares the text of list children. After each test the screen is cleared, the
 * host ticks past any maintenance, and the player leaves the vehicle.
 */
package org.zenmerio.rvp.client.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sighs.apricityui.init.Document;
import com.sighs.apricityui.init.Element;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;
import org.zenmerio.rvp.client.state.RVP_ClientBoneModuleState;
import org.zenmerio.rvp.maintenance.RVP_MaintenanceService;
import org.zenmerio.rvp.vehicle.BoneModuleType;
import org.zenmerio.rvp.weapon.damage.RVP_VehicleHitboxFactorManager;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;

import standin.HostLog;
import standin.StandInHost;

/** The equipment panel of the test repair truck: parts by kind, the repair queues and maintenance. */
class RVP_EquipPanelScreenTest {
    private static final Minecraft MC = Minecraft.m_91087_();

    @AfterEach
    void leave() {
        MC.m_91152_(null);
        // Ticking USE_TICKS plus COOLDOWN_TICKS lets any maintenance a test started run out and
        // its cooldown expire, so the next test begins with the repair ready again.
        StandInHost.get().tick(RVP_MaintenanceService.USE_TICKS + RVP_MaintenanceService.COOLDOWN_TICKS);
        StandInHost.get().leaveVehicle();
    }

    /** The truck with three device bones and its ERA lost, on the server and in the client's copy. */
    private static Document openDamaged() {
        StandInHost host = StandInHost.get();
        AbstractVehicle truck = host.enterVehicle("rvp_test:repair_truck");
        for (String bone : List.of("fire_control", "radar_mast", "sensor_pod", "era_left")) {
            // 500 damage on each of the four bones; every row checked below expects state_bad for
            // it.
            RVP_VehicleHitboxFactorManager.INSTANCE.recordBoneDamage(truck, bone, 500.0F);
        }
        // Keyed by the value of truck.m_19879_(): three bones carry sensor modules and era_left
        // carries ERA. This split gives the sensors category three parts and armor one.
        RVP_ClientBoneModuleState.apply(truck.m_19879_(), Map.of("fire_control", Set.of(BoneModuleType.FCS),
                "radar_mast", Set.of(BoneModuleType.RADAR), "sensor_pod", Set.of(BoneModuleType.IRST),
                "era_left", Set.of(BoneModuleType.ERA)));
        // The screen is built on the entity the client player rides, not on the server truck held
        // in the local variable above.
        MC.m_91152_(new RVP_EquipPanelScreen((AbstractVehicle) MC.f_91074_.m_20202_()));
        return ((RVP_EquipPanelScreen) MC.f_91080_).getLinkedDocument();
    }

    private static List<String> texts(Element list) {
        // Collects the text content of each direct child in child order, so a whole list can be
        // compared with one assertEquals.
        return list.getChildren().stream().map(Element::getTextContent).toList();
    }

    @Test
    void partsAreShownByKindAndAClickedPartGoesFirstInItsQueue() {
        Document doc = openDamaged();
        String key = "gui.ywzj_rvp.equipment.";
        // The categories come in a fixed order. The three damaged sensor bones give sensors its
        // 0/3, and the single lost ERA bone gives armor its 0/1.
        assertEquals(List.of(key + "category.armor0/1", key + "category.sensors0/3", key + "category.support1/1"),
                texts(doc.getElementById("categories")));
        // Child 1 is the sensors category. Clicking it fills parts-list with that category's three
        // bones.
        doc.getElementById("categories").getChildren().get(1).dispatchEvent("click");
        // Each part row joins a number, the bone name, a newline, the module key and the state
        // key. Here the rows run in bone-name order, numbered 2 to 4.
        assertEquals(List.of("2fire_control\n" + key + "module.fcs" + key + "state_bad",
                        "3radar_mast\n" + key + "module.radar" + key + "state_bad",
                        "4sensor_pod\n" + key + "module.irst" + key + "state_bad"),
                texts(doc.getElementById("parts-list")));
        doc.getElementById("dev-tab").dispatchEvent("click");
        // Each queue row reads position, then '#' with the part's number, then bone, state and the
        // ≡ mark. Until the crew reorders them, positions follow bone-name order.
        assertEquals(List.of("1#2 fire_control" + key + "state_bad≡", "2#3 radar_mast" + key + "state_bad≡",
                "3#4 sensor_pod" + key + "state_bad≡"), texts(doc.getElementById("queue-list")),
                "damaged devices by name until the crew orders them");
        // Clicking parts-list child 2 (sensor_pod) moves it to the front of the server's device
        // queue, and the others keep their order: [fire_control, radar_mast, sensor_pod] becomes
        // [sensor_pod, fire_control, radar_mast].
        doc.getElementById("parts-list").getChildren().get(2).dispatchEvent("click");
        AbstractVehicle truck = (AbstractVehicle) StandInHost.get().player().m_20202_();
        assertEquals(List.of("sensor_pod", "fire_control", "radar_mast"), RVP_MaintenanceService.order(truck).deviceBones());
        // The first row now reads position 1 with part number 4, so a part keeps its number when
        // it moves in the queue.
        assertTrue(texts(doc.getElementById("queue-list")).get(0).startsWith("1#4 sensor_pod"));
    }

    @Test
    void theRepairButtonStartsMaintenanceAndTheKeyIsRefusedWhileItRuns() {
        Document doc = openDamaged();
        AbstractVehicle truck = (AbstractVehicle) StandInHost.get().player().m_20202_();
        // Five ticks let repair-state refresh to the ready text before the button is clicked.
        StandInHost.get().tick(5);
        assertEquals("gui.ywzj_rvp.hud.value_ready", doc.getElementById("repair-state").getTextContent());
        doc.getElementById("repair-preview").dispatchEvent("click");
        // useRemain already equals USE_TICKS right after the click, so the click starts
        // maintenance on the server within the same call.
        assertEquals(RVP_MaintenanceService.USE_TICKS, RVP_MaintenanceService.useRemain(truck));
        HostLog.clear();
        // K is pressed while maintenance runs. The check below requires that no C2SUseMaintenance
        // line was logged after the clear.
        MC.f_91080_.m_7933_(GLFW.GLFW_KEY_K, 0, 0);
        assertFalse(HostLog.lines().stream().anyMatch(line -> line.contains("C2SUseMaintenance")), "nothing sent while in use");
        StandInHost.get().tick(5);
        // Only the prefix is checked, because the repairing label carries more text after the key.
        assertTrue(doc.getElementById("repair-state").getTextContent().startsWith("gui.ywzj_rvp.hud.value_repairing"));
    }
}
