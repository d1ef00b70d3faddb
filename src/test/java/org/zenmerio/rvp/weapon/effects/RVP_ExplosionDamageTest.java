/*
 * Tests two parts of vehicle explosion damage on the host player. RVP_ExplosionDamageFactor.run
 * makes a factor table current only while its runnable executes and restores the previous table
 * afterwards. It scales only the vehicle-explosion source, and a given target at most once per
 * tick. RVP_ExplosionWallOcclusion gives 1 when the line from the centre to the target is open and
 * WALL_DAMAGE_FACTOR once stone blocks it. The test checks this through both factorFor and the
 * snapshot map keyed by entity id.
 */
package org.zenmerio.rvp.weapon.effects;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.google.gson.Gson;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.zenmerio.rvp.weapon.data.RVP_DamageFactor;

import standin.StandInHost;

/** Vehicle explosion damage scaled by the current factor table, once per target a tick, and halved behind walls. */
class RVP_ExplosionDamageTest {
    /**
     * Only this damage source id is scaled by the current factor table; the "generic" source below
     * is the control that stays unscaled.
     */
    static final DamageSource BLAST = new DamageSource("ywzj_vehicle.explosion", null, null);

    @Test
    void theFactorScalesEachTargetOnceATickAndOnlyExplosions() {
        StandInHost host = StandInHost.get();
        ServerPlayer player = host.player();
        // Gson fills the tables from JSON; the "player" entry is the factor the host player gets,
        // 0.5 here and 0.25 in the nested table.
        RVP_DamageFactor half = new Gson().fromJson("{\"player\": 0.5}", RVP_DamageFactor.class);
        RVP_DamageFactor quarter = new Gson().fromJson("{\"player\": 0.25}", RVP_DamageFactor.class);
        // Starts a new tick first, since a target's damage is scaled at most once per tick and an
        // earlier scaled hit in the same tick would use that up.
        host.tick(1);
        player.m_21153_(20.0F);
        RVP_ExplosionDamageFactor.run(half, () -> {
            player.m_6469_(BLAST, 8.0F);
            // The same target again this tick keeps its amount; other damage is never scaled.
            player.m_6469_(BLAST, 2.0F);
            // A nested run makes quarter current only for the generic hit, which still lands at 1;
            // the assertion after it shows that run puts half back on return.
            RVP_ExplosionDamageFactor.run(quarter, () -> player.m_6469_(new DamageSource("generic", null, null), 1.0F));
            assertSame(half, RVP_ExplosionDamageFactor.current());
        });
        // 13 is 20 − 8 × 0.5 − 2 − 1: only the first blast is halved, while the repeat blast and
        // the generic hit land in full.
        assertEquals(13.0F, player.m_21223_(), 1e-4F);
        // At the top level run leaves no table current, so whatever was current before (null here)
        // is what it restores.
        assertNull(RVP_ExplosionDamageFactor.current());
        host.tick(1);
        // A blast outside run is not scaled and does not count as this tick's scaled hit, so the 8
        // below is still halved: 13 − 4 − 4 = 5.
        player.m_6469_(BLAST, 4.0F);
        RVP_ExplosionDamageFactor.run(half, () -> player.m_6469_(BLAST, 8.0F));
        assertEquals(5.0F, player.m_21223_(), 1e-4F);
        // Returns to the starting 20 so later tests on the same player begin from it.
        player.m_21153_(20.0F);
    }

    @Test
    void aWallBetweenTheBlastAndTheTargetHalvesItsDamage() {
        StandInHost host = StandInHost.get();
        ServerLevel level = host.server().m_129783_();
        ServerPlayer player = host.player();
        // The centre is 6 blocks along x and 1 up from the player, with nothing between them yet,
        // so the factor is 1.
        Vec3 center = player.m_20182_().m_82520_(6.0D, 1.0D, 0.0D);
        assertEquals(1.0F, RVP_ExplosionWallOcclusion.factorFor(level, center, player));
        // The wall stands 3 blocks along x, halfway to the centre, and spans 3 blocks of height
        // and z from -1 to 1, so it crosses the line from the centre to the player.
        BlockPos base = BlockPos.m_274446_(player.m_20182_().m_82520_(3.0D, 0.0D, 0.0D));
        for (int y = 0; y < 3; y++) {
            for (int z = -1; z <= 1; z++) {
                level.m_7731_(base.m_7918_(0, y, z), Blocks.STONE.m_49966_(), 3);
            }
        }
        // The finally block puts air back so the stone does not reach other tests that share this
        // level.
        try {
            assertEquals(RVP_ExplosionWallOcclusion.WALL_DAMAGE_FACTOR, RVP_ExplosionWallOcclusion.factorFor(level, center, player));
            // The snapshot for the centre holds 0.5 under the player's entity id, the same halving
            // that factorFor reports just above.
            assertEquals(0.5F, RVP_ExplosionWallOcclusion.snapshot(level, center, 10.0D).get(player.m_19879_()));
            // A blast deep inside a block is walled off from everyone.
            Vec3 buried = Vec3.m_82512_(base.m_7494_());
            assertEquals(0.5F, RVP_ExplosionWallOcclusion.factorFor(level, buried, player));
        } finally {
            for (int y = 0; y < 3; y++) {
                for (int z = -1; z <= 1; z++) {
                    level.m_7731_(base.m_7918_(0, y, z), Blocks.AIR.m_49966_(), 3);
                }
            }
        }
    }
}
