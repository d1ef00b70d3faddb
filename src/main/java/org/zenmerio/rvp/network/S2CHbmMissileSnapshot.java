/*
 * Ships one dimension's list of missile contacts and forwards each decoded message to a
 * replaceable sink. Both encode and decode clamp the entry count to MAX_ENTRIES. Each entry
 * carries a position, a velocity, a yaw, an optional target point and an Affiliation. handle does
 * not check which side it runs on: whatever consumer install last set receives the message on the
 * main thread, and until install is called, messages are discarded.
 */
package org.zenmerio.rvp.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Radar contacts of the HBM mod's missiles in one dimension: where each is, how it moves, where it
 * heads and whose it is. The client end installs its sink (the proxy entities) once.
 */
public record S2CHbmMissileSnapshot(ResourceLocation dimension, List<Entry> entries) {
    /** At most this many entries travel in one packet. */
    public static final int MAX_ENTRIES = 256;

    public enum Affiliation { FRIENDLY, HOSTILE, UNKNOWN }

    public record Entry(int id, double x, double y, double z, double vx, double vy, double vz, float yaw,
                        @Nullable Vec3 targetPos, Affiliation affiliation) {
    }

    /**
     * volatile, so a sink set by install on one thread is seen by the thread that runs handle's
     * queued work. The default consumer ignores every message.
     */
    private static volatile Consumer<S2CHbmMissileSnapshot> sink = message -> { };

    public static void install(Consumer<S2CHbmMissileSnapshot> newSink) {
        // Passing null restores the discarding default instead of storing null, so handle never
        // calls a null sink.
        sink = newSink == null ? message -> { } : newSink;
    }

    public static void encode(S2CHbmMissileSnapshot msg, FriendlyByteBuf buf) {
        buf.m_130085_(msg.dimension);
        // Only the first MAX_ENTRIES entries are written, so 300 contacts send 256 and the last 44
        // are dropped. The count written always equals the number of entries that follow.
        int count = Math.min(msg.entries.size(), MAX_ENTRIES);
        buf.m_130130_(count);
        for (int i = 0; i < count; i++) {
            Entry e = msg.entries.get(i);
            buf.m_130130_(e.id);
            buf.writeDouble(e.x).writeDouble(e.y).writeDouble(e.z);
            buf.writeDouble(e.vx).writeDouble(e.vy).writeDouble(e.vz);
            buf.writeFloat(e.yaw);
            // targetPos may be null; it is written with m_236821_ and a writer of its three
            // coordinates, and decode reads it back with m_236868_ and a matching reader.
            buf.m_236821_(e.targetPos, (b, p) -> b.writeDouble(p.f_82479_).writeDouble(p.f_82480_).writeDouble(p.f_82481_));
            buf.m_130068_(e.affiliation);
        }
    }

    public static S2CHbmMissileSnapshot decode(FriendlyByteBuf buf) {
        ResourceLocation dimension = buf.m_130281_();
        // A received count above 256 is cut to 256 before the list is sized.
        int count = Math.min(buf.m_130242_(), MAX_ENTRIES);
        List<Entry> entries = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            entries.add(new Entry(buf.m_130242_(), buf.readDouble(), buf.readDouble(), buf.readDouble(),
                    buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readFloat(),
                    buf.m_236868_(b -> new Vec3(b.readDouble(), b.readDouble(), b.readDouble())),
                    buf.m_130066_(Affiliation.class)));
        }
        // Wrapped as an unmodifiable list, so the sink cannot add or remove entries.
        return new S2CHbmMissileSnapshot(dimension, List.copyOf(entries));
    }

    public static void handle(S2CHbmMissileSnapshot msg, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.setPacketHandled(true);
        // The sink field is read when the queued work runs, so a sink installed between arrival
        // and execution still receives the message.
        context.enqueueWork(() -> sink.accept(msg));
    }
}
