/*
 * Takes a player's pod fire-support choice on the server: encode and decode carry the weapon path
 * and entry id, each up to 256 characters. handle checks the pair with
 * RVP_PodFireSupportSelectionStore.isSelectionValid and only then saves it for the sending player,
 * on the server thread.
 */
package org.zenmerio.rvp.network.firesupport;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

import org.zenmerio.rvp.firesupport.server.RVP_PodFireSupportSelectionStore;

/**
 * Client to server: save this pod fire-support entry as the player's choice for the weapon path
 * ("" clears it). An entry the weapon does not offer is refused and the saved choice stays.
 */
public record C2SSavePodFireSupportSelection(String weaponPath, String entryId) {
    public static void encode(C2SSavePodFireSupportSelection msg, FriendlyByteBuf buf) {
        buf.m_130072_(msg.weaponPath, 256);
        buf.m_130072_(msg.entryId, 256);
    }

    public static C2SSavePodFireSupportSelection decode(FriendlyByteBuf buf) {
        return new C2SSavePodFireSupportSelection(buf.m_130136_(256), buf.m_130136_(256));
    }

    public static void handle(C2SSavePodFireSupportSelection msg, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.setPacketHandled(true);
        ServerPlayer player = ctx.getSender();
        // Without a sending player there is nobody to save for, so the packet is dropped after
        // being marked handled.
        if (player == null) {
            return;
        }
        ctx.enqueueWork(() -> {
            // The check runs in the queued work on the game thread, together with the save.
            if (RVP_PodFireSupportSelectionStore.isSelectionValid(msg.weaponPath, msg.entryId)) {
                RVP_PodFireSupportSelectionStore.save(player, msg.weaponPath, msg.entryId);
            }
        });
    }
}
