/*
 * Tells one player's client that a HITL view of a missile started or stopped. send targets that
 * single player. On the client, handle calls RVP_ClientHitlState.begin with the mode when the
 * message is active, and endFeed with the missile id when it is not.
 */
package org.zenmerio.rvp.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

import org.zenmerio.rvp.client.state.RVP_ClientHitlState;
import org.zenmerio.rvp.guidance.RVP_EnumHitlControlMode;

/**
 * Server to client: the operator's HITL view of a missile began (with its control mode) or ended.
 */
public record S2CHitlViewState(int missileId, boolean active, RVP_EnumHitlControlMode mode) {
    /**
     * A null mode is replaced by VIEW, so encode never meets a null mode.
     */
    public static void send(ServerPlayer player, int missileId, boolean active, RVP_EnumHitlControlMode mode) {
        RVP_Network.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new S2CHitlViewState(missileId, active, mode == null ? RVP_EnumHitlControlMode.VIEW : mode));
    }

    public static void encode(S2CHitlViewState msg, FriendlyByteBuf buf) {
        // Order is missile id, flag, then mode, and decode reads the same order. The mode is
        // written even for an inactive message, though handle then ignores it.
        buf.m_130130_(msg.missileId);
        buf.writeBoolean(msg.active);
        buf.m_130068_(msg.mode);
    }

    public static S2CHitlViewState decode(FriendlyByteBuf buf) {
        return new S2CHitlViewState(buf.m_130242_(), buf.readBoolean(), buf.m_130066_(RVP_EnumHitlControlMode.class));
    }

    public static void handle(S2CHitlViewState msg, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.setPacketHandled(true);
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            // The active branch hands over both missile and mode, while the inactive branch passes
            // only the id to endFeed.
            if (msg.active) RVP_ClientHitlState.begin(msg.missileId, msg.mode);
            else RVP_ClientHitlState.endFeed(msg.missileId);
        }));
    }
}
