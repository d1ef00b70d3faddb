/*
 * Answers a client's query about a vehicle's deployable UAV state by rebuilding that state on the
 * server and sending it back as an S2CDeployableUavState to the same player. The handler queues
 * its work, checks the sender, level and parent vehicle, and drops the request with no reply if
 * any check fails.
 */
package org.zenmerio.rvp.network;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

import org.zenmerio.rvp.config.RVP_DeployableUavCatalog;
import org.zenmerio.rvp.uav.RVP_DeployableUavStateSavedData;
import org.zenmerio.rvp.uav.RVP_LinkedUavStateTable;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;

public record C2SRequestDeployableUavState(int parentEntityId, UUID parentUuid) {
    /**
     * Writes the id and then the UUID; decode reads them back in this same order, so the two
     * methods must change together.
     */
    public static void encode(C2SRequestDeployableUavState msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.parentEntityId());
        buf.m_130077_(msg.parentUuid());
    }

    public static C2SRequestDeployableUavState decode(FriendlyByteBuf buf) {
        return new C2SRequestDeployableUavState(buf.m_130242_(), buf.m_130259_());
    }

    public static void handle(C2SRequestDeployableUavState msg, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.setPacketHandled(true);
        // The packet is marked handled first, and the lookup runs in queued work rather than
        // inline with the packet handling.
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null || !(player.m_9236_() instanceof ServerLevel level)) return;
            Entity entity = level.m_6815_(msg.parentEntityId());
            // The entity found for parentEntityId must also carry parentUuid, so an id that now
            // belongs to another entity is ignored and nothing is sent.
            if (!(entity instanceof AbstractVehicle parent) || !parent.m_20148_().equals(msg.parentUuid())) return;
            String selected = RVP_DeployableUavCatalog.getSelectedOptionId(level, parent.m_20148_(), parent.getVehicleId());
            RVP_DeployableUavStateSavedData.StateSnapshot state = RVP_DeployableUavStateSavedData.snapshot(level, parent.m_20148_(), selected);
            boolean legacyLinked = RVP_LinkedUavStateTable.getLinkedChildVehicleUuid(parent) != null;
            boolean tooFar = player.m_20280_(parent) > 256.0;
            // A 256.0 limit, the same value C2SSelectModdingSubWeapon stores as 16 × 16, makes
            // "too_far" override the snapshot's locked reason. For example, a far player with a
            // deployed UAV receives "too_far" but still a true deployed flag.
            String reason = tooFar ? "too_far" : state.lockedReason();
            // A legacy link from RVP_LinkedUavStateTable only fills an empty reason and never
            // replaces one the snapshot already gave.
            if (reason.isEmpty() && legacyLinked) reason = "deployed";
            RVP_Network.CHANNEL.sendTo(
                    new S2CDeployableUavState(parent.m_20148_(), selected, state.revision(), state.remainingCooldownTick(), state.deployed() || legacyLinked, reason),
                    player.f_8906_.f_9742_,
                    NetworkDirection.PLAY_TO_CLIENT
            );
        });
    }
}
