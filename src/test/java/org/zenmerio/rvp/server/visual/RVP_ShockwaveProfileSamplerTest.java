/*
 * Checks RVP_ShockwaveProfileSampler, which turns an impact point into a profile. The hit class
 * and solidity depend on the point's height against the ground below it, and each direction gets a
 * reach that blocks in the way shorten. All tests share the host's overworld. The wall test leaves
 * its stone in place, so each test's points lie well apart.
 */
package org.zenmerio.rvp.server.visual;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.zenmerio.rvp.weapon.visual.api.RVP_ShockwaveProfile;
import standin.StandInHost;

class RVP_ShockwaveProfileSamplerTest {
    private final ServerLevel level = StandInHost.get().server().m_129783_();

    @Test
    void heightAboveGroundSetsHitClassAndSolidity() {
        RVP_ShockwaveProfile air = RVP_ShockwaveProfileSampler.sample(level, new Vec3(40.5, -50, 40.5), 4, 1);
        assertEquals(RVP_ShockwaveProfile.HitClass.AIR, air.hitClass());
        assertEquals(0.10F, air.solidity());
        // At y = -63 the same column gives BURIED instead of AIR.
        RVP_ShockwaveProfile buried = RVP_ShockwaveProfileSampler.sample(level, new Vec3(40.5, -63, 40.5), 4, 1);
        assertEquals(RVP_ShockwaveProfile.HitClass.BURIED, buried.hitClass());
    }

    @Test
    void aWallShortensOnlyTheDirectionsItStandsIn() {
        // A stone wall two high along x = 66..75 at z = 64, east of the centre (direction 0).
        for (int x = 66; x <= 75; x++) {
            for (int y = -60; y <= -58; y++) {
                level.m_7731_(new BlockPos(x, y, 64), Blocks.STONE.m_49966_(), 3);
            }
        }
        RVP_ShockwaveProfile profile = RVP_ShockwaveProfileSampler.sample(level, new Vec3(64.5, -60, 64.5), 4, 1);
        // A direction with nothing in the way reaches exactly this radius, so both checks measure
        // against it.
        float open = RVP_ShockwaveProfile.visualRadius(4, 1);
        // Direction 0 points east into a wall that starts 1.5 blocks from the centre (66 - 64.5),
        // so its reach must fall below 90% of the open radius.
        assertTrue(profile.reach().get(0) < open * 0.9F, profile::toString);
        // Direction 2 does not cross the wall, so its reach equals the open radius to within 1e-4.
        assertEquals(open, profile.reach().get(2), 1.0E-4F);
    }

    @Test
    void unloadedChunksFallBackToTheCentreGroundAndAddNoObstruction() {
        // Chunks beyond 8 from the origin are not loaded in the stand-in level.
        RVP_ShockwaveProfile profile = RVP_ShockwaveProfileSampler.sample(level, new Vec3(10000.5, 5, 10000.5), 4, 1);
        // In an unloaded chunk the centre's own y, 5, becomes the ground. The hit is classed
        // GROUND and every reach stays at the open radius.
        assertEquals(5.0, profile.groundY());
        assertEquals(RVP_ShockwaveProfile.HitClass.GROUND, profile.hitClass());
        profile.reach().forEach(r -> assertEquals(RVP_ShockwaveProfile.visualRadius(4, 1), r, 1.0E-4F));
    }
}
