/*
 * Defines a server-to-client packet carrying one frame of virtual missile visuals: live entries
 * plus departures for flights leaving the frame. The record constructors validate their fields, so
 * any snapshot that exists is within its count and byte limits and has no duplicate identities.
 * encode writes fields in a fixed order that decode and readEntry read back in the same order, and
 * encodedSize mirrors that layout to enforce the byte budget at construction. decode wraps any
 * validation or read failure in a DecoderException, and handle passes an accepted packet to
 * RVP_VirtualMissileVisualEndpoint.
 */
package org.zenmerio.rvp.network.remotevisibility;

import io.netty.handler.codec.DecoderException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

import org.zenmerio.rvp.guidance.RVP_GuidancePhase;
import org.zenmerio.rvp.virtualflight.common.RVP_VirtualFlightPhase;

/** One bounded frame of virtual missile visuals sent to the client. */
public record S2CVirtualMissileVisualSnapshot(
        ResourceLocation dimension,
        UUID sessionId,
        long sequence,
        long serverGameTime,
        List<Entry> entries,
        List<Departure> departures) {

    /**
     * These caps are shared by the constructor and decode: up to 128 entries and 128 departures,
     * and at most 65536 encoded bytes. The byte cap is checked through encodedSize at construction
     * and through readableBytes on receipt.
     */
    public static final int MAX_ENTRIES = 128;
    public static final int MAX_DEPARTURES = 128;
    public static final int MAX_PACKET_BYTES = 64 * 1024;
    /**
     * Applies to the string form of dimension and weapon ids, both as a validation limit and as
     * the read/write string limit.
     */
    public static final int MAX_RESOURCE_LENGTH = 256;
    /**
     * Upper bound for both motorBurnRemainingTicks and trailHoldRemainingTicks.
     */
    public static final int MAX_BURN_TICKS = 1200;

    /**
     * Enums travel as their ordinal in one byte and are read back by index in readEnum, so
     * reordering or inserting constants changes the wire format.
     */
    public enum MotorPhase { IDLE, PRIMARY, SECOND_PULSE }
    public enum DepartureReason { RESTORED, TERMINATED, OUT_OF_SCOPE }

    /**
     * Full state of one missile for a frame; the same shape is reused as a departure's final
     * sample.
     */
    public record Entry(UUID flightUuid,
                        int entityId,
                        ResourceLocation weaponId,
                        Vec3 position,
                        Vec3 velocity,
                        float yaw,
                        float pitch,
                        int flightTick,
                        RVP_VirtualFlightPhase phase,
                        MotorPhase motorPhase,
                        int motorBurnRemainingTicks,
                        int trailHoldRemainingTicks,
                        RVP_GuidancePhase guidancePhase) {

        /**
         * Builds an entry with the guidance phase defaulted to {@link RVP_GuidancePhase#MAIN}.
         */
        public Entry(UUID flightUuid,
                     int entityId,
                     ResourceLocation weaponId,
                     Vec3 position,
                     Vec3 velocity,
                     float yaw,
                     float pitch,
                     int flightTick,
                     RVP_VirtualFlightPhase phase,
                     MotorPhase motorPhase,
                     int motorBurnRemainingTicks,
                     int trailHoldRemainingTicks) {
            this(flightUuid, entityId, weaponId, position, velocity, yaw, pitch, flightTick,
                    phase, motorPhase, motorBurnRemainingTicks, trailHoldRemainingTicks,
                    RVP_GuidancePhase.MAIN);
        }

        /**
         * Every Entry path goes through this canonical constructor, including readEntry, so
         * decoded entries get the same checks as locally built ones.
         */
        public Entry(UUID flightUuid,
                     int entityId,
                     ResourceLocation weaponId,
                     Vec3 position,
                     Vec3 velocity,
                     float yaw,
                     float pitch,
                     int flightTick,
                     RVP_VirtualFlightPhase phase,
                     MotorPhase motorPhase,
                     int motorBurnRemainingTicks,
                     int trailHoldRemainingTicks,
                     RVP_GuidancePhase guidancePhase) {
            Objects.requireNonNull(flightUuid, "flightUuid");
            requireResource(weaponId);
            Objects.requireNonNull(phase, "phase");
            Objects.requireNonNull(motorPhase, "motorPhase");
            Objects.requireNonNull(guidancePhase, "guidancePhase");
            // Rejects negative ids and ticks, NaN or infinite vectors and angles, and tick
            // counters outside 0..1200. An IDLE motor must report zero burn left, while PRIMARY or
            // SECOND_PULSE may report any value in range, including zero.
            if (entityId < 0 || flightTick < 0 || !finite(position) || !finite(velocity)
                    || !Float.isFinite(yaw) || !Float.isFinite(pitch)
                    || motorBurnRemainingTicks < 0 || motorBurnRemainingTicks > MAX_BURN_TICKS
                    || trailHoldRemainingTicks < 0 || trailHoldRemainingTicks > MAX_BURN_TICKS
                    || (motorPhase == MotorPhase.IDLE && motorBurnRemainingTicks != 0)) {
                throw new IllegalArgumentException("Invalid virtual missile visual entry");
            }
            // An explicit canonical constructor must assign every component field itself, so none
            // of these lines can be dropped.
            this.flightUuid = flightUuid;
            this.entityId = entityId;
            this.weaponId = weaponId;
            this.position = position;
            this.velocity = velocity;
            this.yaw = yaw;
            this.pitch = pitch;
            this.flightTick = flightTick;
            this.phase = phase;
            this.motorPhase = motorPhase;
            this.motorBurnRemainingTicks = motorBurnRemainingTicks;
            this.trailHoldRemainingTicks = trailHoldRemainingTicks;
            this.guidancePhase = guidancePhase;
        }
    }

    /**
     * A flight leaving the frame; only a RESTORED departure carries a final sample.
     */
    public record Departure(UUID flightUuid, int entityId, DepartureReason reason, Entry finalSample) {
        public Departure {
            Objects.requireNonNull(flightUuid, "flightUuid");
            Objects.requireNonNull(reason, "reason");
            // The inequality makes finalSample required for RESTORED and forbidden for the other
            // reasons. A sample must also name the departure's own flight UUID and entity id; for
            // example, entityId 8 with a sample for entity 7 fails.
            if (entityId < 0 || (reason == DepartureReason.RESTORED) != (finalSample != null)
                    || finalSample != null && (!flightUuid.equals(finalSample.flightUuid())
                    || entityId != finalSample.entityId())) {
                throw new IllegalArgumentException("Invalid virtual missile visual departure");
            }
        }
    }

    public S2CVirtualMissileVisualSnapshot {
        requireResource(dimension);
        Objects.requireNonNull(sessionId, "sessionId");
        // Counts are checked on the caller's lists before copying; a null list fails here with
        // NullPointerException.
        if (sequence < 0L || serverGameTime < 0L || entries.size() > MAX_ENTRIES || departures.size() > MAX_DEPARTURES) {
            throw new IllegalArgumentException("Visual snapshot limit");
        }
        // Copies make the record's lists unmodifiable and independent of the caller's later
        // changes; List.copyOf also rejects null elements.
        entries = List.copyOf(entries);
        departures = List.copyOf(departures);
        // Entries must be unique by both flight UUID and entity id; two entries sharing either one
        // are rejected.
        Set<UUID> ids = new HashSet<>();
        Set<Integer> entities = new HashSet<>();
        for (Entry entry : entries) {
            if (!ids.add(entry.flightUuid()) || !entities.add(entry.entityId())) {
                throw new IllegalArgumentException("Duplicate visual identity");
            }
        }
        // A departure may not name a flight still listed as an entry, and each flight UUID may
        // depart once per snapshot; departure entity ids are not compared here.
        Set<UUID> departed = new HashSet<>();
        for (Departure departure : departures) {
            if (ids.contains(departure.flightUuid()) || !departed.add(departure.flightUuid())) {
                throw new IllegalArgumentException("Duplicate visual departure");
            }
        }
        // Computed from the copied lists, so the budget reflects exactly the collections encode
        // will write.
        if (encodedSize(dimension, entries, departures) > MAX_PACKET_BYTES) {
            throw new IllegalArgumentException("Visual snapshot byte budget");
        }
    }

    /**
     * Field order here is the wire format; decode, readEntry and encodedSize must change together
     * with it.
     */
    public static void encode(S2CVirtualMissileVisualSnapshot packet, FriendlyByteBuf buffer) {
        buffer.m_130072_(packet.dimension.toString(), MAX_RESOURCE_LENGTH);
        buffer.m_130077_(packet.sessionId);
        buffer.writeLong(packet.sequence);
        buffer.writeLong(packet.serverGameTime);
        buffer.m_130130_(packet.entries.size());
        for (Entry entry : packet.entries) writeEntry(buffer, entry);
        buffer.m_130130_(packet.departures.size());
        for (Departure departure : packet.departures) {
            buffer.m_130077_(departure.flightUuid());
            buffer.m_130130_(departure.entityId());
            buffer.writeByte(departure.reason().ordinal());
            // Only RESTORED departures have a sample, so the reader knows from the reason byte
            // whether an entry follows.
            if (departure.finalSample() != null) writeEntry(buffer, departure.finalSample());
        }
    }

    public static S2CVirtualMissileVisualSnapshot decode(FriendlyByteBuf buffer) {
        // Checked before any parsing, so an oversized buffer is refused before lists are
        // allocated.
        if (buffer.readableBytes() > MAX_PACKET_BYTES) throw new DecoderException("Visual packet too large");
        try {
            ResourceLocation dimension = readResource(buffer);
            UUID session = buffer.m_130259_();
            long sequence = buffer.readLong();
            long gameTime = buffer.readLong();
            // readCount bounds the count before it sizes the ArrayList, so a large forged count
            // cannot request a huge allocation.
            int count = readCount(buffer, MAX_ENTRIES);
            List<Entry> entries = new ArrayList<>(count);
            for (int i = 0; i < count; i++) entries.add(readEntry(buffer));
            int removedCount = readCount(buffer, MAX_DEPARTURES);
            List<Departure> departures = new ArrayList<>(removedCount);
            for (int i = 0; i < removedCount; i++) {
                UUID uuid = buffer.m_130259_();
                int entityId = buffer.m_130242_();
                DepartureReason reason = readEnum(buffer, DepartureReason.values());
                Entry final_ = reason == DepartureReason.RESTORED ? readEntry(buffer) : null;
                departures.add(new Departure(uuid, entityId, reason, final_));
            }
            // Leftover bytes mean the sender's layout did not match this reader, so the whole
            // packet is refused.
            if (buffer.isReadable()) throw new DecoderException("Trailing visual data");
            return new S2CVirtualMissileVisualSnapshot(dimension, session, sequence, gameTime, entries, departures);
        } catch (IllegalArgumentException | NullPointerException | IndexOutOfBoundsException exception) {
            throw new DecoderException("Invalid virtual missile visual snapshot", exception);
        }
    }

    /**
     * Hands the packet to the endpoint on the calling thread, then marks the network event
     * handled.
     */
    public static void handle(S2CVirtualMissileVisualSnapshot packet, Supplier<NetworkEvent.Context> context) {
        RVP_VirtualMissileVisualEndpoint.accept(packet);
        context.get().setPacketHandled(true);
    }

    /**
     * Adds sizes in the order encode writes them: resourceSize for the dimension, 16 for the
     * session UUID, 8 each for sequence and game time, then m_130053_ of the two counts.
     */
    public static int encodedSize(ResourceLocation dimension, List<Entry> entries, List<Departure> departures) {
        int bytes = resourceSize(dimension) + 16 + 8 + 8
                + FriendlyByteBuf.m_130053_(entries.size()) + FriendlyByteBuf.m_130053_(departures.size());
        for (Entry entry : entries) bytes += entrySize(entry);
        for (Departure departure : departures) {
            // Per departure: 16 for the UUID, m_130053_ of the entity id and 1 for the reason
            // byte, plus the sample's size when present.
            bytes += 16 + FriendlyByteBuf.m_130053_(departure.entityId()) + 1
                    + (departure.finalSample() == null ? 0 : entrySize(departure.finalSample()));
        }
        return bytes;
    }

    private static void writeEntry(FriendlyByteBuf buffer, Entry entry) {
        buffer.m_130077_(entry.flightUuid());
        buffer.m_130130_(entry.entityId());
        buffer.m_130072_(entry.weaponId().toString(), MAX_RESOURCE_LENGTH);
        writeVector(buffer, entry.position());
        writeVector(buffer, entry.velocity());
        buffer.writeFloat(entry.yaw());
        buffer.writeFloat(entry.pitch());
        buffer.m_130130_(entry.flightTick());
        buffer.writeByte(entry.phase().ordinal());
        buffer.writeByte(entry.motorPhase().ordinal());
        buffer.m_130130_(entry.motorBurnRemainingTicks());
        buffer.m_130130_(entry.trailHoldRemainingTicks());
        buffer.writeByte(entry.guidancePhase().ordinal());
    }

    /**
     * Java evaluates arguments left to right, so this argument order reads the fields in the same
     * order writeEntry wrote them.
     */
    private static Entry readEntry(FriendlyByteBuf buffer) {
        return new Entry(buffer.m_130259_(), buffer.m_130242_(), readResource(buffer), readVector(buffer),
                readVector(buffer), buffer.readFloat(), buffer.readFloat(), buffer.m_130242_(),
                readEnum(buffer, RVP_VirtualFlightPhase.values()), readEnum(buffer, MotorPhase.values()),
                buffer.m_130242_(), buffer.m_130242_(),
                readEnum(buffer, RVP_GuidancePhase.values()));
    }

    private static int entrySize(Entry entry) {
        // 8 * 6 counts two vectors of three doubles, 4 * 2 counts yaw and pitch, and 3 counts the
        // three enum bytes. For a 20-character ASCII weapon id, the size is 75 fixed bytes, plus
        // 20 bytes and their length prefix, plus the four m_130053_ values.
        return 16 + FriendlyByteBuf.m_130053_(entry.entityId()) + resourceSize(entry.weaponId())
                + 8 * 6 + 4 * 2 + 3 + FriendlyByteBuf.m_130053_(entry.flightTick())
                + FriendlyByteBuf.m_130053_(entry.motorBurnRemainingTicks())
                + FriendlyByteBuf.m_130053_(entry.trailHoldRemainingTicks());
    }

    private static int resourceSize(ResourceLocation resource) {
        // Uses the UTF-8 byte length rather than the character count, since a non-ASCII character
        // takes more than one byte; the result adds m_130053_ of that length.
        int bytes = resource.toString().getBytes(StandardCharsets.UTF_8).length;
        return FriendlyByteBuf.m_130053_(bytes) + bytes;
    }

    private static void requireResource(ResourceLocation resource) {
        // Limits the character count of the string form; a null resource fails with a
        // NullPointerException whose message is "resource".
        if (Objects.requireNonNull(resource, "resource").toString().length() > MAX_RESOURCE_LENGTH) {
            throw new IllegalArgumentException("Visual resource name too long");
        }
    }

    private static ResourceLocation readResource(FriendlyByteBuf buffer) {
        return ResourceLocation.m_135820_(buffer.m_130136_(MAX_RESOURCE_LENGTH));
    }

    /**
     * A negative value or one above the collection's cap is rejected before any element is read.
     */
    private static int readCount(FriendlyByteBuf buffer, int maximum) {
        int count = buffer.m_130242_();
        if (count < 0 || count > maximum) throw new DecoderException("Visual collection limit");
        return count;
    }

    /**
     * The unsigned read yields 0..255; any value at or past the array length is rejected with
     * DecoderException.
     */
    private static <T> T readEnum(FriendlyByteBuf buffer, T[] values) {
        int value = buffer.readUnsignedByte();
        if (value >= values.length) throw new DecoderException("Invalid visual enum");
        return values[value];
    }

    /**
     * Writes the three components as doubles, in the same order readVector passes them back to the
     * Vec3 constructor.
     */
    private static void writeVector(FriendlyByteBuf buffer, Vec3 vector) {
        buffer.writeDouble(vector.f_82479_);
        buffer.writeDouble(vector.f_82480_);
        buffer.writeDouble(vector.f_82481_);
    }

    private static Vec3 readVector(FriendlyByteBuf buffer) {
        return new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
    }

    /**
     * Treats null as not finite, so the Entry constructor rejects a null vector with
     * IllegalArgumentException.
     */
    private static boolean finite(Vec3 vector) {
        return vector != null && Double.isFinite(vector.f_82479_) && Double.isFinite(vector.f_82480_)
                && Double.isFinite(vector.f_82481_);
    }
}
