/*
 * Carries an entity id, a radar part id and an on/off flag to the client, where handle passes the
 * message to RVP_ClientRadarPowerState.apply on the main thread.
 */
package org.zenmerio.rvp.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import org.zenmerio.rvp.client.state.RVP_ClientRadarPowerState;

/** Server to client: a vehicle's radar part (by part id) was switched on or off. */
public class S2CRadarPowerSync {
    /**
     * All three fields are final and set once in the constructor, so a decoded message never
     * changes afterwards.
     */
    public final int entityId;
    public final String radarId;
    public final boolean on;

    public S2CRadarPowerSync(int entityId, String radarId, boolean on) {
        this.entityId = entityId;
        this.radarId = radarId;
        this.on = on;
    }

    public static void encode(S2CRadarPowerSync msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.entityId);
        // The 256 passed here is passed again to m_130136_ in decode; the two values must stay the
        // same.
        buf.m_130072_(msg.radarId, 256);
        buf.writeBoolean(msg.on);
    }

    public static S2CRadarPowerSync decode(FriendlyByteBuf buf) {
        // Reads the entity id, the radar id and the flag in the order encode wrote them.
        return new S2CRadarPowerSync(buf.m_130242_(), buf.m_130136_(256), buf.readBoolean());
    }

    public static void handle(S2CRadarPowerSync msg, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.setPacketHandled(true);
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> RVP_ClientRadarPowerState.apply(msg)));
    }
}
