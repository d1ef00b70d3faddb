// Stand-in for Minecraft's ClientboundLevelChunkWithLightPacket (host): a chunk's position, blocks and light.
package net.minecraft.network.protocol.game;

import java.util.BitSet;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;

public class ClientboundLevelChunkWithLightPacket implements Packet<ClientGamePacketListener> {
    private final int x;
    private final int z;
    private final ClientboundLevelChunkPacketData chunkData;
    private final ClientboundLightUpdatePacketData lightData;

    public ClientboundLevelChunkWithLightPacket(LevelChunk chunk, LevelLightEngine light, BitSet skyChanged, BitSet blockChanged) {
        this.x = chunk.m_7697_().f_45578_;
        this.z = chunk.m_7697_().f_45579_;
        this.chunkData = new ClientboundLevelChunkPacketData(chunk);
        this.lightData = new ClientboundLightUpdatePacketData(chunk.m_7697_(), light, skyChanged, blockChanged);
    }

    public ClientboundLevelChunkWithLightPacket(FriendlyByteBuf buf) {
        this.x = buf.readInt();
        this.z = buf.readInt();
        this.chunkData = new ClientboundLevelChunkPacketData(buf, x, z);
        this.lightData = new ClientboundLightUpdatePacketData(buf, x, z);
    }

    @Override
    public void m_5779_(FriendlyByteBuf buf) {
        buf.writeInt(x);
        buf.writeInt(z);
        chunkData.write(buf);
        lightData.write(buf);
    }

    /** getX */
    public int m_195717_() {
        return x;
    }

    /** getZ */
    public int m_195718_() {
        return z;
    }

    /** getChunkData */
    public ClientboundLevelChunkPacketData m_195719_() {
        return chunkData;
    }

    /** getLightData */
    public ClientboundLightUpdatePacketData m_195720_() {
        return lightData;
    }
}
