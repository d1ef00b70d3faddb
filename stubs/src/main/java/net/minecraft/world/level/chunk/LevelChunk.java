// Stand-in for Minecraft's LevelChunk (host): a loaded chunk of a level. It reads through to its level until
// packet data is written into it; then it holds its own blocks.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/**
 * Reads through to its level until m_187971_ installs a map of packed position to state, after
 * which unlisted positions read as air. The packet layout is this stub's own, written by
 * writeBlocks as an NBT palette and then position-index pairs, not Minecraft's section data.
 * Heightmaps, block entities and biome data are ignored, and block entities are always null.
 */
public class LevelChunk extends ChunkAccess {
    private final Level level;
    private Map<Long, BlockState> own;

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos, level);
        this.level = level;
    }

    @Override
    public Level getWorldForge() {
        return level;
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        if (own == null) {
            return level.m_8055_(pos);
        }
        return own.getOrDefault(pos.m_121878_(), Blocks.AIR.m_49966_());
    }

    @Override
    public FluidState m_6425_(BlockPos pos) {
        return m_8055_(pos).m_60819_();
    }

    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        return null;
    }

    /** getBlockEntity(pos, creationType): the flat world has no block entities. */
    public BlockEntity m_5685_(BlockPos pos, EntityCreationType creationType) {
        return null;
    }

    /** Host side: writes the chunk's non-air blocks as a palette of states and (packed position, index) pairs. */
    public void writeBlocks(FriendlyByteBuf buf) {
        Map<BlockState, Integer> palette = new java.util.LinkedHashMap<>();
        Map<Long, Integer> blocks = new java.util.LinkedHashMap<>();
        int x0 = m_7697_().f_45578_ * 16, z0 = m_7697_().f_45579_ * 16;
        for (int y = m_141937_(); y < m_151558_(); y++) {
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    BlockPos pos = new BlockPos(x0 + x, y, z0 + z);
                    BlockState state = m_8055_(pos);
                    if (!state.m_60795_()) {
                        blocks.put(pos.m_121878_(), palette.computeIfAbsent(state, s -> palette.size()));
                    }
                }
            }
        }
        buf.m_130130_(palette.size());
        for (BlockState state : palette.keySet()) {
            buf.m_130079_(NbtUtils.m_129202_(state));
        }
        buf.m_130130_(blocks.size());
        blocks.forEach((pos, index) -> {
            buf.writeLong(pos);
            buf.m_130130_(index);
        });
    }

    /** replaceWithPacketData: from now on the chunk holds the blocks the packet carried. */
    public void m_187971_(FriendlyByteBuf buf, CompoundTag heightmaps,
                          Consumer<ClientboundLevelChunkPacketData.BlockEntityTagOutput> blockEntities) {
        BlockState[] palette = new BlockState[buf.m_130242_()];
        for (int i = 0; i < palette.length; i++) {
            palette[i] = NbtUtils.m_247651_(BuiltInRegistries.f_256975_.m_255303_(), buf.m_130260_());
        }
        Map<Long, BlockState> read = new HashMap<>();
        for (int i = buf.m_130242_(); i > 0; i--) {
            long pos = buf.readLong();
            read.put(pos, palette[buf.m_130242_()]);
        }
        own = read;
    }

    /** replaceBiomes: the stand-in has no biomes; the data is skipped. */
    public void m_274381_(FriendlyByteBuf buf) {
    }

    public enum EntityCreationType { IMMEDIATE, QUEUED, CHECK }
}
