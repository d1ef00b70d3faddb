/*
 * Follows an RVP_MissileEntity that flies out of the loaded chunks. RVP_VirtualMissileManager
 * takes it out of the level and keeps flying it virtually under the same UUID and entity id,
 * RVP_VirtualMissileSavedData records it, and once a radar has it, contacts and visual snapshots
 * go to clients as packets counted from HostLog. Loading the chunks around it brings it back as a
 * real entity and clears both the manager's list and the saved data.
 */
package org.zenmerio.rvp.virtualflight.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.zenmerio.rvp.all.RVP_Entities;
import org.zenmerio.rvp.entity.projectile.RVP_MissileEntity;
import org.zenmerio.vehicle.custom.part.data.PartUnitData;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.vehicle.part.RadarUnit;

import standin.HostLog;
import standin.StandInHost;

/** The player at the start keeps the chunks within 10 of chunk 0,0 loaded (blocks -160 to 175). */
class RVP_VirtualMissileManagerTest {
    /**
     * The spaces around the name stop a packet whose name merely contains another from being
     * counted under it.
     */
    private static long sent(String packet) {
        return HostLog.lines().stream().filter(line -> line.contains(" " + packet + " ")).count();
    }

    @Test
    void aMissileLeavingTheLoadedChunksFliesOnVirtuallyIsReportedAndComesBackAsAnEntity() {
        StandInHost host = StandInHost.get();
        host.reloadDataPacks();
        ServerLevel level = host.server().m_129783_();
        AbstractVehicle tank = host.enterVehicle("rvp_test:tank");
        // A radar is added as an extra part at the next free index and switched on, so detect can
        // later give it the virtual missile.
        RadarUnit radar = new RadarUnit(tank.getPartUnits().size(), tank, new PartUnitData());
        radar.toggle(true);
        tank.getPartUnits().add(radar);
        RVP_MissileEntity missile = new RVP_MissileEntity(RVP_Entities.RVP_MISSILE.get(), level, new ResourceLocation("rvp_test", "virtual_missile"));
        // The test relies on these calls placing the missile at x 160.5, 15 blocks short of the
        // loaded edge at 175, and moving it 10 along x per tick, so three ticks carry it past 176.
        missile.m_146884_(new Vec3(160.5, 100, 0.5));
        missile.m_20256_(new Vec3(10, 0, 0));
        missile.m_20242_(true);
        level.m_7967_(missile);
        HostLog.clear();
        host.tick(3);
        assertNull(level.m_8791_(missile.m_20148_()), "it left the level");
        List<RVP_MissileEntity> virtual = RVP_VirtualMissileManager.targets(level);
        assertEquals(1, virtual.size());
        RVP_MissileEntity flying = virtual.get(0);
        assertEquals(missile.m_20148_(), flying.m_20148_());
        assertEquals(missile.m_19879_(), flying.m_19879_());
        assertTrue(flying.m_20185_() > 176);
        // The saved data is written to a new CompoundTag and read back, so the UUID must survive a
        // save and load round trip.
        assertTrue(RVP_VirtualMissileSavedData.load(RVP_VirtualMissileSavedData.get(level).m_7176_(new CompoundTag())).contains(missile.m_20148_()));

        radar.detect(flying);
        HostLog.clear();
        host.tick(4);
        // Four ticks give exactly two contact reports at one per 2 ticks, while snapshots only
        // need to appear at least twice.
        assertEquals(2, sent("S2CVirtualMissileTargets"), "radar contacts every 2 ticks");
        assertTrue(sent("S2CVirtualMissileVisualSnapshot") >= 2);
        assertTrue(flying.m_20185_() > 220, "it flies on");

        // Shifting x right by 4 gives the missile's chunk, with chunk row 0 since z is 0.5; once
        // it is loaded, the next tick restores the entity.
        level.loadChunks((int) flying.m_20185_() >> 4, 0, 3);
        host.tick(1);
        RVP_MissileEntity real = assertInstanceOf(RVP_MissileEntity.class, level.m_8791_(missile.m_20148_()));
        assertEquals(missile.m_19879_(), real.m_19879_());
        // The restored entity keeps the original entity id and no longer flags itself as a virtual
        // midcourse target.
        assertFalse(real.isVirtualMidcourseTarget());
        assertFalse(RVP_VirtualMissileSavedData.get(level).contains(missile.m_20148_()));
        assertTrue(RVP_VirtualMissileManager.targets(level).isEmpty());
        real.m_146870_();
    }
}
