/*
 * Covers the server side of HITL missile control. A HITL missile added to the level opens a
 * remote-view session for its operator and loses it past the weapon's control distance. A wall
 * between operator and missile marks the link as blocked on the operator's screen while control
 * holds, until distance severs the link. RVP_HitlRadioPath reports a path as CLEAR, BLOCKED or
 * UNKNOWN; UNKNOWN covers unloaded chunks and a bad endpoint, and blocks decides how UNKNOWN
 * counts. Every block, missile and teleport a test changes is undone in finally, because the host
 * world is shared.
 */
package org.zenmerio.rvp.server.hitl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.server.ServerStoppedEvent;

import org.junit.jupiter.api.Test;

import org.zenmerio.rvp.all.RVP_Entities;
import org.zenmerio.rvp.client.state.RVP_ClientHitlState;
import org.zenmerio.rvp.entity.projectile.RVP_BaseBullet;
import org.zenmerio.rvp.entity.projectile.RVP_MissileEntity;
import org.zenmerio.rvp.weapon.data.RVP_EnumWeaponKind;
import org.zenmerio.rvp.weapon.data.RVP_WeaponData;
import org.zenmerio.vehicle.custom.CommonAssetsManager;
import standin.HostLog;
import standin.StandInHost;

class RVP_HitlRemoteViewServiceTest {
    /**
     * One id serves both to look up the weapon data and to name the missile's weapon, so data and
     * entity agree.
     */
    private static final ResourceLocation CAMERA = new ResourceLocation("rvp_test", "hitl_cam");

    @Test
    void aHitlMissileLaunchedFromTheOperatorsVehicleOpensItsRemoteView() {
        StandInHost host = StandInHost.get();
        ServerPlayer player = host.player();
        host.enterVehicle("rvp_test:tank");
        // The log is cleared so the search for S2CHitlRemoteView below sees only packets sent by
        // this launch.
        HostLog.clear();
        RVP_WeaponData data = (RVP_WeaponData) CommonAssetsManager.vehicleWeaponManager().getIndex(CAMERA).orElseThrow().data();
        RVP_MissileEntity missile = new RVP_MissileEntity(RVP_Entities.RVP_MISSILE.get(), player.m_9236_(), CAMERA);
        Vec3 launch = player.m_20182_().m_82520_(0, 3, 0);
        // The player is the shooter, and the missile starts 3 blocks above the player, aimed and
        // moving along (1, 0, 0).
        missile.initFromWeapon(data, RVP_EnumWeaponKind.MISSILE, player, null, launch,
                RVP_BaseBullet.AimRot.of(new Vec3(1, 0, 0)), new Vec3(1, 0, 0));
        try {
            // Adding the missile to the level is what starts the session; no tick is needed before
            // the check.
            player.m_9236_().m_7967_(missile);
            assertTrue(RVP_HitlRemoteViewService.isControlling(missile));
            assertTrue(HostLog.lines().stream().anyMatch(line -> line.contains("S2CHitlRemoteView")));
            // Moving the missile 50 along x from its launch point takes it past the 40-block
            // control distance.
            missile.m_146884_(launch.m_82520_(50, 0, 0));
            assertFalse(RVP_HitlRemoteViewService.isControlling(missile), "beyond the weapon's hitl_max_control_dist of 40");
        } finally {
            // The session's chunk and entity streaming runs through the chunk map mixin, which the
            // stand-in host does not apply; stopping the server drops the session without it.
            RVP_HitlRemoteViewService.onStopped(new ServerStoppedEvent(host.server()));
            missile.m_146870_();
        }
        // After the server stops, even the discarded missile is no longer reported as controlled.
        assertFalse(RVP_HitlRemoteViewService.isControlling(missile));
    }

