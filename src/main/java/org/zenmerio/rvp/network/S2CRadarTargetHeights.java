/*
 * Sends one observer's map of target ids to heights for a dimension to the client, which receives
 * it through RVP_ClientActionsAccess.
 */
package org.zenmerio.rvp.network;

import io.netty.handler.codec.DecoderException;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkEvent;

import org.zenmerio.rvp.client.bridge.RVP_ClientActionsAccess;

public record S2CRadarTargetHeights(ResourceLocation dimension, int observerId, Map<Integer, Float> heights) {
    public static final int INTERVAL_TICKS = 5;

    public S2CRadarTargetHeights {
        // Map.copyOf stores an unmodifiable copy and throws on null keys or values.
        heights = Map.copyOf(heights);
    }

    public static void encode(S2CRadarTargetHeights message, FriendlyByteBuf buffer) {
        // The entry count is written before the entries so decode can bound the loop.
        buffer.m_130085_(message.dimension()).m_130130_(message.observerId()).m_130130_(message.heights().size());
        message.heights().forEach((id, height) -> buffer.m_130130_(id).writeFloat(height));
    }

    public static S2CRadarTargetHeights decode(FriendlyByteBuf buffer) {
        ResourceLocation dimension = buffer.m_130281_();
        int observer = buffer.m_130242_();
        int count = buffer.m_130242_();
        // Each entry needs at least one varint byte plus a four-byte float.
        if (count < 0 || count > buffer.readableBytes() / 5) throw new DecoderException("Invalid radar height count: " + count);
        Map<Integer, Float> heights = new HashMap<>();
        for (int i = 0; i < count; i++) {
            int id = buffer.m_130242_(); float height = buffer.readFloat();
            // Negative ids, non-finite heights and repeated ids are rejected; putIfAbsent returns
            // the earlier value on a duplicate.
            if (id < 0 || !Float.isFinite(height) || heights.putIfAbsent(id, height) != null)
                throw new DecoderException("Invalid radar height for target " + id);
        }
        return new S2CRadarTargetHeights(dimension, observer, heights);
    }

    public static void handle(S2CRadarTargetHeights message, Supplier<NetworkEvent.Context> context) {
        // Marked handled, then passed on directly without enqueueWork.
        context.get().setPacketHandled(true);
        RVP_ClientActionsAccess.acceptRadarTargetHeights(message);
    }
}
