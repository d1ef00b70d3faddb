/*
 * Checks that RVP_RocketTrailManager collects smoke samples from missiles ticked by the client
 * level. The effects flag missile_native_trail_rocket_flame decides whether a missile trails at
 * all. The motor's burn time bounds how many samples one missile can leave. The test counts
 * samples after one unflagged and one flagged missile.
 */
package org.zenmerio.rvp.client.light;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonParser;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.zenmerio.rvp.entity.projectile.RVP_BaseBullet;
import org.zenmerio.rvp.weapon.core.RVP_ProjectileEntityFactory;
import org.zenmerio.rvp.weapon.data.RVP_EnumWeaponKind;
import org.zenmerio.rvp.weapon.data.RVP_WeaponData;

import standin.StandInHost;

/** A missile flying on the client leaves volumetric smoke behind its head while its motor burns. */
class RVP_RocketTrailTest {
    /**
     * Parses a missile with a 6-tick motor and the given trail flag, giving each its own weapon
     * id. It spawns at z = id * 50 so two missiles stay apart, moving +x at 2 blocks a tick.
     */
    private static RVP_BaseBullet missile(boolean trail, int id) {
        RVP_WeaponData data = RVP_WeaponData.parse(JsonParser.parseString("{\"projectile_data\": {\"rocket_engine\": true,"
                + " \"mass\": 10, \"thrust\": 5, \"motor_burn_time\": 6}, \"effects_data\": {\"missile_native_trail_rocket_flame\": "
                + trail + "}}").getAsJsonObject(), RVP_EnumWeaponKind.MISSILE);
        data.weaponId = new ResourceLocation("rvp_test", "trail" + id);
        RVP_BaseBullet body = RVP_ProjectileEntityFactory.create(RVP_EnumWeaponKind.MISSILE, null, Minecraft.m_91087_().f_91073_, data);
        body.initFromWeapon(data, RVP_EnumWeaponKind.MISSILE, null, null, new Vec3(0, 10, id * 50), RVP_BaseBullet.AimRot.of(new Vec3(1, 0, 0)),
                new Vec3(2, 0, 0));
        Minecraft.m_91087_().f_91073_.m_7967_(body);
        return body;
    }

    @Test
    void aBurningMissileTrailsSmokeUntilBurnoutAndOnlyWhenItsEffectsAskForIt() {
        StandInHost host = StandInHost.get();
        RVP_RocketTrailManager trails = RVP_RocketTrailManager.INSTANCE;
        // With the flag false, 4 ticks add no samples, so the later count is all the second
        // missile's.
        missile(false, 1);
        host.tick(4);
        assertEquals(0, trails.size());
        missile(true, 2);
        // The client level ticks it, counting its own flight ticks: the 6-tick motor burns for 5 of them,
        // one sample each.
        host.tick(10);
        // Five samples after 10 ticks also show that sampling stops once the motor is out.
        assertEquals(5, trails.size());
    }
}
