/*
 * Collects surface heights for the tactical maps and ballistic solvers and draws them as map
 * textures. Each END-phase client tick scans up to CHUNKS_PER_TICK loaded chunks from a
 * 17x17-chunk square around the player. It stores 256 heights per chunk in HEIGHTS and marks the
 * chunk's 256-block tile dirty when they change. getVisibleTiles lists remembered tiles in a
 * rectangle, and getTileTexture repaints a dirty tile into its DynamicTexture when it is asked
 * for. A dimension change or logout drops all heights and closes every texture.
 */
package org.zenmerio.rvp.client.map;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.rvp.RVP_MOD;

/**
 * The client's terrain memory for the tactical maps. Each client tick a few loaded chunks around the
 * player are read (surface height of every column) and kept after they unload, so the maps and
 * ballistic solvers still know the ground far away. Heights are drawn into 256x256-block tiles,
 * one texture each, rebuilt when asked for after new chunks landed in them.
 */
@Mod.EventBusSubscriber(modid = "ywzj_rvp", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RVP_TacticalMapCache {
    /** A tile covers 256x256 blocks: tile rx spans x from rx * 256 to rx * 256 + 255. */
    public record TilePos(int rx, int rz) {
    }

    /**
     * A tile holds 16x16 chunks, which is why scanChunk finds a chunk's tile with chunkX >> 4.
     */
    public static final int TILE_BLOCKS = 256;
    /** Chunks read per client tick, and how far around the player (in chunks) they are looked for. */
    static final int CHUNKS_PER_TICK = 4;
    static final int SCAN_RADIUS_CHUNKS = 8;
    /**
     * getCachedHeight reports a stored value equal to this as null.
     */
    private static final int UNKNOWN = Integer.MIN_VALUE;

    /**
     * 256 ints per chunk, indexed x + 16 z within the chunk; entries are removed only by clear,
     * never when a chunk unloads.
     */
    private static final Map<Long, int[]> HEIGHTS = new HashMap<>();
    /**
     * A tile exists once any chunk inside it has been scanned; its texture is only made when first
     * requested.
     */
    private static final Map<TilePos, Tile> TILES = new HashMap<>();
    @Nullable
    private static ResourceLocation dimension;
    /** Position in the square spiral of chunk offsets the scan resumes from. */
    private static int scanCursor;

    /**
     * dirty starts true, so the first getTileTexture call paints the tile; image and texture stay
     * null until then.
     */
    private static final class Tile {
        boolean dirty = true;
        @Nullable ResourceLocation texture;
        @Nullable DynamicTexture image;
    }

    private RVP_TacticalMapCache() {
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null || mc.f_91074_ == null) {
            return;
        }
        ResourceLocation current = level.m_46472_().m_135782_();
        // A new dimension discards all heights, since the same coordinates there hold different
        // terrain.
        if (!current.equals(dimension)) {
            clear();
            dimension = current;
        }
        // >> 4 floors toward negative infinity, so block x = -1 lands in chunk -1, not chunk 0.
        int centerX = Mth.m_14107_(mc.f_91074_.m_20185_()) >> 4;
        int centerZ = Mth.m_14107_(mc.f_91074_.m_20189_()) >> 4;
        int side = SCAN_RADIUS_CHUNKS * 2 + 1;
        int total = side * side;
        int scanned = 0;
        // Walks the square around the player row by row, resuming where the last tick stopped.
        for (int step = 0; step < total && scanned < CHUNKS_PER_TICK; step++) {
            // The cursor walks the square in row order and wraps. For example, with side 17 (289
            // cells), index 20 is column 3, row 1, which is chunk (centerX - 5, centerZ - 7).
            int index = (scanCursor + step) % total;
            int cx = centerX - SCAN_RADIUS_CHUNKS + index % side;
            int cz = centerZ - SCAN_RADIUS_CHUNKS + index / side;
            // Unloaded chunks are skipped without using the budget, so one tick may walk all 289
            // cells to find four loaded ones.
            if (level.m_7232_(cx, cz)) {
                scanChunk(level, cx, cz);
                scanned++;
            }
            // The cursor moves past the last chunk read, or past the whole walk when fewer than
            // four were found; the square follows the player, so the same index may name another
            // chunk next tick.
            if (scanned == CHUNKS_PER_TICK || step == total - 1) {
                scanCursor = (index + 1) % total;
            }
        }
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
        dimension = null;
    }

    /** Reads the surface height of each column of a loaded chunk; a changed chunk dirties its tile. */
    static void scanChunk(ClientLevel level, int chunkX, int chunkZ) {
        // i runs row by row: x offset i & 15 and z offset i >> 4, the same layout getCachedHeight
        // reads.
        int[] heights = new int[256];
        for (int i = 0; i < 256; i++) {
            heights[i] = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, (chunkX << 4) + (i & 15), (chunkZ << 4) + (i >> 4));
        }
        int[] old = HEIGHTS.put(chunkKey(chunkX, chunkZ), heights);
        // An unchanged rescan leaves the tile clean, so its texture is not redrawn every tick.
        if (old == null || !java.util.Arrays.equals(old, heights)) {
            TILES.computeIfAbsent(new TilePos(chunkX >> 4, chunkZ >> 4), pos -> new Tile()).dirty = true;
        }
    }

    /** The remembered surface height (the first free block above ground) of a column; null if never seen. */
    @Nullable
    public static Integer getCachedHeight(int x, int z) {
        // For example, block (-1, 17) is chunk (-1, 1) at index 15 + (1 << 4) = 31.
        int[] heights = HEIGHTS.get(chunkKey(x >> 4, z >> 4));
        if (heights == null) {
            return null;
        }
        int height = heights[(x & 15) + ((z & 15) << 4)];
        return height == UNKNOWN ? null : height;
    }

    /** Tiles holding terrain that overlap the block rectangle, west to east then north to south. */
    public static List<TilePos> getVisibleTiles(double minX, double minZ, double maxX, double maxZ) {
        List<TilePos> visible = new ArrayList<>();
        // Floor division keeps negative coordinates in the right tile (x = -1 is tile -1), and
        // min/max let the corners come in either order.
        int rx0 = (int) Math.floor(Math.min(minX, maxX) / TILE_BLOCKS);
        int rx1 = (int) Math.floor(Math.max(minX, maxX) / TILE_BLOCKS);
        int rz0 = (int) Math.floor(Math.min(minZ, maxZ) / TILE_BLOCKS);
        int rz1 = (int) Math.floor(Math.max(minZ, maxZ) / TILE_BLOCKS);
        for (int rz = rz0; rz <= rz1; rz++) {
            for (int rx = rx0; rx <= rx1; rx++) {
                TilePos pos = new TilePos(rx, rz);
                // Tiles with no scanned chunk are left out, so callers draw nothing there.
                if (TILES.containsKey(pos)) {
                    visible.add(pos);
                }
            }
        }
        return visible;
    }

    /** The tile's texture, redrawn first if new terrain came in; null for a tile with no terrain. */
    @Nullable
    public static ResourceLocation getTileTexture(TilePos pos) {
        Tile tile = TILES.get(pos);
        if (tile == null) {
            return null;
        }
        // A tile is repainted when a scan changed it or when it has never had a texture.
        if (tile.dirty || tile.texture == null) {
            tile.dirty = false;
            // An existing DynamicTexture's image is reused, so each tile registers only one
            // texture.
            NativeImage image = tile.image != null ? tile.image.m_117991_() : null;
            if (image == null) {
                image = new NativeImage(TILE_BLOCKS, TILE_BLOCKS, true);
            }
            paint(image, pos);
            if (tile.image == null) {
                tile.image = new DynamicTexture(image);
                // Paths take no minus sign, so a negative index is written with an m: tile_m1_0.
                tile.texture = RVP_MOD.modLocation(("tactical_map/tile_" + pos.rx() + "_" + pos.rz()).replace('-', 'm'));
                Minecraft.m_91087_().m_91097_().m_118495_(tile.texture, tile.image);
            } else {
                tile.image.m_117985_();
            }
        }
        return tile.texture;
    }

    /** Grey relief: higher ground is lighter, slopes facing north-west are lit; unknown columns stay clear. */
    private static void paint(NativeImage image, TilePos pos) {
        int baseX = pos.rx() * TILE_BLOCKS;
        int baseZ = pos.rz() * TILE_BLOCKS;
        for (int dz = 0; dz < TILE_BLOCKS; dz++) {
            for (int dx = 0; dx < TILE_BLOCKS; dx++) {
                Integer height = getCachedHeight(baseX + dx, baseZ + dz);
                if (height == null) {
                    image.m_84988_(dx, dz, 0);
                    continue;
                }
                Integer west = getCachedHeight(baseX + dx - 1, baseZ + dz);
                Integer north = getCachedHeight(baseX + dx, baseZ + dz - 1);
                // slope adds the rise over the west neighbour and over the north neighbour; an
                // unknown neighbour adds 0.
                int slope = (west == null ? 0 : height - west) + (north == null ? 0 : height - north);
                // For example, height 80 rising 1 over both neighbours gives 96 + 16 + 24 = 136;
                // the clamp keeps the shade between 24 and 232.
                int shade = Math.max(24, Math.min(232, 96 + (height - 64) + slope * 12));
                // NativeImage pixels are ABGR.
                image.m_84988_(dx, dz, 0xFF000000 | (shade * 9 / 10) << 16 | shade << 8 | (shade * 9 / 10));
            }
        }
    }

    /**
     * Each tile's DynamicTexture is closed before the tile table is emptied.
     */
    private static void clear() {
        HEIGHTS.clear();
        for (Tile tile : TILES.values()) {
            if (tile.image != null) {
                tile.image.close();
            }
        }
        TILES.clear();
        scanCursor = 0;
    }

    private static long chunkKey(int chunkX, int chunkZ) {
        // Packs chunk x into the low 32 bits and z into the high 32; the mask stops a negative x
        // from filling the high bits with ones.
        return (long) chunkX & 0xFFFFFFFFL | ((long) chunkZ & 0xFFFFFFFFL) << 32;
    }
}