    @Test
    void aWallBlocksTheLinkOnTheOperatorsScreenAndBeyondTheControlDistanceTheLinkIsSevered() {
        StandInHost host = StandInHost.get();
        ServerLevel level = host.player().m_284548_();
        host.enterVehicle("rvp_test:hitl_tank");
        assertTrue(host.fire());
        // The fired missile is the only one within 8 blocks of the player's box right after
        // firing.
        RVP_MissileEntity missile = level.m_45976_(RVP_MissileEntity.class, host.player().m_20191_().m_82400_(8)).get(0);
        // Five ticks give the client time to receive the view and report its missile as active.
        host.tick(5);
        assertEquals(missile.m_19879_(), RVP_ClientHitlState.getActiveMissileId());
        assertFalse(RVP_ClientHitlState.isHitlLinkBlocked());
        // The missile flies along +z at one block a tick, two blocks up; behind it a wall goes up at z = 3.
        for (int x = -1; x <= 1; x++) {
            for (int y = -60; y <= -56; y++) {
                level.m_7731_(new BlockPos(x, y, 3), Blocks.STONE.m_49966_(), 3);
            }
        }
        try {
            host.tick(5);
            // A wall only marks the link as blocked; control continues, as the next assertion
            // shows.
            assertTrue(RVP_ClientHitlState.isHitlLinkBlocked());
            assertTrue(missile.rvp$isHitlActive(), "a blocked link holds");
            // By now the missile has flown 50 ticks in all, about 50 blocks at one block a tick,
            // which is past the 40-block distance, so the link ends although the missile is still
            // alive.
            host.tick(40);
            assertTrue(missile.m_6084_() && missile.m_20270_(host.player()) > 40);
            assertFalse(missile.rvp$isHitlActive());
            assertFalse(RVP_ClientHitlState.isActive(), "the operator's camera closed");
        } finally {
            // The wall is replaced with air even if an assertion failed, so later tests see a
            // clear path.
            for (int x = -1; x <= 1; x++) {
                for (int y = -60; y <= -56; y++) {
                    level.m_7731_(new BlockPos(x, y, 3), Blocks.AIR.m_49966_(), 3);
                }
            }
            missile.m_146870_();
            host.leaveVehicle();
        }
    }

    @Test
    void theRadioPathIsBlockedByBlocksAndUnknownAcrossUnloadedChunks() {
        StandInHost host = StandInHost.get();
        ServerLevel level = host.player().m_284548_();
        Vec3 from = new Vec3(0.5, -40, 20.5);
        // A 30-block path along x at height -40 crosses no blocks and is clear.
        assertEquals(RVP_HitlRadioPath.Result.CLEAR, RVP_HitlRadioPath.check(level, host.player(), from, from.m_82520_(30, 0, 0)));
        // The stone is placed halfway along the same path, at 15 blocks.
        BlockPos wall = BlockPos.m_274446_(from.m_82520_(15, 0, 0));
        level.m_7731_(wall, Blocks.STONE.m_49966_(), 3);
        try {
            assertEquals(RVP_HitlRadioPath.Result.BLOCKED, RVP_HitlRadioPath.check(level, host.player(), from, from.m_82520_(30, 0, 0)));
        } finally {
            level.m_7731_(wall, Blocks.AIR.m_49966_(), 3);
        }
        // Chunks beyond the player's view distance (x = 175) are not loaded.
        RVP_HitlRadioPath.Result far = RVP_HitlRadioPath.check(level, host.player(), from, from.m_82520_(400, 0, 0));
        assertEquals(RVP_HitlRadioPath.Result.UNKNOWN, far);
        // The last argument chooses whether an unknown result counts as blocked: false lets it
        // through, true blocks it.
        assertFalse(RVP_HitlRadioPath.blocks(far, false));
        assertTrue(RVP_HitlRadioPath.blocks(far, true));
        // They load around the player as it goes there.
        Vec3 home = host.player().m_20182_();
        // The teleport and one tick load chunks around x = 400, so a path from 300 to 400 out can
        // now be checked.
        host.command("/tp @s 400.5 -60 20.5");
        host.tick(1);
        try {
            assertEquals(RVP_HitlRadioPath.Result.CLEAR, RVP_HitlRadioPath.check(level, host.player(), from.m_82520_(300, 0, 0), from.m_82520_(400, 0, 0)));
        } finally {
            // The player goes back to the position saved before the teleport, and a tick lets that
            // take effect.
            host.command("/tp @s " + home.f_82479_ + " " + home.f_82480_ + " " + home.f_82481_);
            host.tick(1);
        }
        // A NaN endpoint gives UNKNOWN rather than CLEAR or an exception.
        assertEquals(RVP_HitlRadioPath.Result.UNKNOWN,
                RVP_HitlRadioPath.check(level, host.player(), from, new Vec3(Double.NaN, 0, 0)));
    }
}
