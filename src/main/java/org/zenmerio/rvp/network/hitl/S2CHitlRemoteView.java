/*
 * Tells the client about a remote view: the session, the missile's UUID and numeric ID, the
 * dimension, whether the view is active, a centre position and a radius. Encode and decode share
 * one field order, and handle forwards the decoded record to the client remote view only on the
 * client dist.
 */
package org.zenmerio.rvp.network.hitl;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import org.zenmerio.rvp.client.hitl.RVP_ClientHitlRemoteView;

public record S2CHitlRemoteView(UUID session, UUID missileUuid, int missileId,
                                ResourceLocation dimension, boolean active,
                                int x, int z, int radius) {
    public static void encode(S2CHitlRemoteView message, FriendlyByteBuf buffer) {
        buffer.m_130077_(message.session);
        buffer.m_130077_(message.missileUuid);
        buffer.m_130130_(message.missileId);
        buffer.m_130085_(message.dimension);
        buffer.writeBoolean(message.active);
        buffer.writeInt(message.x);
        buffer.writeInt(message.z);
        buffer.m_130130_(message.radius);
    }

    public static S2CHitlRemoteView decode(FriendlyByteBuf buffer) {
        // The radius is clamped to 0..32 only when read, so a sent 40 arrives as 32 and a sent -5
        // arrives as 0; the position values are not clamped.
        return new S2CHitlRemoteView(buffer.m_130259_(), buffer.m_130259_(), buffer.m_130242_(),
                buffer.m_130281_(), buffer.readBoolean(),
                buffer.readInt(), buffer.readInt(), Math.max(0, Math.min(32, buffer.m_130242_())));
    }

    public static void handle(S2CHitlRemoteView message, Supplier<NetworkEvent.Context> contextSupplier) {
        contextSupplier.get().setPacketHandled(true);
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> RVP_ClientHitlRemoteView.accept(message));
    }
}
