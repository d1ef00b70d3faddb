/*
 * Tells the client about a wreck's cook-off: encode writes entity id, cook-off flag and remaining
 * ticks, decode reads them back in that order, and handle queues
 * RVP_ClientActionsAccess.acceptWreckDestructionState on the game thread.
 */
package org.zenmerio.rvp.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

import org.zenmerio.rvp.client.bridge.RVP_ClientActionsAccess;

/**
 * Server to client: a destroyed vehicle's wreck: whether it is still cooking off and for how many
 * more ticks.
 */
public record S2CWreckDestructionState(int entityId, boolean cookingOff, int remainingTicks) {
    public static void encode(S2CWreckDestructionState msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.entityId);
        buf.writeBoolean(msg.cookingOff);
        buf.m_130130_(msg.remainingTicks);
    }

    public static S2CWreckDestructionState decode(FriendlyByteBuf buf) {
        // Remaining ticks below zero are raised to 0, so the client never holds a negative count;
        // for example, -5 arrives as 0.
        return new S2CWreckDestructionState(buf.m_130242_(), buf.readBoolean(), Math.max(0, buf.m_130242_()));
    }

    public static void handle(S2CWreckDestructionState msg, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.setPacketHandled(true);
        ctx.enqueueWork(() -> RVP_ClientActionsAccess.acceptWreckDestructionState(msg));
    }
}
