/*
 * Packs a vehicle's inactive bone modules into one packet and sends it to the players tracking
 * that vehicle. sync searches every server level for the vehicle by UUID, and of reads its entry
 * from RVP_BoneModuleStateTable. encode writes each bone name followed by its module types folded
 * into an int mask, and decode unfolds the masks back into enum sets. handle gives the rebuilt
 * message to RVP_ClientBoneModuleState on the client's main thread.
 */
package org.zenmerio.rvp.network;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.zenmerio.rvp.client.state.RVP_ClientBoneModuleState;
import org.zenmerio.rvp.vehicle.BoneModuleType;
import org.zenmerio.rvp.vehicle.RVP_BoneModuleStateTable;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;

/**
 * Server to client: a vehicle's inactive bone modules, as RVP_BoneModuleStateTable holds them; each
 * bone's modules are a mask of BoneModuleType ordinals, as in the hit replay.
 */
public record S2CBoneModuleState(int entityId, Map<String, Set<BoneModuleType>> inactive) {
    public static S2CBoneModuleState of(AbstractVehicle vehicle) {
        // The table lookup uses the value from m_20148_, while the packet stores the value from
        // m_19879_ as entityId.
        return new S2CBoneModuleState(vehicle.m_19879_(), RVP_BoneModuleStateTable.getInactiveModules(vehicle.m_20148_()));
    }

    /** Sends the vehicle's state to the players tracking it; nothing when no server level holds it. */
    public static void sync(UUID vehicle) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        // Levels are checked one after another, and only an entity that is an AbstractVehicle
        // counts as found. If no level holds one with that UUID, nothing is sent.
        for (ServerLevel level : server.m_129785_()) {
            if (level.m_8791_(vehicle) instanceof AbstractVehicle found) {
                RVP_Network.CHANNEL.send(PacketDistributor.TRACKING_ENTITY.with(() -> found), of(found));
                // Returning on the first match means at most one packet goes out per call.
                return;
            }
        }
    }

    public static void encode(S2CBoneModuleState msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.entityId);
        buf.m_130130_(msg.inactive.size());
        msg.inactive.forEach((bone, types) -> {
            // The 128 passed here is passed again to m_130136_ in decode; the two values must stay
            // the same.
            buf.m_130072_(bone, 128);
            int mask = 0;
            // Each type sets the bit at its ordinal, so types with ordinals 0 and 2 give 1 | 4 =
            // 5. Reordering BoneModuleType changes what every mask means, so both sides need the
            // same enum order.
            for (BoneModuleType type : types) mask |= 1 << type.ordinal();
            buf.m_130130_(mask);
        });
    }

    public static S2CBoneModuleState decode(FriendlyByteBuf buf) {
        int entityId = buf.m_130242_();
        int count = buf.m_130242_();
        Map<String, Set<BoneModuleType>> inactive = new HashMap<>();
        for (int i = 0; i < count; i++) {
            String bone = buf.m_130136_(128);
            int mask = buf.m_130242_();
            // A mask of 0 yields an empty set, so a bone can arrive with no modules listed.
            Set<BoneModuleType> types = EnumSet.noneOf(BoneModuleType.class);
            // Only bits that match an existing ordinal are turned back into types; any other set
            // bit is ignored.
            for (BoneModuleType type : BoneModuleType.values()) {
                if ((mask & (1 << type.ordinal())) != 0) types.add(type);
            }
            inactive.put(bone, types);
        }
        return new S2CBoneModuleState(entityId, inactive);
    }

    public static void handle(S2CBoneModuleState msg, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.setPacketHandled(true);
        // Queued to the client's main thread, with DistExecutor keeping the client state class out
        // of any other side.
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> RVP_ClientBoneModuleState.accept(msg)));
    }
}
