/*
 * Tells clients to play a small-caliber incoming or block-impact sound at a position in a
 * dimension. The compact constructor checks every field, and decode builds through it, so bad data
 * fails while decoding; handle queues playback through RVP_ClientActionsAccess on the main thread.
 */
package org.zenmerio.rvp.network;

import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

import org.zenmerio.rvp.client.bridge.RVP_ClientActionsAccess;

/** 服务端 -> 客户端：小口径来袭和命中方块的音效。 */
public record S2CSmallCaliberSound(ResourceLocation dimension, Kind kind, Vec3 position, int variant) {
    /**
     * Each kind has a number of sound variants; valid variant indexes are 0 to variantCount - 1,
     * so 0..5 for INCOMING and 0..10 for BLOCK_IMPACT.
     */
    public enum Kind {
        INCOMING(6),
        BLOCK_IMPACT(11);
        private final int variantCount;
        Kind(int variantCount) { this.variantCount = variantCount; }
        public int variantCount() { return variantCount; }
    }

    public S2CSmallCaliberSound {
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(kind, "kind");
        // Position must be non-null with three finite components, and variant must fit the kind,
        // e.g. variant 6 with INCOMING throws.
        if (position == null || !Double.isFinite(position.f_82479_) || !Double.isFinite(position.f_82480_)
                || !Double.isFinite(position.f_82481_) || variant < 0 || variant >= kind.variantCount()) {
            throw new IllegalArgumentException("Invalid small-caliber sound");
        }
    }

    public static void encode(S2CSmallCaliberSound message, FriendlyByteBuf buffer) {
        buffer.m_130085_(message.dimension);
        // Kind goes through m_130068_ and is read back by m_130066_ with Kind.class.
        buffer.m_130068_(message.kind);
        buffer.writeDouble(message.position.f_82479_).writeDouble(message.position.f_82480_)
                .writeDouble(message.position.f_82481_);
        buffer.m_130130_(message.variant);
    }

    public static S2CSmallCaliberSound decode(FriendlyByteBuf buffer) {
        return new S2CSmallCaliberSound(buffer.m_130281_(),
                buffer.m_130066_(Kind.class),
                new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
                buffer.m_130242_());
    }

    public static void handle(S2CSmallCaliberSound message, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> RVP_ClientActionsAccess.acceptSmallCaliberSound(message));
        context.setPacketHandled(true);
    }
}
