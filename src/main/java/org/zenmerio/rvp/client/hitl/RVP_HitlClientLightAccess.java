/*
 * Light hooks on the client connection that acceptChunk calls in order: apply a chunk's packet
 * light data, then enable light for that chunk.
 */
package org.zenmerio.rvp.client.hitl;

import net.minecraft.network.protocol.game.ClientboundLightUpdatePacketData;
import net.minecraft.world.level.chunk.LevelChunk;

public interface RVP_HitlClientLightAccess {
    void rvp$applyRemoteLight(int chunkX, int chunkZ, ClientboundLightUpdatePacketData data);

    void rvp$enableRemoteLight(LevelChunk chunk, int chunkX, int chunkZ);
}
