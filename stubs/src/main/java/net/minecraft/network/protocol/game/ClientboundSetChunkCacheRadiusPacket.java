// Stand-in for Minecraft's ClientboundSetChunkCacheRadiusPacket (host): the client's chunk view radius.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

public class ClientboundSetChunkCacheRadiusPacket implements Packet<ClientGamePacketListener> {
    private final int radius;

    public ClientboundSetChunkCacheRadiusPacket(int radius) {
        this.radius = radius;
    }

    @Override
    public void m_5779_(FriendlyByteBuf buf) {
        buf.m_130130_(radius);
    }

}
