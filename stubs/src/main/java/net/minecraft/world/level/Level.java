// Stand-in for Minecraft's Level (host): a superflat world that holds blocks, loaded chunks and entities.
package net.minecraft.world.level;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("overworld"));
    public static final int MIN_Y = -64;
    public static final int MAX_Y = 320;

    public final RandomSource f_46441_ = RandomSource.m_216327_();
    public final boolean f_46443_;
    private final ResourceKey<Level> dimension;
    private final Map<Long, BlockState> placed = new HashMap<>();
    private final Set<Long> loadedChunks = new HashSet<>();
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private long gameTime;

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.f_46443_ = clientSide;
    }

    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    public long m_46467_() {
        return gameTime;
    }

    /** Host side: one game tick passes. */
    public void advanceGameTime() {
        gameTime++;
    }

    /** The superflat layers: bedrock at -64, dirt at -63 and -62, grass at -61; placed blocks override. */
    @Override
    public BlockState m_8055_(BlockPos pos) {
        BlockState set = placed.get(pos.m_121878_());
        if (set != null) {
            return set;
        }
        int y = pos.m_123342_();
        if (y == MIN_Y) {
            return Blocks.BEDROCK.m_49966_();
        }
        if (y == MIN_Y + 1 || y == MIN_Y + 2) {
            return Blocks.DIRT.m_49966_();
        }
        if (y == MIN_Y + 3) {
            return Blocks.GRASS_BLOCK.m_49966_();
        }
        return Blocks.AIR.m_49966_();
    }

    /** setBlock(pos, state, flags) */
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        placed.put(pos.m_121878_(), state);
        return true;
    }

    @Override
    public int m_6924_(Heightmap.Types type, int x, int z) {
        for (int y = MAX_Y - 1; y >= MIN_Y; y--) {
            if (!m_8055_(new BlockPos(x, y, z)).m_60795_()) {
                return y + 1;
            }
        }
        return MIN_Y;
    }

    @Override
    public boolean m_7232_(int chunkX, int chunkZ) {
        return loadedChunks.contains(chunkKey(chunkX, chunkZ));
    }

    /** Host side: loads the square of chunks around a chunk. */
    public void loadChunks(int centreX, int centreZ, int radius) {
        for (int x = centreX - radius; x <= centreX + radius; x++) {
            for (int z = centreZ - radius; z <= centreZ + radius; z++) {
                loadedChunks.add(chunkKey(x, z));
            }
        }
    }

    private static long chunkKey(int x, int z) {
        return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32;
    }

    /** addFreshEntity */
    public boolean m_7967_(Entity entity) {
        entity.setLevel(this);
        entities.put(entity.m_19879_(), entity);
        return true;
    }

    /** getEntity(id) */
    public Entity m_6815_(int id) {
        return entities.get(id);
    }

    /** Host side: every entity the level holds. */
    public Collection<Entity> allEntities() {
        return entities.values();
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity.m_19879_());
    }
}
