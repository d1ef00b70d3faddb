/*
 * Sends, for one dimension, a list of entity ids, each with two rotation angles and a faction. On
 * the client, handle hands the whole message to RVP_ClientGunnerVehicleState.applySnapshot on the
 * main thread. The constructor copies the list, so a built message cannot change afterwards, and
 * decode checks the count before allocating anything.
 */
package org.zenmerio.rvp.network;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import org.zenmerio.rvp.client.state.RVP_ClientGunnerVehicleState;
import org.zenmerio.rvp.entity.gunner.ai.profile.RVP_EnumGunnerFaction;

/** Server to client: yaw, pitch and faction of each vehicle an AI gunner drives in one dimension. */
public class S2CGunnerVehicleSync {
    /**
     * Only decode checks this bound, so senders must keep the list at or below 4096 entries or the
     * receiver rejects the packet.
     */
    public static final int MAX_ENTRIES = 4096;
    public final ResourceLocation dimension;
    public final List<Entry> entries;

    public record Entry(int entityId, float yRot, float xRot, RVP_EnumGunnerFaction faction) {
    }

    public S2CGunnerVehicleSync(ResourceLocation dimension, List<Entry> entries) {
        this.dimension = dimension;
        // List.copyOf makes an unmodifiable copy and throws on null elements, so neither decode's
        // ArrayList nor a caller's list is shared with the message.
        this.entries = List.copyOf(entries);
    }

    public static void encode(S2CGunnerVehicleSync msg, FriendlyByteBuf buf) {
        buf.m_130085_(msg.dimension);
        // The count goes first, then each entry as id, yaw, pitch, faction; decode follows the
        // same order.
        buf.m_130130_(msg.entries.size());
        for (Entry entry : msg.entries) {
            buf.m_130130_(entry.entityId());
            buf.writeFloat(entry.yRot());
            buf.writeFloat(entry.xRot());
            buf.m_130068_(entry.faction());
        }
    }

    public static S2CGunnerVehicleSync decode(FriendlyByteBuf buf) {
        ResourceLocation dimension = buf.m_130281_();
        int count = buf.m_130242_();
        // A negative or oversized count throws DecoderException before any list is sized, so 5000
        // fails, 4096 passes, and 0 gives an empty list.
        if (count < 0 || count > MAX_ENTRIES) throw new DecoderException("RVP gunner vehicle count exceeds " + MAX_ENTRIES);
        List<Entry> entries = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            entries.add(new Entry(buf.m_130242_(), buf.readFloat(), buf.readFloat(), buf.m_130066_(RVP_EnumGunnerFaction.class)));
        }
        return new S2CGunnerVehicleSync(dimension, entries);
    }

    public static void handle(S2CGunnerVehicleSync msg, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.setPacketHandled(true);
        // The message itself, not a copy, reaches applySnapshot on the client's main thread.
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> RVP_ClientGunnerVehicleState.applySnapshot(msg)));
    }
}
