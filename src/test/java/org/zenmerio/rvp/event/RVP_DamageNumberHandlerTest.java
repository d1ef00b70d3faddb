/*
 * Checks that damage to the host player reaches clients as one floating number at the end of the
 * tick, but only for the RVP projectile source or for a blast wrapped in a damage factor, and only
 * for players within broadcast range. Each test sets health to 20, clears the client number state
 * and the log, deals damage through DamageSource ids, ticks once and reads the number state and
 * the host log; health is set again at the end so the shared player starts unhurt.
 */
package org.zenmerio.rvp.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;

import org.junit.jupiter.api.Test;
import org.zenmerio.rvp.all.RVP_Entities;
import org.zenmerio.rvp.client.state.RVP_DamageNumberState;
import org.zenmerio.rvp.entity.projectile.RVP_BulletEntity;
import org.zenmerio.rvp.weapon.data.RVP_DamageFactor;
import org.zenmerio.rvp.weapon.effects.RVP_ExplosionDamageFactor;

import standin.HostLog;
import standin.StandInHost;

/** RVP weapon damage of a tick reaches nearby clients as one floating number. */
class RVP_DamageNumberHandlerTest {
    @Test
    void rvpHitsOfOneTickShowAsOneNumberAboveTheTarget() {
        StandInHost host = StandInHost.get();
        ServerPlayer player = host.player();
        host.tick(1);
        player.m_21153_(20.0F);
        RVP_DamageNumberState.clear();
        HostLog.clear();
        // The blast only counts because it runs inside RVP_ExplosionDamageFactor.run; the same
        // source without a factor shows nothing in the last test.
        DamageSource blast = new DamageSource("ywzj_vehicle.explosion", null, null);
        RVP_ExplosionDamageFactor.run(RVP_DamageFactor.DEFAULT, () -> player.m_6469_(blast, 3.0F));
        RVP_BulletEntity bullet = new RVP_BulletEntity(RVP_Entities.RVP_BULLET.get(), player.m_9236_());
        // The projectile source carries an RVP_BulletEntity as its direct entity.
        player.m_6469_(new DamageSource("ywzj_rvp.projectile", null, bullet), 4.0F);
        assertTrue(RVP_DamageNumberState.entries().isEmpty(), "shown only at the end of the tick");
        host.tick(1);
        assertEquals(1, RVP_DamageNumberState.entries().size());
        RVP_DamageNumberState.Entry entry = RVP_DamageNumberState.entries().get(0);
        // The two hits of this tick, 3 and 4, merge into one entry of 7.
        assertEquals(7.0F, entry.amount(), 1e-4F);
        // The number sits 0.35 above the player's y plus their height.
        assertEquals(player.m_20186_() + player.m_20206_() + 0.35D, entry.pos().f_82480_, 1e-6D);
        assertTrue(HostLog.lines().stream().anyMatch(line -> line.contains("S2CDamageNumber")));
        player.m_21153_(20.0F);
    }

    @Test
    void theNumberReachesPlayersWithinTheBroadcastRangeOnly() {
        StandInHost host = StandInHost.get();
        ServerPlayer player = host.player();
        host.tick(1);
        player.m_21153_(20.0F);
        // The onlookers are 50 and 200 blocks east, and only the one at 50 may receive the packet.
        ServerPlayer near = onlooker(host, "Near", 50.0D);
        ServerPlayer far = onlooker(host, "Far", 200.0D);
        HostLog.clear();
        RVP_DamageNumberState.clear();
        RVP_BulletEntity bullet = new RVP_BulletEntity(RVP_Entities.RVP_BULLET.get(), player.m_9236_());
        player.m_6469_(new DamageSource("ywzj_rvp.projectile", null, bullet), 4.0F);
        host.tick(1);
        assertTrue(HostLog.lines().stream().anyMatch(line -> line.startsWith("[packet S2C -> Near] ywzj_rvp:main S2CDamageNumber")));
        assertFalse(HostLog.lines().stream().anyMatch(line -> line.startsWith("[packet S2C -> Far]")));
        // The host's HUD holds only its own player's number, not the copy sent to Near.
        assertEquals(1, RVP_DamageNumberState.entries().size(), "Near's number is not drawn on the host's HUD");
        for (ServerPlayer onlooker : List.of(near, far)) {
            // Each onlooker is removed from the server's player list as well as from the level.
            host.server().m_6846_().m_11314_().remove(onlooker);
            onlooker.m_146870_();
        }
        player.m_21153_(20.0F);
    }

    /** A second player in the level, the distance east of the host's player. */
    private static ServerPlayer onlooker(StandInHost host, String name, double distance) {
        return host.addPlayer(name, host.player().m_20182_().m_82520_(distance, 0.0D, 0.0D));
    }

    @Test
    void otherDamageAndBlastsWithoutAFactorShowNoNumber() {
        StandInHost host = StandInHost.get();
        ServerPlayer player = host.player();
        host.tick(1);
        player.m_21153_(20.0F);
        RVP_DamageNumberState.clear();
        player.m_6469_(new DamageSource("generic", null, null), 4.0F);
        // The same explosion id as the first test, but without a factor, so no number follows.
        player.m_6469_(new DamageSource("ywzj_vehicle.explosion", null, null), 4.0F);
        host.tick(1);
        assertTrue(RVP_DamageNumberState.entries().isEmpty());
        player.m_21153_(20.0F);
    }
}
