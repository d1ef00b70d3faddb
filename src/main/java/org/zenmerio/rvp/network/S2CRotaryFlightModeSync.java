/*
 * Tells the client which flight mode a rotorcraft vehicle is in, as an entity id plus mode
 * ordinal, applied through RVP_ClientRotaryFlightModeState on the client main thread.
 */
package org.zenmerio.rvp.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import org.zenmerio.rvp.client.state.RVP_ClientRotaryFlightModeState;

/**
 * 服务端 -> 客户端的旋翼机飞行模式同步包。
 */
public class S2CRotaryFlightModeSync {

    public int vehicleEntityId;
    public int modeOrdinal;

    /**
     * No-arg constructor used by decode, which fills the fields afterwards.
     */
    public S2CRotaryFlightModeSync() {}

    public S2CRotaryFlightModeSync(int vehicleEntityId, int modeOrdinal) {
        this.vehicleEntityId = vehicleEntityId;
        this.modeOrdinal = modeOrdinal;
    }

    public static void encode(S2CRotaryFlightModeSync msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.vehicleEntityId);
        // The ordinal travels as one byte and is read unsigned, so only 0..255 round-trip; 256
        // arrives as 0 and -1 as 255.
        buf.writeByte(msg.modeOrdinal);
    }

    public static S2CRotaryFlightModeSync decode(FriendlyByteBuf buf) {
        S2CRotaryFlightModeSync m = new S2CRotaryFlightModeSync();
        m.vehicleEntityId = buf.m_130242_();
        m.modeOrdinal = buf.readUnsignedByte();
        return m;
    }

    public static void handle(S2CRotaryFlightModeSync msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.setPacketHandled(true);
        // Queued onto the main thread and run only on the client.
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> RVP_ClientRotaryFlightModeState.apply(msg.vehicleEntityId, msg.modeOrdinal)));
    }
}
