// Stand-in for the vehicle mod's ServerSlicedPacket (ywzj_vehicle): one slice of a large server-to-client payload.
package org.zenmerio.vehicle.network.message;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

import org.zenmerio.vehicle.custom.CommonAssetsManager;
import org.zenmerio.vehicle.network.SliceReassembler;

public class ServerSlicedPacket {
    public final int sliceId;
    public final int index;
    public final int count;
    public final byte[] data;

    public ServerSlicedPacket(int sliceId, int index, int count, byte[] data) {
        this.sliceId = sliceId;
        this.index = index;
        this.count = count;
        this.data = data;
    }

    public static void encode(ServerSlicedPacket packet, FriendlyByteBuf buf) {
        buf.m_130130_(packet.sliceId);
        buf.m_130130_(packet.index);
        buf.m_130130_(packet.count);
        buf.m_130130_(packet.data.length);
        buf.writeBytes(packet.data);
    }

    public static ServerSlicedPacket decode(FriendlyByteBuf buf) {
        int sliceId = buf.m_130242_();
        int index = buf.m_130242_();
        int count = buf.m_130242_();
        byte[] data = new byte[buf.m_130242_()];
        buf.readBytes(data);
        return new ServerSlicedPacket(sliceId, index, count, data);
    }

    /** When the last slice of a payload arrives, the whole payload goes to the common assets. */
    public static void handle(ServerSlicedPacket packet, Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> {
            FriendlyByteBuf whole = SliceReassembler.accept(packet);
            if (whole != null) CommonAssetsManager.fromNetwork(whole);
        });
        context.get().setPacketHandled(true);
    }
}
