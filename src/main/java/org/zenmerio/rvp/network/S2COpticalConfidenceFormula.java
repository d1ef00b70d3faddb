/*
 * Sends a confidence formula expression to the client, which compiles it and installs it as the
 * client's runtime formula.
 */
package org.zenmerio.rvp.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

import org.zenmerio.rvp.guidance.RVP_OpticalConfidenceFormula;
import org.zenmerio.rvp.guidance.RVP_OpticalConfidenceRuntime;

public record S2COpticalConfidenceFormula(String expression) {
    /**
     * Maximum expression length used by both encode and decode; both sides must agree on it.
     */
    public static final int MAX_LENGTH = 220;

    public static void encode(S2COpticalConfidenceFormula message, FriendlyByteBuf buffer) {
        buffer.m_130072_(message.expression(), MAX_LENGTH);
    }

    public static S2COpticalConfidenceFormula decode(FriendlyByteBuf buffer) {
        return new S2COpticalConfidenceFormula(buffer.m_130136_(MAX_LENGTH));
    }

    public static void handle(S2COpticalConfidenceFormula message, Supplier<NetworkEvent.Context> supplier) {
        // Compiles and installs straight away inside handle; nothing is queued onto the main
        // thread.
        RVP_OpticalConfidenceRuntime.setClient(RVP_OpticalConfidenceFormula.compile(message.expression()));
        supplier.get().setPacketHandled(true);
    }
}
