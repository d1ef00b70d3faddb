// Stand-in for Minecraft's ClientChunkCache (host): the client's chunk source; a dropped chunk is no longer loaded.
package net.minecraft.client.multiplayer;

import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;

public class ClientChunkCache extends ChunkSource {
    private final ClientLevel f_104411_;

    public ClientChunkCache(ClientLevel level) {
        this.f_104411_ = level;
    }

    /** getChunk: the level's loaded chunk */
    @Override
    public LevelChunk m_7587_(int x, int z, ChunkStatus status, boolean load) {
        return f_104411_.chunkAt(x, z, load);
    }

    /** replaceWithPacketData: the chunk at x, z takes the packet's blocks. */
    public LevelChunk m_194116_(int x, int z, FriendlyByteBuf buffer, CompoundTag tag,
                                Consumer<ClientboundLevelChunkPacketData.BlockEntityTagOutput> consumer) {
        // A chunk is always returned here, while Minecraft's cache logs a warning and returns null
        // for a position outside its view range.
        LevelChunk chunk = f_104411_.chunkAt(x, z, true);
        chunk.m_187971_(buffer, tag, consumer);
        return chunk;
    }

    /** replaceBiomes: of the chunk at x, z, if loaded. */
    public void m_274444_(int x, int z, FriendlyByteBuf buffer) {
        LevelChunk chunk = f_104411_.chunkAt(x, z, false);
        if (chunk != null) {
            chunk.m_274381_(buffer);
        }
    }

    /** drop */
    public void m_104455_(int x, int z) {
        f_104411_.unloadChunk(x, z);
    }
}
