/*
 * Handles a client's request to change which deployable UAV option a parent vehicle uses. After
 * resolving the parent, the server runs a fixed chain of checks and records the first failure as a
 * rejection code. Only when every check passes does it commit the choice through
 * RVP_DeployableUavStateSavedData.select with the client's expected revision. Once the parent
 * resolves, sendState always replies, success or not, with fresh state and any rejection code. An
 * invalid sender or parent returns with no reply.
 */
package org.zenmerio.rvp.network;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

import org.zenmerio.rvp.config.RVP_DeployableUavCatalog;
import org.zenmerio.rvp.config.RVP_VehicleExtendedConfigManager;
import org.zenmerio.rvp.uav.RVP_DeployableUavStateSavedData;
import org.zenmerio.rvp.uav.RVP_LinkedUavStateTable;
import org.zenmerio.vehicle.all.AllItems;
import org.zenmerio.vehicle.custom.CommonAssetsManager;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;

public record C2SSelectDeployableUavOption(int parentEntityId, UUID parentUuid, String optionId, long expectedRevision) {
    public static void encode(C2SSelectDeployableUavOption msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.parentEntityId());
        buf.m_130077_(msg.parentUuid());
        // The option id is limited to 128 on both the write and the read, and decode must keep
        // this field order.
        buf.m_130072_(msg.optionId(), 128);
        buf.writeLong(msg.expectedRevision());
    }

    public static C2SSelectDeployableUavOption decode(FriendlyByteBuf buf) {
        return new C2SSelectDeployableUavOption(buf.m_130242_(), buf.m_130259_(), buf.m_130136_(128), buf.readLong());
    }

    public static void handle(C2SSelectDeployableUavOption msg, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.setPacketHandled(true);
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null || !(player.m_9236_() instanceof ServerLevel level)) return;
            Entity entity = level.m_6815_(msg.parentEntityId());
            if (!(entity instanceof AbstractVehicle parent) || !parent.m_20148_().equals(msg.parentUuid())) return;
            // A null rejection means every check passed, and sendState then reports the snapshot's
            // own locked reason instead.
            String rejection = null;
            boolean hasTool = player.m_21120_(InteractionHand.MAIN_HAND).m_150930_(AllItems.MODDING_TOOL.get())
                    || player.m_21120_(InteractionHand.OFF_HAND).m_150930_(AllItems.MODDING_TOOL.get());
            // A child counts as linked if either the saved data has an active deployment or the
            // older RVP_LinkedUavStateTable still holds a child UUID.
            boolean linkedChild = RVP_DeployableUavStateSavedData.hasActiveDeployment(level, parent.m_20148_())
                    || RVP_LinkedUavStateTable.getLinkedChildVehicleUuid(parent) != null;
            // The order of these checks decides which code the client sees. For example, a player
            // who is both too far and without the modding tool gets "too_far", not
            // "tool_required".
            if (parent.m_213877_() || !parent.m_6084_() || parent.isDestroyed()) rejection = "parent_unavailable";
            else if (player.m_20280_(parent) > 256.0) rejection = "too_far";
            else if (!hasTool) rejection = "tool_required";
            else if (RVP_DeployableUavCatalog.getOption(parent.getVehicleId(), msg.optionId()) == null) rejection = "option_invalid";
            else if (CommonAssetsManager.vehicleDataManager().getVehicleData(RVP_DeployableUavCatalog.getOption(parent.getVehicleId(), msg.optionId()).vehicleId()).isEmpty()) rejection = "option_unavailable";
            else if (linkedChild) {
                // The snapshot is taken with the default option only to read its locked reason.
                // "returning" and "terminating" pass through, and anything else, empty included,
                // becomes "deployed".
                String currentReason = RVP_DeployableUavStateSavedData.snapshot(level, parent.m_20148_(), RVP_DeployableUavCatalog.getDefaultOptionId(parent.getVehicleId())).lockedReason();
                rejection = currentReason.equals("returning") || currentReason.equals("terminating") ? currentReason : "deployed";
            } else if (RVP_DeployableUavStateSavedData.remainingCooldown(level, parent.m_20148_()) > 0) rejection = "cooldown";
            else if (!RVP_VehicleExtendedConfigManager.INSTANCE.canModVehicle(parent)) rejection = "modification_locked";
            else if (!RVP_DeployableUavStateSavedData.select(level, parent.m_20148_(), msg.optionId(), msg.expectedRevision())) rejection = "stale_revision";
            sendState(player, level, parent, rejection);
        });
    }

    /**
     * Reads the selected option again after any change, so the reply shows what is now stored. A
     * rejection replaces the snapshot's reason outright, while a legacy link only fills an empty
     * one.
     */
    private static void sendState(ServerPlayer player, ServerLevel level, AbstractVehicle parent, String rejection) {
        String selected = RVP_DeployableUavCatalog.getSelectedOptionId(level, parent.m_20148_(), parent.getVehicleId());
        RVP_DeployableUavStateSavedData.StateSnapshot state = RVP_DeployableUavStateSavedData.snapshot(level, parent.m_20148_(), selected);
        boolean legacyLinked = RVP_LinkedUavStateTable.getLinkedChildVehicleUuid(parent) != null;
        String reason = rejection != null ? rejection : state.lockedReason();
        if (reason.isEmpty() && legacyLinked) reason = "deployed";
        RVP_Network.CHANNEL.sendTo(
                new S2CDeployableUavState(parent.m_20148_(), selected, state.revision(), state.remainingCooldownTick(), state.deployed() || legacyLinked, reason),
                player.f_8906_.f_9742_,
                NetworkDirection.PLAY_TO_CLIENT
        );
    }
}
