/*
 * Tells the client that a vehicle entered or left its loiter: encode writes the entity id then the
 * flag, decode reads them in that order, and handle queues RVP_ClientLoiterState.set on the game
 * thread, run only on the client distribution.
 */
package org.zenmerio.rvp.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import org.zenmerio.rvp.client.state.RVP_ClientLoiterState;

/** Server to client: a vehicle (by entity id) started or ended its loiter. */
public record S2CUavLoiterState(int vehicleEntityId, boolean loitering) {
    public static void encode(S2CUavLoiterState msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.vehicleEntityId);
        buf.writeBoolean(msg.loitering);
    }

    public static S2CUavLoiterState decode(FriendlyByteBuf buf) {
        return new S2CUavLoiterState(buf.m_130242_(), buf.readBoolean());
    }

    /**
     * The packet is marked handled at once; the state change itself happens later, when the queued
     * work runs.
     */
    public static void handle(S2CUavLoiterState msg, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.setPacketHandled(true);
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                RVP_ClientLoiterState.set(msg.vehicleEntityId, msg.loitering)));
    }
}
