package org.zenmerio.rvp.entity.projectile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.zenmerio.rvp.event.RVP_DestroyedVehicleExplosionHandlerTest.packets;
import static org.zenmerio.rvp.event.RVP_DestroyedVehicleExplosionHandlerTest.spawn;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.zenmerio.rvp.all.RVP_Entities;
import org.zenmerio.rvp.client.state.RVP_ClientBoneModuleState;
import org.zenmerio.rvp.client.state.RVP_ClientHitIndicatorState;
import org.zenmerio.rvp.debug.RVP_DebugFlags;
import org.zenmerio.rvp.debug.RVP_ExplosionDebug;
import org.zenmerio.rvp.vehicle.BoneModuleType;
import org.zenmerio.rvp.vehicle.RVP_BoneModuleStateTable;
import org.zenmerio.rvp.weapon.core.RVP_ProjectileEntityFactory;
import org.zenmerio.rvp.weapon.data.RVP_WeaponData;
import org.zenmerio.vehicle.custom.CommonAssetsManager;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;

import standin.HostLog;
import standin.StandInHost;

/** What the mod's rounds do where they hit: bone damage, its sync, hit indicators, sounds, sparks and blast walls. */
class RVP_ProjectileHitsTest {
    private final StandInHost host = StandInHost.get();
    private final ServerLevel level = host.server().m_129783_();
    private final Vec3 home = host.player().m_20182_();

    /**
     * The weapon id must already be indexed; orElseThrow fails the test when it is not.
     */
    static RVP_BaseBullet shoot(String weapon, Entity shooter, Vec3 from, Vec3 velocity) {
        RVP_WeaponData data = (RVP_WeaponData) CommonAssetsManager.vehicleWeaponManager()
                .getIndex(new ResourceLocation(weapon)).orElseThrow().data();
        ServerLevel level = StandInHost.get().server().m_129783_();
        RVP_BaseBullet round = RVP_ProjectileEntityFactory.create(data.getWeaponKind(), null, level, data);
        round.initFromWeapon(data, data.getWeaponKind(), shooter, null, from, RVP_BaseBullet.AimRot.of(velocity), velocity);
        level.m_7967_(round);
        return round;
    }

    static List<String> explosionLog() throws IOException {
        // Returns an empty list when the log file does not exist; the tests note the size before
        // firing and skip that many lines, so they only check new entries.
        return Files.exists(RVP_ExplosionDebug.logPath()) ? Files.readAllLines(RVP_ExplosionDebug.logPath()) : List.of();
    }

    @AfterEach
    void clearUp() {
        host.leaveVehicle();
        host.player().m_146884_(home);
        // List.copyOf takes a snapshot before anything is removed; && binds tighter than ||, so
        // vehicles are always removed and living entities are removed unless they are the player.
        List.copyOf(level.allEntities()).stream().filter(entity -> entity instanceof AbstractVehicle || entity instanceof LivingEntity
                && entity != host.player()).forEach(Entity::m_146870_);
        RVP_DebugFlags.EXPLOSION.setEnabled(false);
        HostLog.clear();
    }

