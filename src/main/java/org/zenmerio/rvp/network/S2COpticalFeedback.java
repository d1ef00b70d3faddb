/*
 * Server-to-client feedback for one optical weapon station, sent to a single player. launched
 * reports a fired missile id with empty lock fields, locked reports a seeker lock with missileId
 * -1, and both go through send; the client hands the decoded record to RVP_ClientOpticalState.
 */
package org.zenmerio.rvp.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

import org.zenmerio.rvp.client.state.RVP_ClientOpticalState;
import org.zenmerio.rvp.guidance.RVP_OpticalLock;

/** Launch confirmation plus seeker lock feedback for one optical station. */
public record S2COpticalFeedback(
        int vehicleId,
        ResourceLocation weapon,
        int missileId,
        int sequence,
        int targetId,
        Vec3 point,
        float confidence
) {

    /**
     * Launch confirmation: sequence 0, targetId -1, no point and confidence 0 mark the lock fields
     * as empty.
     */
    public static void launched(ServerPlayer player, int vehicleId, ResourceLocation weapon, int missileId) {
        send(player, new S2COpticalFeedback(vehicleId, weapon, missileId, 0, -1, null, 0.0f));
    }

    /**
     * A null result, or one without an entity, yields targetId -1; a null result also gives a null
     * point and confidence 0.
     */
    public static void locked(ServerPlayer player, int vehicleId, ResourceLocation weapon,
                              int sequence, RVP_OpticalLock.Result result) {
        send(player, new S2COpticalFeedback(vehicleId, weapon, -1, sequence,
                result != null && result.entity() != null ? result.entity().m_19879_() : -1,
                result == null ? null : result.point(), result == null ? 0.0f : result.confidence()));
    }

    private static void send(ServerPlayer player, S2COpticalFeedback msg) {
        // Delivered only to the given player, not broadcast.
        RVP_Network.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), msg);
    }

    public static void encode(S2COpticalFeedback msg, FriendlyByteBuf buf) {
        // Field order here is the order decode reads them; the five ints go through m_130130_ and
        // come back through m_130242_, the weapon id through m_130085_ and m_130281_.
        buf.m_130130_(msg.vehicleId).m_130085_(msg.weapon).m_130130_(msg.missileId)
                .m_130130_(msg.sequence).m_130130_(msg.targetId);
        buf.m_236821_(msg.point, (b, p) -> b.writeDouble(p.f_82479_).writeDouble(p.f_82480_).writeDouble(p.f_82481_));
        buf.writeFloat(msg.confidence);
    }

    public static S2COpticalFeedback decode(FriendlyByteBuf buf) {
        return new S2COpticalFeedback(buf.m_130242_(), buf.m_130281_(), buf.m_130242_(), buf.m_130242_(),
                buf.m_130242_(), buf.m_236868_(b -> new Vec3(b.readDouble(), b.readDouble(), b.readDouble())),
                buf.readFloat());
    }

    public static void handle(S2COpticalFeedback msg, Supplier<NetworkEvent.Context> supplier) {
        supplier.get().setPacketHandled(true);
        // Runs receive directly when on the client, without enqueueWork.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> RVP_ClientOpticalState.receive(msg));
    }
}
