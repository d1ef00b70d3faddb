// Stand-in for Minecraft's ClientPacketListener (host): the client's connection to the server.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientboundForgetLevelChunkPacket;
import net.minecraft.network.protocol.game.ClientboundLightUpdatePacketData;
import net.minecraft.world.level.chunk.LevelChunk;

public class ClientPacketListener {
    private final Minecraft minecraft;
    private final Connection connection = new Connection(null);
    private ClientLevel f_104889_;

    public ClientPacketListener(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.f_104889_ = minecraft.f_91073_;
    }

    /** getConnection */
    public Connection getConnection() {
        return connection;
    }

    /** applyLightData: the client keeps no light; plain. */
    private void m_194248_(int x, int z, ClientboundLightUpdatePacketData data) {
    }

    /** enableChunkLight: the client keeps no light; plain. */
    private void m_194212_(LevelChunk chunk, int x, int z) {
    }

    /** handleForgetLevelChunk: drops the chunk. */
    public void m_5729_(ClientboundForgetLevelChunkPacket packet) {
        f_104889_.m_7726_().m_104455_(packet.m_132149_(), packet.m_132152_());
    }
}
