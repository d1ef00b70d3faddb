/*
 * Carries a capped batch of ammo entity states for one dimension from server to client. Encode
 * writes the dimension, the entry count and then each entry; decode reads the same layout, checks
 * the count before allocating, and turns malformed input into a DecoderException. Handle queues
 * delivery to the ammo entity endpoint on the network context's work queue, so the endpoint's
 * consumer runs as enqueued work rather than inside the handler itself.
 */
package org.zenmerio.rvp.network.remotevisibility;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

/**
 * Bounded server-to-client snapshot of ammunition entities in one dimension. Each entry carries
 * the entity ID, entity type key, position, velocity and NBT payload.
 */
public record S2CRemoteAmmoEntitySnapshot(ResourceLocation dimension, List<Entry> entries) {
    public static final int MAX_ENTRIES = 65_536;

    /**
     * The size check runs on the caller's list, then List.copyOf stores an unmodifiable copy, so
     * later changes to the caller's list do not reach the message and a null entry fails with a
     * NullPointerException.
     */
    public S2CRemoteAmmoEntitySnapshot {
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(entries, "entries");
        if (entries.size() > MAX_ENTRIES) {
            throw new IllegalArgumentException("RVP remote ammo entity entry count exceeds " + MAX_ENTRIES);
        }
        entries = List.copyOf(entries);
    }

    public static void encode(S2CRemoteAmmoEntitySnapshot message, FriendlyByteBuf buffer) {
        buffer.m_130085_(message.dimension);
        buffer.m_130130_(message.entries.size());
        for (Entry entry : message.entries) {
            writeEntry(buffer, entry);
        }
    }

    public static S2CRemoteAmmoEntitySnapshot decode(FriendlyByteBuf buffer) {
        try {
            ResourceLocation dimension = buffer.m_130281_();
            int entryCount = buffer.m_130242_();
            // Checked before the list is allocated, so a count of 70000 on the wire fails here
            // instead of reserving capacity for it.
            if (entryCount < 0 || entryCount > MAX_ENTRIES) {
                throw new DecoderException("RVP remote ammo entity entry count exceeds " + MAX_ENTRIES);
            }
            List<Entry> entries = new ArrayList<>(entryCount);
            for (int index = 0; index < entryCount; index++) {
                entries.add(readEntry(buffer));
            }
            return new S2CRemoteAmmoEntitySnapshot(dimension, entries);
        } catch (DecoderException exception) {
            throw exception;
        } catch (RuntimeException exception) {
            throw new DecoderException("Invalid RVP remote ammo entity snapshot", exception);
        }
    }

    public static void handle(S2CRemoteAmmoEntitySnapshot message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> RVP_RemoteAmmoEntityEndpoint.accept(message));
        context.setPacketHandled(true);
    }

    private static void writeEntry(FriendlyByteBuf buffer, Entry entry) {
        buffer.writeInt(entry.entityId);
        buffer.m_130085_(entry.entityType);
        writeVec3(buffer, entry.position);
        writeVec3(buffer, entry.velocity);
        buffer.m_130079_(entry.data);
    }

    private static Entry readEntry(FriendlyByteBuf buffer) {
        int entityId = buffer.readInt();
        ResourceLocation entityType = buffer.m_130281_();
        Vec3 position = readVec3(buffer);
        Vec3 velocity = readVec3(buffer);
        // A missing tag is rejected here with its own message before Entry is built.
        CompoundTag data = buffer.m_130260_();
        if (data == null) {
            throw new DecoderException("RVP remote ammo entity data must not be null");
        }
        return new Entry(entityId, entityType, position, velocity, data);
    }

    /**
     * Writes the three double components in the order readVec3 hands them back to the Vec3
     * constructor.
     */
    private static void writeVec3(FriendlyByteBuf buffer, Vec3 value) {
        buffer.writeDouble(value.f_82479_);
        buffer.writeDouble(value.f_82480_);
        buffer.writeDouble(value.f_82481_);
    }

    private static Vec3 readVec3(FriendlyByteBuf buffer) {
        return new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
    }

    public record Entry(int entityId, ResourceLocation entityType, Vec3 position,
                        Vec3 velocity, CompoundTag data) {
        /**
         * Entity IDs must be non-negative and all fields non-null; a violation read from the wire
         * surfaces from decode as a DecoderException.
         */
        public Entry {
            if (entityId < 0) {
                throw new IllegalArgumentException("RVP remote ammo entity ID must be non-negative");
            }
            Objects.requireNonNull(entityType, "entityType");
            Objects.requireNonNull(position, "position");
            Objects.requireNonNull(velocity, "velocity");
            Objects.requireNonNull(data, "data");
        }
    }
}
