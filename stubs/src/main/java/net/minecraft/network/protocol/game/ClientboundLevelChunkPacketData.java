// Stand-in for Minecraft's ClientboundLevelChunkPacketData (host): a chunk's heightmaps and block data on the wire.
package net.minecraft.network.protocol.game;

import java.util.function.Consumer;

import io.netty.buffer.Unpooled;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.chunk.LevelChunk;

public class ClientboundLevelChunkPacketData {
    private final CompoundTag heightmaps;
    private final byte[] buffer;

    public ClientboundLevelChunkPacketData(LevelChunk chunk) {
        // The heightmaps tag is always empty in this stub, whereas the game fills it from the
        // chunk's heightmaps that are sent to clients.
        this.heightmaps = new CompoundTag();
        FriendlyByteBuf out = new FriendlyByteBuf(Unpooled.buffer());
        chunk.writeBlocks(out);
        this.buffer = new byte[out.readableBytes()];
        out.readBytes(buffer);
        out.release();
    }

    public ClientboundLevelChunkPacketData(FriendlyByteBuf buf, int x, int z) {
        this.heightmaps = buf.m_130260_();
        this.buffer = new byte[buf.m_130242_()];
        buf.readBytes(buffer);
        // Only the block entity count is read here, and it is discarded; the game reads each block
        // entity entry.
        buf.m_130242_();
    }

    /** write: heightmaps, the block data, and the (always empty) block entity list. */
    public void write(FriendlyByteBuf buf) {
        buf.m_130079_(heightmaps);
        buf.m_130130_(buffer.length);
        buf.writeBytes(buffer);
        buf.m_130130_(0);
    }

    /** getReadBuffer */
    public FriendlyByteBuf m_195656_() {
        return new FriendlyByteBuf(Unpooled.wrappedBuffer(buffer));
    }

    /** getHeightmaps */
    public CompoundTag m_195678_() {
        return heightmaps;
    }

    /** getBlockEntitiesTagsConsumer: the flat world sends no block entities. */
    public Consumer<BlockEntityTagOutput> m_195657_(int x, int z) {
        return output -> {
        };
    }

    @FunctionalInterface
    public interface BlockEntityTagOutput {
        void accept(net.minecraft.core.BlockPos pos, CompoundTag tag);
    }
}