    @Test
    void aRoundOnTheTurretRingSlowsTheTurretOnTheServerAndTheClient() {
        AbstractVehicle tank = host.enterVehicle("rvp_test:hit_tank");
        // The round starts 6 blocks toward -z from home at height 1.5 and moves 4 blocks per tick
        // toward +z, so it crosses the tank within the 3 ticks.
        shoot("rvp_test:hmg", null, home.m_82520_(0.0D, 1.5D, -6.0D), new Vec3(0.0D, 0.0D, 4.0D));
        host.tick(3);
        assertEquals(Map.of("turret_ring", Set.of(BoneModuleType.TURRET_TRAVERSE_DAMAGED)),
                RVP_BoneModuleStateTable.getInactiveModules(tank.m_20148_()));
        AbstractVehicle clientTank = (AbstractVehicle) Minecraft.m_91087_().f_91073_.m_6815_(tank.m_19879_());
        // The client's turret is checked before the server's, which is checked only after one more
        // tick.
        assertEquals(1.5F, ((WeaponUnit) clientTank.getPartUnit("turret").orElseThrow()).getYRotSpeed(), 1e-6F,
                "the client's turret slows as the state arrives");
        host.tick(1);
        assertEquals(1.5F, ((WeaponUnit) tank.getPartUnit("turret").orElseThrow()).getYRotSpeed(), 1e-6F, "the standing tank's too");
        // A player who starts tracking the vehicle again is sent its state.
        RVP_ClientBoneModuleState.clear();
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.StartTracking(host.player(), tank));
        assertFalse(RVP_ClientBoneModuleState.isModuleActive(tank.m_19879_(), "turret_ring", BoneModuleType.TURRET_TRAVERSE_DAMAGED));
    }

    @Test
    void thePlayersHitSendsTheIndicatorWithTheStruckBoneAndTheRoundsPath() {
        host.enterVehicle("rvp_test:hit_tank");
        // The target is the vehicle that crewVehicle creates for a new gunner; the player fires
        // from the hit_tank entered above.
        Entity target = host.crewVehicle("rvp_test:hit_tank", "ywzj_rvp:gunner", new CompoundTag()).m_20202_();
        RVP_ClientHitIndicatorState.clear();
        assertTrue(host.fire());
        host.tick(6);
        RVP_ClientHitIndicatorState.HitEvent hit = RVP_ClientHitIndicatorState.latest();
        assertEquals(target.m_19879_(), hit.targetId);
        assertEquals(30.0F, hit.damage);
        assertEquals("turret_ring", hit.bone);
        // At least 3 points means the replay recorded the round's path, not just where it ended.
        assertTrue(hit.replay.projectile().size() >= 3, "the path " + hit.replay.projectile());
    }

    @Test
    void aSmallRoundPassingNearAndHittingAWallIsHeardAndSparksForNearbyPlayersOnly() {
        // The wall is 3 east and 4 toward +z of home; a round starting at z -4 at 4 blocks per
        // tick passes the player and reaches the wall in about 2 ticks.
        BlockPos wall = BlockPos.m_274446_(home.m_82520_(3.0D, 1.5D, 4.0D));
        level.m_7731_(wall, Blocks.STONE.m_49966_(), 3);
        shoot("rvp_test:hmg", null, home.m_82520_(3.0D, 1.5D, -4.0D), new Vec3(0.0D, 0.0D, 4.0D));
        host.tick(8);
        // Two packets: one when the round passes near the player, one when it hits the wall.
        assertEquals(2, packets("S2CSmallCaliberSound"), "passing by, then hitting the wall");
        assertEquals(1, packets("S2CVehicleImpactSparks"));
        HostLog.clear();
        // Moved 300000 blocks east, the player is out of range, so the same shot must send
        // nothing.
        host.player().m_146884_(home.m_82520_(300000.0D, 0.0D, 0.0D));
        shoot("rvp_test:hmg", null, home.m_82520_(3.0D, 1.5D, -4.0D), new Vec3(0.0D, 0.0D, 4.0D));
        host.tick(8);
        assertEquals(0, packets("S2CSmallCaliberSound"));
        assertEquals(0, packets("S2CVehicleImpactSparks"));
        // The wall is removed so it does not stand in later tests.
        level.m_7731_(wall, Blocks.AIR.m_49966_(), 3);
    }

    @Test
    void aBlastHurtsATargetBehindAWallLessThanOneInTheOpenAndLogsTheWall() throws IOException {
        RVP_DebugFlags.EXPLOSION.setEnabled(true);
        int logged = explosionLog().size();
        // The centre is 40 east; the open target stands 4.5 east of it, the walled one 4.5 west,
        // and the stone at -2 sits between the walled target and the centre.
        Vec3 center = home.m_82520_(40.0D, 0.0D, 0.0D);
        LivingEntity open = RVP_Entities.GUNNER.get().m_20615_(level);
        LivingEntity walled = RVP_Entities.GUNNER.get().m_20615_(level);
        open.m_146884_(center.m_82520_(4.5D, 0.0D, 0.0D));
        walled.m_146884_(center.m_82520_(-4.5D, 0.0D, 0.0D));
        level.m_7967_(open);
        level.m_7967_(walled);
        BlockPos wall = BlockPos.m_274446_(center.m_82520_(-2.0D, 0.0D, 0.0D));
        level.m_7731_(wall, Blocks.STONE.m_49966_(), 3);
        // The HE round starts 5 above the centre and falls 2 blocks per tick, so it bursts within
        // the 4 ticks.
        shoot("rvp_test:he_gun", null, center.m_82520_(0.0D, 5.0D, 0.0D), new Vec3(0.0D, -2.0D, 0.0D));
        host.tick(4);
        float openLoss = open.m_21233_() - open.m_21223_();
        assertTrue(openLoss > 0.0F);
        // Both targets are 4.5 from the centre, so the wall alone halves the loss: if the open
        // target loses 6, the walled one must lose 3, within 1e-3.
        assertEquals(openLoss * 0.5F, walled.m_21233_() - walled.m_21223_(), 1e-3F);
        // Only lines written since the count was taken are searched, for one that logs the wall as
        // occluded.
        assertTrue(explosionLog().stream().skip(logged).anyMatch(line -> line.contains("wall ") && line.contains("occluded=1")));
        level.m_7731_(wall, Blocks.AIR.m_49966_(), 3);
    }

    @Test
    void aProximityBurstBesideAVehicleLogsItsAttenuationAndTheShootersBlastIndicator() throws IOException {
        RVP_DebugFlags.EXPLOSION.setEnabled(true);
        int logged = explosionLog().size();
        AbstractVehicle target = spawn("rvp_test:hit_tank", home.m_82520_(0.0D, 0.0D, -40.0D));
        // The round starts 2.5 to the side and 12 short of the tank, moving 4 blocks per tick, and
        // has the tank set as its target so a proximity burst can occur.
        shoot("rvp_test:he_gun", host.player(), target.m_20182_().m_82520_(2.5D, 1.5D, -12.0D), new Vec3(0.0D, 0.0D, 4.0D))
                .setTargetEntity(target);
        host.tick(5);
        List<String> lines = explosionLog().stream().skip(logged).toList();
        assertTrue(lines.stream().anyMatch(line -> line.contains("proximity target=" + target.m_19879_())), lines.toString());
        assertTrue(lines.stream().anyMatch(line -> line.contains("hitboard vehicle=" + target.m_19879_())), lines.toString());
        // One indicator packet is sent because the shooter is the player.
        assertEquals(1, packets("S2CRvpHitIndicator"));
        assertEquals("turret_ring", RVP_ClientHitIndicatorState.latest().bone, "the bone nearest the burst");
    }
}
