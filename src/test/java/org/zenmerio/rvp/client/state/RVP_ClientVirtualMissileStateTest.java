/*
 * Follows one missile from a server spawn into virtual flight beyond the loaded chunks and checks
 * what the client mirrors of it. RVP_VirtualMissileManager lists the virtual flight; once a tank
 * radar detects it, snapshots give the client a separate missile copy in
 * RVP_ClientVirtualMissileState and a posed proxy in RVP_ClientVirtualMissileVisualState, both
 * keyed by the entity id. Loading the chunks restores a real entity, which hands the visual over;
 * removing it stops the snapshots, and the contact then goes. The steps must run in this order,
 * since detection needs the virtual flight to exist first.
 */
package org.zenmerio.rvp.client.state;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.zenmerio.rvp.all.RVP_Entities;
import org.zenmerio.rvp.client.state.remotevisibility.RVP_ClientVirtualMissileVisualState;
import org.zenmerio.rvp.entity.projectile.RVP_MissileEntity;
import org.zenmerio.rvp.virtualflight.server.RVP_VirtualMissileManager;
import org.zenmerio.vehicle.custom.part.data.PartUnitData;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.vehicle.part.RadarUnit;

import standin.StandInHost;

/** The client mirrors a missile flying on virtually beyond the loaded chunks: its radar contact and its visual proxy. */
class RVP_ClientVirtualMissileStateTest {
    @Test
    void aVirtualMissileOnRadarIsMirroredOnTheClientUntilItComesBackAsAnEntity() {
        StandInHost host = StandInHost.get();
        host.reloadDataPacks();
        ServerLevel level = host.server().m_129783_();
        AbstractVehicle tank = host.enterVehicle("rvp_test:tank");
        // The first argument is the part list's current size, the position the radar takes once it
        // is added two lines down.
        RadarUnit radar = new RadarUnit(tank.getPartUnits().size(), tank, new PartUnitData());
        radar.toggle(true);
        tank.getPartUnits().add(radar);
        RVP_MissileEntity missile = new RVP_MissileEntity(RVP_Entities.RVP_MISSILE.get(), level, new ResourceLocation("rvp_test", "virtual_missile"));
        // Starting 120 blocks out along x and moving 10 a tick along x, the missile heads away
        // from the loaded area.
        missile.m_146884_(new Vec3(120.5, 100, 0.5));
        missile.m_20256_(new Vec3(10, 0, 0));
        missile.m_20242_(true);
        level.m_7967_(missile);
        // It flies on virtually once it leaves the loaded chunks (other tests may have loaded more).
        for (int i = 0; i < 60 && RVP_VirtualMissileManager.targets(level).isEmpty(); i++) {
            host.tick(1);
        }
        // Takes the first listed flight, which assumes this is the only missile in virtual flight
        // on this level.
        RVP_MissileEntity flying = RVP_VirtualMissileManager.targets(level).get(0);
        // The radar is given the virtual flight object, not the spawned entity; the 4 ticks that
        // follow let snapshots reach the client.
        radar.detect(flying);
        host.tick(4);
        int id = missile.m_19879_();
        RVP_MissileEntity contact = assertInstanceOf(RVP_MissileEntity.class, RVP_ClientVirtualMissileState.target(id));
        // The contact is a separate client object, matched to the missile by UUID, not the server
        // instance itself.
        assertNotSame(flying, contact);
        assertEquals(missile.m_20148_(), contact.m_20148_());
        assertTrue(contact.isVirtualMidcourseTarget());
        assertEquals(flying.getWeaponId(), contact.getWeaponId(), "the server's saved data is read into the copy");
        assertTrue(RVP_ClientVirtualMissileVisualState.hasIdentity(id, missile.m_20148_()));
        RVP_MissileEntity proxy = RVP_ClientVirtualMissileVisualState.controlVisual(id, 0.0F);
        // Allows 30 blocks between the proxy and the flight, since the proxy is posed from the
        // last sent position while the flight moves on.
        assertEquals(flying.m_20185_(), proxy.m_20185_(), 30.0D, "the proxy is posed where the flight was sent");

        // Shifting the block x right by 4 gives its chunk x (for example 300 becomes 18), so
        // chunks around the flight's current column are loaded and the flight is restored.
        level.loadChunks((int) flying.m_20185_() >> 4, 0, 3);
        host.tick(1);
        assertFalse(RVP_ClientVirtualMissileVisualState.hasIdentity(id, missile.m_20148_()), "the restored flight hands over");
        // Finds the restored entity by UUID and removes it; the 25 ticks after that pass with no
        // snapshots for the client.
        level.m_8791_(missile.m_20148_()).m_146870_();
        host.tick(25);
        assertNull(RVP_ClientVirtualMissileState.target(id), "with no more snapshots the contact goes");
    }
}
