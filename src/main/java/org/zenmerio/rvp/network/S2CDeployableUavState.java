/*
 * Carries one parent vehicle's deployable-UAV state to the client. encode writes six fields, and
 * decode reads them back in the same order. handle repackages everything but the UUID as a
 * StateSnapshot and stores it in RVP_DeployableUavClientStateCache under that UUID.
 */
package org.zenmerio.rvp.network;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import org.zenmerio.rvp.client.state.RVP_DeployableUavClientStateCache;

/**
 * Server to client: a parent vehicle's deployable-UAV state (selected option, revision, cooldown,
 * deployed) and the reason a request was refused or the state is locked ("" when none).
 */
public record S2CDeployableUavState(UUID parentUuid, String selectedOptionId, long revision,
                                    int remainingCooldownTick, boolean deployed, String lockedReason) {
    public static void encode(S2CDeployableUavState msg, FriendlyByteBuf buf) {
        buf.m_130077_(msg.parentUuid);
        // The 128 here and the 64 for lockedReason are passed again, unchanged, to m_130136_ in
        // decode; each pair must stay equal.
        buf.m_130072_(msg.selectedOptionId, 128);
        // revision is written as a full long and reaches the cache unchanged.
        buf.writeLong(msg.revision);
        buf.m_130130_(msg.remainingCooldownTick);
        buf.writeBoolean(msg.deployed);
        buf.m_130072_(msg.lockedReason, 64);
    }

    public static S2CDeployableUavState decode(FriendlyByteBuf buf) {
        // Reads the fields in encode's order: UUID, option id, revision, cooldown, deployed,
        // reason.
        return new S2CDeployableUavState(buf.m_130259_(), buf.m_130136_(128), buf.readLong(),
                buf.m_130242_(), buf.readBoolean(), buf.m_130136_(64));
    }

    public static void handle(S2CDeployableUavState msg, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.setPacketHandled(true);
        // Runs on the client's main thread through enqueueWork and DistExecutor. The parent UUID
        // becomes the cache key rather than a field of the snapshot.
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                RVP_DeployableUavClientStateCache.applySnapshot(msg.parentUuid,
                        new RVP_DeployableUavClientStateCache.StateSnapshot(msg.selectedOptionId, msg.revision,
                                msg.remainingCooldownTick, msg.deployed, msg.lockedReason))));
    }
}
