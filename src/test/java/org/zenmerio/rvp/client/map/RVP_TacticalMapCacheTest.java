/*
 * Checks that the tactical map cache fills from chunks the client already holds. After enough
 * ticks, a scanned column's cached height equals the level's MOTION_BLOCKING heightmap value, and
 * a column outside the scanned area yields null. The visible-tile query over a block rectangle
 * returns tile positions row by row. A tile's texture is built once and then returned as the same
 * object, while a tile that was never filled has none.
 */
package org.zenmerio.rvp.client.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.levelgen.Heightmap;

import org.junit.jupiter.api.Test;
import standin.StandInHost;

/** The tactical map's terrain memory: loaded chunks around the player become heights and tiles. */
class RVP_TacticalMapCacheTest {
    @Test
    void loadedChunksAroundThePlayerAreRememberedAsHeightsAndTiles() {
        StandInHost host = StandInHost.get();
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // The client has the chunks the server sent around the player; the scan reads 4 of the 17 by 17
        // around it a tick.
        host.tick(73);
        assertEquals(level.m_6924_(Heightmap.Types.MOTION_BLOCKING, 5, -7), RVP_TacticalMapCache.getCachedHeight(5, -7));
        // Block x 1000 lies in chunk 62, far outside chunks -8..8, so no height is cached there
        // and the result is null.
        assertNull(RVP_TacticalMapCache.getCachedHeight(1000, 0));
        // Chunks -8..8 lie in tiles -1 and 0 on each axis.
        List<RVP_TacticalMapCache.TilePos> tiles = RVP_TacticalMapCache.getVisibleTiles(-300, -300, 300, 300);
        // The expected order puts z first and x second within each row: (-1,-1), (0,-1), then
        // (-1,0), (0,0).
        assertEquals(List.of(new RVP_TacticalMapCache.TilePos(-1, -1), new RVP_TacticalMapCache.TilePos(0, -1),
                new RVP_TacticalMapCache.TilePos(-1, 0), new RVP_TacticalMapCache.TilePos(0, 0)), tiles);
        var texture = RVP_TacticalMapCache.getTileTexture(tiles.get(0));
        assertNotNull(texture);
        // The second call must return the same instance, so textures are kept per tile and are not
        // rebuilt on each lookup.
        assertSame(texture, RVP_TacticalMapCache.getTileTexture(tiles.get(0)));
        assertNull(RVP_TacticalMapCache.getTileTexture(new RVP_TacticalMapCache.TilePos(9, 9)));
    }
}
