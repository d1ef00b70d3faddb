/*
 * Carries a far-away vehicle's fire event to the client: encode writes dimension, vehicle uuid,
 * entity id, position and weapon id in that order, decode reads them back in the same order, and
 * handle queues RVP_ClientActionsAccess.acceptVehicleSound on the game thread. The two resource
 * locations sit first and last, so their read order matters.
 */
package org.zenmerio.rvp.network;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

import org.zenmerio.rvp.client.bridge.RVP_ClientActionsAccess;

/**
 * Server to client: a vehicle fired a weapon whose display sets its own fire sound, for players too
 * far away to track the vehicle: where it fired, which vehicle (uuid and id) and which weapon.
 */
public record S2CVehicleSound(ResourceLocation dimension, UUID vehicleId, int entityId, Vec3 position,
                              ResourceLocation weaponId) {
    public static void encode(S2CVehicleSound msg, FriendlyByteBuf buf) {
        buf.m_130085_(msg.dimension);
        buf.m_130077_(msg.vehicleId);
        buf.m_130130_(msg.entityId);
        buf.writeDouble(msg.position.f_82479_).writeDouble(msg.position.f_82480_).writeDouble(msg.position.f_82481_);
        buf.m_130085_(msg.weaponId);
    }

    public static S2CVehicleSound decode(FriendlyByteBuf buf) {
        return new S2CVehicleSound(buf.m_130281_(), buf.m_130259_(), buf.m_130242_(),
                new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()), buf.m_130281_());
    }

    /**
     * Unlike the handlers that go through DistExecutor, this one calls the client bridge directly,
     * with no distribution check of its own.
     */
    public static void handle(S2CVehicleSound msg, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.setPacketHandled(true);
        ctx.enqueueWork(() -> RVP_ClientActionsAccess.acceptVehicleSound(msg));
    }
}
