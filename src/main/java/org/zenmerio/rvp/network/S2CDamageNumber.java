/*
 * Carries a world position and a damage amount to the client, where handle queues them into
 * RVP_DamageNumberState on the main thread.
 */
package org.zenmerio.rvp.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import org.zenmerio.rvp.client.state.RVP_DamageNumberState;

/**
 * Server to client: damage dealt to an entity this tick, shown as a floating number at the point.
 */
public record S2CDamageNumber(double x, double y, double z, float amount) {
    /**
     * A plain factory in the constructor's argument order; it does no rounding or checking of the
     * amount.
     */
    public static S2CDamageNumber of(double x, double y, double z, float amount) {
        return new S2CDamageNumber(x, y, z, amount);
    }

    public static void encode(S2CDamageNumber msg, FriendlyByteBuf buf) {
        // Writes three doubles and then a float, chained because each write returns the buffer.
        // decode reads them in the same order.
        buf.writeDouble(msg.x).writeDouble(msg.y).writeDouble(msg.z).writeFloat(msg.amount);
    }

    public static S2CDamageNumber decode(FriendlyByteBuf buf) {
        return new S2CDamageNumber(buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readFloat());
    }

    public static void handle(S2CDamageNumber msg, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.setPacketHandled(true);
        // DistExecutor runs the add only on the client, so RVP_DamageNumberState is never touched
        // on another side.
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> RVP_DamageNumberState.add(msg.x, msg.y, msg.z, msg.amount)));
    }
}
