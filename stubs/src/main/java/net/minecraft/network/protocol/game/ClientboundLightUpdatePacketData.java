// Stand-in for Minecraft's ClientboundLightUpdatePacketData (host): which light sections a chunk packet carries
// (light values stay plain: none are sent).
package net.minecraft.network.protocol.game;

import java.util.BitSet;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.lighting.LevelLightEngine;

public class ClientboundLightUpdatePacketData {
    private final BitSet skyYMask;
    private final BitSet blockYMask;

    public ClientboundLightUpdatePacketData(ChunkPos pos, LevelLightEngine engine, BitSet skyChanged, BitSet blockChanged) {
        // The position and light engine are ignored, and the changed sets become the masks as they
        // are; the game also builds the empty-section masks and the light arrays.
        this.skyYMask = skyChanged == null ? new BitSet() : (BitSet) skyChanged.clone();
        this.blockYMask = blockChanged == null ? new BitSet() : (BitSet) blockChanged.clone();
    }

    public ClientboundLightUpdatePacketData(FriendlyByteBuf buf, int x, int z) {
        this.skyYMask = readBits(buf);
        this.blockYMask = readBits(buf);
    }

    public void write(FriendlyByteBuf buf) {
        // Only the two masks are written here; the game's data also carries the empty-section
        // masks and the light arrays.
        writeBits(buf, skyYMask);
        writeBits(buf, blockYMask);
    }

    private static void writeBits(FriendlyByteBuf buf, BitSet bits) {
        long[] words = bits.toLongArray();
        buf.m_130130_(words.length);
        for (long word : words) {
            buf.writeLong(word);
        }
    }

    private static BitSet readBits(FriendlyByteBuf buf) {
        long[] words = new long[buf.m_130242_()];
        for (int i = 0; i < words.length; i++) {
            words[i] = buf.readLong();
        }
        return BitSet.valueOf(words);
    }
}
