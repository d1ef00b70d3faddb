// Stand-in for the vehicle mod's SliceReassembler (ywzj_vehicle): cuts a payload into packets and joins them again.
package org.zenmerio.vehicle.network;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import io.netty.buffer.Unpooled;

import net.minecraft.network.FriendlyByteBuf;

import org.zenmerio.vehicle.network.message.ServerSlicedPacket;

public class SliceReassembler {
    private static final int SLICE_SIZE = 30000;
    private static final AtomicInteger NEXT_ID = new AtomicInteger();
    private static final Map<Integer, byte[][]> PENDING = new HashMap<>();

    /** The readable bytes of the buffer, in slices of at most SLICE_SIZE bytes (at least one slice). */
    public static ServerSlicedPacket[] sliceData(FriendlyByteBuf buf) {
        byte[] all = new byte[buf.readableBytes()];
        buf.getBytes(buf.readerIndex(), all);
        int count = Math.max(1, (all.length + SLICE_SIZE - 1) / SLICE_SIZE);
        int id = NEXT_ID.getAndIncrement();
        ServerSlicedPacket[] packets = new ServerSlicedPacket[count];
        for (int i = 0; i < count; i++) {
            int from = i * SLICE_SIZE;
            int to = Math.min(all.length, from + SLICE_SIZE);
            byte[] part = new byte[to - from];
            System.arraycopy(all, from, part, 0, part.length);
            packets[i] = new ServerSlicedPacket(id, i, count, part);
        }
        return packets;
    }

    /** Stores a slice; returns the joined payload once every slice of it has arrived, else null. */
    public static synchronized FriendlyByteBuf accept(ServerSlicedPacket packet) {
        byte[][] parts = PENDING.computeIfAbsent(packet.sliceId, id -> new byte[packet.count][]);
        if (packet.index < 0 || packet.index >= parts.length) return null;
        parts[packet.index] = packet.data;
        for (byte[] part : parts) {
            if (part == null) return null;
        }
        PENDING.remove(packet.sliceId);
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        for (byte[] part : parts) joined.writeBytes(part);
        return new FriendlyByteBuf(Unpooled.wrappedBuffer(joined.toByteArray()));
    }
}
