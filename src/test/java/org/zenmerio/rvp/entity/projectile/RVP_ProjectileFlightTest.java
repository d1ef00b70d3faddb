package org.zenmerio.rvp.entity.projectile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.zenmerio.rvp.all.RVP_Entities;
import org.zenmerio.rvp.all.RVP_Sounds;
import org.zenmerio.rvp.weapon.core.RVP_ProjectileEntityFactory;
import org.zenmerio.rvp.weapon.data.RVP_EnumWeaponKind;
import org.zenmerio.rvp.weapon.data.RVP_WeaponData;
import org.zenmerio.vehicle.custom.CommonAssetsManager;
import org.zenmerio.vehicle.custom.VehicleWeaponManager;
import standin.StandInHost;

/** A fired round flies with its motor, drag and gravity and ends on impact. */
public class RVP_ProjectileFlightTest {
    /**
     * Registers a single id and JSON pair through fromNetwork, then reads the indexed entry back
     * and casts its data; orElseThrow fails the test when the JSON did not register.
     */
    public static RVP_WeaponData load(String id, String json) {
        StandInHost.get();
        ResourceLocation weaponId = new ResourceLocation(id);
        VehicleWeaponManager.fromNetwork(Map.of(weaponId, json));
        return (RVP_WeaponData) CommonAssetsManager.vehicleWeaponManager().getIndex(weaponId).orElseThrow().data();
    }

    public static RVP_BaseBullet launch(RVP_WeaponData data, Vec3 from, Vec3 velocity) {
        ServerLevel level = StandInHost.get().server().m_129783_();
        // The owner and shooter are null, and the factory returns null for LASER, so launch is
        // only for kinds that make an entity.
        RVP_BaseBullet round = RVP_ProjectileEntityFactory.create(data.getWeaponKind(), null, level, data);
        // The aim rotation is derived from the velocity, so the round faces along its motion.
        round.initFromWeapon(data, data.getWeaponKind(), null, null, from, RVP_BaseBullet.AimRot.of(velocity), velocity);
        level.m_7967_(round);
        return round;
    }

    @Test
    void rocketBurnsItsMotorThenFallsAndBlastsWhereItHits() {
        RVP_WeaponData data = load("rvp:test_rocket", """
                {"type": "ywzj_rvp:rocket", "life": 200, "gravity": 0.05,
                 "projectile_data": {"launch_speed": 1.0, "rocket_engine": true, "mass": 50, "thrust": 4000, "motor_burn_time": 10},
                 "explosion": {"explode": true, "damage": 10, "radius": 6}}""");
        StandInHost host = StandInHost.get();
        ServerPlayer player = host.player();
        player.m_21153_(20.0F);
        // The rocket starts 10 above the player and 2 east of them, moving straight down at 1
        // block per tick.
        RVP_BaseBullet rocket = launch(data, player.m_20182_().m_82520_(2.0D, 10.0D, 0.0D), new Vec3(0.0D, -1.0D, 0.0D));
        assertInstanceOf(RVP_RocketEntity.class, rocket);
        assertSame(RVP_Entities.RVP_ROCKET.get(), rocket.m_6095_());
        host.tick(4);
        // 4000 N on 50 kg gives 0.2 blocks/tick^2 along the body while the motor burns.
        assertTrue(rocket.isMotorBurningNow());
        // At launch speed 1.0 plus 0.2 for each of 4 ticks the rocket reaches about 1.8 before
        // gravity and drag, so 1.5 leaves a margin.
        assertTrue(rocket.m_20184_().m_82553_() > 1.5D, "speed " + rocket.m_20184_().m_82553_());
        host.tick(60);
        assertTrue(rocket.m_213877_(), "the rocket hit the ground");
        assertTrue(player.m_21223_() < 20.0F, "the blast reached the player: " + player.m_21223_());
        // Health is reset so later tests start with an unhurt player.
        player.m_21153_(20.0F);
    }

    @Test
    void roundWithoutFuseOrBlastJustExpiresAtTheEndOfItsLife() {
        RVP_WeaponData data = load("rvp:test_gun", """
                {"type": "ywzj_rvp:machinegun", "life": 5, "velocity": 0.5, "gravity": 0.0001}""");
        // Fired at y 150 at 0.5 blocks per tick, with gravity 0.0001 barely bending its path, so
        // nothing is hit before its life ends.
        RVP_BaseBullet bullet = launch(data, new Vec3(0.5D, 150.0D, 40.5D), new Vec3(0.0D, 0.0D, 0.5D));
        assertInstanceOf(RVP_BulletEntity.class, bullet);
        // With life 5 the round is still there after 5 ticks and gone by tick 7.
        StandInHost.get().tick(5);
        assertTrue(!bullet.m_213877_());
        StandInHost.get().tick(2);
        assertTrue(bullet.m_213877_());
    }

    @Test
    void factoryMakesTheKindsEntityAndNothingForLasers() {
        RVP_WeaponData data = load("rvp:test_bomb", """
                {"type": "ywzj_rvp:bomb"}""");
        ServerLevel level = StandInHost.get().server().m_129783_();
        assertInstanceOf(RVP_BombEntity.class, RVP_ProjectileEntityFactory.create(RVP_EnumWeaponKind.BOMB, null, level, data));
        // LASER yields no entity at all.
        assertNull(RVP_ProjectileEntityFactory.create(RVP_EnumWeaponKind.LASER, null, level, data));
        assertEquals(new ResourceLocation("ywzj_rvp", "bomb_whistle"), RVP_Sounds.BOMB_WHISTLE.get().m_11660_());
        assertEquals(new ResourceLocation("ywzj_rvp", "bombs_incoming"), RVP_Sounds.BOMBS_INCOMING.get().m_11660_());
    }
}
