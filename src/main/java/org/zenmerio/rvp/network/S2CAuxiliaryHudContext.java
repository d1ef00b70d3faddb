/*
 * Moves one RVP_AuxiliaryHudSnapshot from server to client. encode writes its six components in a
 * fixed order, and decode rebuilds the snapshot by reading them back in that order. handle then
 * passes the snapshot to RVP_ClientAuxiliaryHudState on the client's main thread.
 */
package org.zenmerio.rvp.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import org.zenmerio.rvp.client.state.RVP_ClientAuxiliaryHudState;
import org.zenmerio.rvp.uav.RVP_AuxiliaryHudSnapshot;

/**
 * Server to client: the auxiliary HUD context of the vehicle the player rides (its UAV role,
 * cooldown, deployed, and whether deploying and switching are allowed).
 */
public record S2CAuxiliaryHudContext(RVP_AuxiliaryHudSnapshot snapshot) {
    public static void encode(S2CAuxiliaryHudContext msg, FriendlyByteBuf buf) {
        RVP_AuxiliaryHudSnapshot s = msg.snapshot;
        buf.m_130077_(s.vehicleUuid());
        buf.m_130068_(s.role());
        // Negative cooldowns are clamped to zero before writing, so -5 arrives on the client as 0,
        // and 40 arrives as 40.
        buf.m_130130_(Math.max(0, s.cooldownTicks()));
        buf.writeBoolean(s.deployed());
        buf.writeBoolean(s.deployAllowed());
        buf.writeBoolean(s.switchAllowed());
    }

    public static S2CAuxiliaryHudContext decode(FriendlyByteBuf buf) {
        // Constructor arguments are read left to right, matching encode's write order. Reordering
        // either side alone would misread every field after the change.
        return new S2CAuxiliaryHudContext(new RVP_AuxiliaryHudSnapshot(buf.m_130259_(),
                buf.m_130066_(RVP_AuxiliaryHudSnapshot.Role.class), buf.m_130242_(),
                buf.readBoolean(), buf.readBoolean(), buf.readBoolean()));
    }

    public static void handle(S2CAuxiliaryHudContext msg, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.setPacketHandled(true);
        // The apply is queued to the main thread, and DistExecutor keeps the client-only state
        // class from being touched outside the client.
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                RVP_ClientAuxiliaryHudState.apply(msg.snapshot)));
    }
}
