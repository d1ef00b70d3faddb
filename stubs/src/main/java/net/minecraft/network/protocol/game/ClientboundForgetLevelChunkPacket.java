// Stand-in for Minecraft's ClientboundForgetLevelChunkPacket (host): tells the client to drop a chunk.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

public class ClientboundForgetLevelChunkPacket implements Packet<ClientGamePacketListener> {
    private final int x;
    private final int z;

    public ClientboundForgetLevelChunkPacket(int x, int z) {
        this.x = x;
        this.z = z;
    }

    public ClientboundForgetLevelChunkPacket(FriendlyByteBuf buf) {
        this(buf.readInt(), buf.readInt());
    }

    @Override
    public void m_5779_(FriendlyByteBuf buf) {
        buf.writeInt(x);
        buf.writeInt(z);
    }

    /** getX */
    public int m_132149_() {
        return x;
    }

    /** getZ */
    public int m_132152_() {
        return z;
    }
}
