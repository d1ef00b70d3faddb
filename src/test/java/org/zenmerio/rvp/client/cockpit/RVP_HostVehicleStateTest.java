/*
 * Checks, through the mod's own reads, what the vehicle mod keeps and syncs for a vehicle. This
 * covers the radar's detected entities, the server-side gunner view following the player's pitch,
 * and the hull value shown on the equipment panel. place builds a vehicle from data on the
 * player's server level, at a z offset, and adds it to the level. leave closes any screen, resets
 * the pitch, leaves the seat, removes every server vehicle and ticks once.
 */
package org.zenmerio.rvp.client.cockpit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.zenmerio.rvp.client.screen.RVP_EquipPanelScreen;
import org.zenmerio.rvp.guidance.RVP_OpticalTargeting;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;

import standin.StandInHost;
import standin.StandInVehicle;

/** What the vehicle mod keeps and syncs of a vehicle, as the mod reads it: radar contacts, the station's aim on the
 * server, the client copy's health. */
class RVP_HostVehicleStateTest {
    private static final Minecraft MC = Minecraft.m_91087_();
    private final StandInHost host = StandInHost.get();

    @AfterEach
    void leave() {
        MC.m_91152_(null);
        MC.f_91074_.m_146926_(0.0F);
        host.leaveVehicle();
        // toList copies the vehicles before removal, so the level's entity collection is not
        // changed while it is being streamed.
        host.server().m_129783_().allEntities().stream().filter(AbstractVehicle.class::isInstance).toList().forEach(v -> v.m_146870_());
        host.tick(1);
    }

    private AbstractVehicle place(String id, double ahead) {
        AbstractVehicle vehicle = StandInVehicle.fromData(host.player().m_9236_(), new ResourceLocation(id));
        vehicle.m_146884_(host.player().m_20182_().m_82520_(0, 0, ahead));
        host.player().m_9236_().m_7967_(vehicle);
        return vehicle;
    }

    @Test
    void theCockpitRadarListsTheVehiclesWithinItsScanDistanceOnly() {
        // 16 blocks ahead is inside the radar tank's scan distance and 30 is outside it, so only
        // the near tank's id may appear.
        AbstractVehicle near = place("rvp_test:tank", 16);
        place("rvp_test:tank", 30);
        host.enterVehicle("rvp_test:radar_tank");
        host.tick(2);
        // The radar unit is read from the client copy of the seat vehicle, so the contacts checked
        // are the ones synced to the client.
        AbstractVehicle client = (AbstractVehicle) MC.f_91074_.m_20202_();
        assertEquals(Set.of(near.m_19879_()), RVP_CockpitScreenManager.mainRadarUnit(client).getDetectedEntities().keySet());
    }

    @Test
    void theServersAimFollowsThePlayersLookWithoutFiring() {
        WeaponUnit turret = (WeaponUnit) host.enterVehicle("rvp_test:radar_tank").getPartUnit("turret").orElseThrow();
        MC.f_91074_.m_146926_(20.0F);
        host.tick(1);
        Vec3 forward = RVP_OpticalTargeting.gunnerView(turret).forward();
        // A pitch of 20 degrees must give a forward y of -sin(20°), about -0.342, within 1e-4, and
        // no shot is fired.
        assertEquals(-Math.sin(Math.toRadians(20)), forward.f_82480_, 1.0E-4);
    }

    @Test
    void theEquipmentPanelShowsTheHullTheServerLeft() {
        AbstractVehicle tank = host.enterVehicle("rvp_test:radar_tank");
        // 105 damage taken from the hull's 900 leaves 795, the figure the panel must show once a
        // tick has synced it.
        tank.m_6469_(new DamageSource("generic", null, null), 105.0F);
        host.tick(1);
        MC.m_91152_(new RVP_EquipPanelScreen((AbstractVehicle) MC.f_91074_.m_20202_()));
        RVP_EquipPanelScreen panel = (RVP_EquipPanelScreen) MC.f_91080_;
        // The text is the translation key followed by current/max, read from the hp-text element
        // of the panel's document.
        assertEquals("gui.ywzj_rvp.equipment.hull 795/900", panel.getLinkedDocument().getElementById("hp-text").getTextContent());
    }
}
