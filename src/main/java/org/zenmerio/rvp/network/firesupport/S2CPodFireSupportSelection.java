/*
 * Sends the client one saved pod fire-support choice: encode and decode carry the weapon path and
 * entry id in that order, each up to 256 characters, and handle queues
 * RVP_ClientPodFireSupportState.INSTANCE.setSelection on the client game thread.
 */
package org.zenmerio.rvp.network.firesupport;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import org.zenmerio.rvp.client.firesupport.RVP_ClientPodFireSupportState;

/** Server to client: the player's saved pod fire-support entry for one weapon path ("" = none). */
public record S2CPodFireSupportSelection(String weaponPath, String entryId) {
    /**
     * The 256-character cap matches the one in C2SSavePodFireSupportSelection, so a path the
     * client sent fits on the way back.
     */
    public static void encode(S2CPodFireSupportSelection msg, FriendlyByteBuf buf) {
        buf.m_130072_(msg.weaponPath, 256);
        buf.m_130072_(msg.entryId, 256);
    }

    public static S2CPodFireSupportSelection decode(FriendlyByteBuf buf) {
        return new S2CPodFireSupportSelection(buf.m_130136_(256), buf.m_130136_(256));
    }

    public static void handle(S2CPodFireSupportSelection msg, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.setPacketHandled(true);
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> RVP_ClientPodFireSupportState.INSTANCE.setSelection(msg.weaponPath, msg.entryId)));
    }
}
