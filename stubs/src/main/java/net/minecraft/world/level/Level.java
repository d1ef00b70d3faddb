// Stand-in for Minecraft's Level (host): a superflat world that holds blocks, loaded chunks and entities.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.entity.LevelEntityGetter;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("overworld"));
    public static final int MIN_Y = -64;
    public static final int MAX_Y = 320;

    public final RandomSource f_46441_ = RandomSource.m_216327_();
    public final boolean f_46443_;
    private final ResourceKey<Level> dimension;
    private final Map<Long, BlockState> placed = new HashMap<>();
    private final Set<Long> loadedChunks = new HashSet<>();
    private final Map<Long, Integer> chunkTickets = new HashMap<>();
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final Set<Entity> entities = new LinkedHashSet<>();
    private final DimensionType dimensionType = new DimensionType(true);
    private final WorldBorder worldBorder = new WorldBorder();
    private final LevelLightEngine lightEngine = new LevelLightEngine(this);
    private final ChunkSource chunkSource = new ChunkSource() {
        @Override
        public LevelChunk m_7587_(int x, int z, ChunkStatus status, boolean load) {
            return chunkAt(x, z, load);
        }
    };
    private long gameTime;
    private long dayTime;
    /** The highest y a block was ever placed at (the generated layers end at MIN_Y + 3). */
    private int highestPlaced = MIN_Y + 3;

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

    @Override
    public long m_46468_() {
        return dayTime;
    }

    /** Host side: one game tick passes. */
    public void advanceGameTime() {
        gameTime++;
        dayTime++;
    }

    @Override
    public boolean m_5776_() {
        return f_46443_;
    }

    /** getServer: none by default; the server level has one. */
    @Override
    public MinecraftServer m_7654_() {
        return null;
    }

    @Override
    public Difficulty m_46791_() {
        // This is fixed at NORMAL here, whereas Minecraft's level reads the difficulty from its
        // level data.
        return Difficulty.NORMAL;
    }

    @Override
    public DimensionType m_6042_() {
        return dimensionType;
    }

    @Override
    public WorldBorder m_6857_() {
        return worldBorder;
    }

    /** getRainLevel: the stand-in weather is always clear. */
    public float m_46722_(float partialTick) {
        return 0.0F;
    }

    /** getThunderLevel */
    public float m_46661_(float partialTick) {
        return 0.0F;
    }

    @Override
    public int m_141928_() {
        return MAX_Y - MIN_Y;
    }

    @Override
    public int m_141937_() {
        return MIN_Y;
    }

    /** The superflat layers: bedrock at -64, dirt at -63 and -62, grass at -61; placed blocks override. */
    @Override
    public BlockState m_8055_(BlockPos pos) {
        // Positions outside the build height still read placed or generated blocks in this stub,
        // whereas Minecraft's level returns void air there.
        BlockState set = placed.get(pos.m_121878_());
        if (set != null) {
            return set;
        }
        return generatedState(pos.m_123342_());
    }

    /** Host side: the generated (superflat) block at a height. */
    public static BlockState generatedState(int y) {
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

    @Override
    public FluidState m_6425_(BlockPos pos) {
        return m_8055_(pos).m_60819_();
    }

    /** getBlockEntity: the flat world has no block entities. */
    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        return null;
    }

    /** setBlock(pos, state, flags) */
    @Override
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        // The flags are ignored and no neighbour is updated. This always returns true, even
        // outside the build height or when the state is unchanged, cases where Minecraft's
        // setBlock returns false.
        placed.put(pos.m_121878_(), state);
        highestPlaced = Math.max(highestPlaced, pos.m_123342_());
        return true;
    }

    @Override
    public int m_6924_(Heightmap.Types type, int x, int z) {
        // The heightmap type is ignored, so any non-air block tops the column, a light block
        // included, whereas Minecraft's MOTION_BLOCKING skips blocks that do not block motion. For
        // example, one block placed at y 10 gives 11; with nothing placed, the scan starts at the
        // grass at -61 and returns -60.
        for (int y = Math.min(highestPlaced, MAX_Y - 1); y >= MIN_Y; y--) {
            if (!m_8055_(new BlockPos(x, y, z)).m_60795_()) {
                return y + 1;
            }
        }
        return MIN_Y;
    }

    @Override
    public boolean m_7232_(int chunkX, int chunkZ) {
        long key = chunkKey(chunkX, chunkZ);
        return loadedChunks.contains(key) || chunkTickets.containsKey(key);
    }

    /** getChunkSource */
    @Override
    public ChunkSource m_7726_() {
        return chunkSource;
    }

    /** Host side: the loaded chunk at chunk coordinates (loading it first if load), or null. */
    public LevelChunk chunkAt(int x, int z, boolean load) {
        if (!m_7232_(x, z)) {
            if (!load) {
                return null;
            }
            loadedChunks.add(chunkKey(x, z));
        }
        return chunks.computeIfAbsent(chunkKey(x, z), k -> new LevelChunk(this, new ChunkPos(x, z)));
    }

    /** Host side: the chunk is no longer loaded (unless a ticket holds it). */
    public void unloadChunk(int x, int z) {
        loadedChunks.remove(chunkKey(x, z));
    }

    /** Host side: a chunk ticket holds the chunk loaded until it is released. */
    public void addChunkTicket(int x, int z) {
        chunkTickets.merge(chunkKey(x, z), 1, Integer::sum);
    }

    public void removeChunkTicket(int x, int z) {
        chunkTickets.computeIfPresent(chunkKey(x, z), (k, n) -> n > 1 ? n - 1 : null);
    }

    @Override
    public LevelLightEngine m_5518_() {
        return lightEngine;
    }

    /** getBrightness: sky light is 15 at or above the column's surface, else 0; block light comes from light
     * blocks, their level minus the Manhattan distance. */
    @Override
    public int m_45517_(LightLayer layer, BlockPos pos) {
        if (layer == LightLayer.SKY) {
            return dimensionType.f_223549_() && pos.m_123342_() >= m_6924_(Heightmap.Types.MOTION_BLOCKING, pos.m_123341_(), pos.m_123343_()) ? 15 : 0;
        }
        int light = 0;
        for (Map.Entry<Long, BlockState> entry : placed.entrySet()) {
            BlockState state = entry.getValue();
            if (state.m_60734_() instanceof LightBlock) {
                BlockPos source = BlockPos.m_122022_(entry.getKey());
                // Blocks between the source and the position neither dim nor stop the light here,
                // unlike Minecraft's light engine. For example, a level-15 light three blocks away
                // gives 12, even through stone.
                int distance = Math.abs(source.m_123341_() - pos.m_123341_()) + Math.abs(source.m_123342_() - pos.m_123342_())
                        + Math.abs(source.m_123343_() - pos.m_123343_());
                light = Math.max(light, state.m_61143_(LightBlock.f_153657_) - distance);
            }
        }
        return light;
    }

    /** Host side: the blocks placed in a chunk, as its chunk data carries them. */
    public Map<BlockPos, BlockState> placedIn(ChunkPos chunk) {
        Map<BlockPos, BlockState> blocks = new HashMap<>();
        placed.forEach((key, state) -> {
            BlockPos pos = BlockPos.m_122022_(key);
            if (pos.m_123341_() >> 4 == chunk.f_45578_ && pos.m_123343_() >> 4 == chunk.f_45579_) {
                blocks.put(pos, state);
            }
        });
        return blocks;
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

    /** addFreshEntity: refused for a removed entity or one whose UUID is already here, or when Forge's
     * EntityJoinLevelEvent is cancelled. */
    @Override
    public boolean m_7967_(Entity entity) {
        if (entity.m_213877_() || entities.contains(entity) || m_8791_(entity.m_20148_()) != null) {
            return false;
        }
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.EntityJoinLevelEvent(entity, this))) {
            return false;
        }
        entity.setLevel(this);
        entities.add(entity);
        return true;
    }

    /** getEntity(id) */
    public Entity m_6815_(int id) {
        for (Entity entity : entities) {
            if (entity.m_19879_() == id) {
                return entity;
            }
        }
        return null;
    }

    /** getEntity(uuid) */
    public Entity m_8791_(UUID uuid) {
        for (Entity entity : entities) {
            if (entity.m_20148_().equals(uuid)) {
                return entity;
            }
        }
        return null;
    }

    /** Host side: every entity the level holds. */
    public Collection<Entity> allEntities() {
        return entities;
    }

    /** Host side: drops the entity, posting Forge's EntityLeaveLevelEvent when it was here. */
    public void removeEntity(Entity entity) {
        if (entities.contains(entity)) {
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.EntityLeaveLevelEvent(entity, this));
        }
        entities.remove(entity);
    }

    /** getEntities: the level's entity lookup. */
    public LevelEntityGetter<Entity> m_142646_() {
        return () -> List.copyOf(entities);
    }

    /** getEntities(except, box, predicate): entities whose box touches the box. */
    @Override
    public List<Entity> m_6249_(Entity except, AABB box, Predicate<? super Entity> predicate) {
        List<Entity> out = new ArrayList<>();
        for (Entity entity : List.copyOf(entities)) {
            // A null predicate accepts every entity here, whereas Minecraft's version calls the
            // predicate directly.
            if (entity != except && entity.m_20191_().m_82381_(box) && (predicate == null || predicate.test(entity))) {
                out.add(entity);
            }
        }
        return out;
    }

    @Override
    public <T extends Entity> List<T> m_45976_(Class<T> type, AABB box) {
        List<T> out = new ArrayList<>();
        for (Entity entity : List.copyOf(entities)) {
            if (type.isInstance(entity) && !entity.m_5833_() && entity.m_20191_().m_82381_(box)) {
                out.add(type.cast(entity));
            }
        }
        return out;
    }

    @Override
    public List<? extends Player> m_6907_() {
        List<Player> out = new ArrayList<>();
        for (Entity entity : entities) {
            if (entity instanceof Player player) {
                out.add(player);
            }
        }
        return out;
    }

    /** Host side: ticks every entity that rides nothing (its passengers after it, each then placed by its
     * vehicle), as the server and the client do. */
    public void tickEntities() {
        for (Entity entity : List.copyOf(entities)) {
            if (!entity.m_213877_() && !entity.m_20159_()) {
                tickEntity(entity);
            }
        }
    }

    private void tickEntity(Entity entity) {
        entity.setOldPosAndRot();
        entity.countTick();
        entity.m_8119_();
        if (entity.m_20202_() != null) {
            entity.m_20202_().positionRider(entity);
        }
        for (Entity passenger : entity.m_20197_()) {
            if (!passenger.m_213877_() && passenger.m_20202_() == entity) {
                tickEntity(passenger);
            }
        }
    }

    /** playSound(player, x, y, z, ...): as Forge's playSeededSound, PlayLevelSoundEvent.AtPosition is posted first
     * (a cancel, or no sound left, plays none); then the level plays it (playSoundAt). */
    public void m_6263_(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        net.minecraftforge.event.PlayLevelSoundEvent.AtPosition event = new net.minecraftforge.event.PlayLevelSoundEvent.AtPosition(
                this, new net.minecraft.world.phys.Vec3(x, y, z), () -> sound, source);
        if (!net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(event) && event.getSound() != null) {
            playSoundAt(except, x, y, z, event.getSound().m_203334_(), event.getSource(), volume, pitch);
        }
    }

    /** Host side: a sound the level plays at a position once Forge let it; plain here (the server and client
     * levels play it their own way). */
    protected void playSoundAt(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    /** playSound(player, pos, ...): at the block's centre */
    public void m_5594_(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        m_6263_(except, pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D, sound, source, volume, pitch);
    }

    /** playLocalSound */
    public void m_7785_(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean delayed) {
    }
}
