/*
 * Sends a HITL operator's command for one missile to the server. The handler looks up the missile
 * by entity id in the sender's level and acts only while its m_19749_ is the sender and HITL is
 * active. It then exits, steers with clamped angles, asks for redesignation, or detonates if
 * right-click detonation is enabled.
 */
package org.zenmerio.rvp.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

import org.zenmerio.rvp.entity.projectile.RVP_MissileEntity;

/**
 * Client to server: the HITL operator's input for the missile they fly. Only the missile's own
 * shooter, while its HITL view is on, is heard.
 */
public record C2SHitlControl(int missileId, Action action, float yaw, float pitch) {
    public enum Action { EXIT, STEER, REDESIGNATE, DETONATE }

    public static void encode(C2SHitlControl msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.missileId);
        buf.m_130068_(msg.action);
        buf.writeFloat(msg.yaw);
        buf.writeFloat(msg.pitch);
    }

    public static C2SHitlControl decode(FriendlyByteBuf buf) {
        return new C2SHitlControl(buf.m_130242_(), buf.m_130066_(Action.class), buf.readFloat(), buf.readFloat());
    }

    public static void handle(C2SHitlControl msg, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.setPacketHandled(true);
        ServerPlayer player = ctx.getSender();
        // A null sender is dropped before any work is queued.
        if (player == null) return;
        ctx.enqueueWork(() -> {
            // A missing id, a different entity type, another player's missile or an ended HITL
            // session all end the task with no reply.
            if (!(player.m_284548_().m_6815_(msg.missileId) instanceof RVP_MissileEntity missile)
                    || missile.m_19749_() != player || !missile.rvp$isHitlActive()) return;
            switch (msg.action) {
                case EXIT -> missile.rvp$exitHitl();
                // Steering is clamped to the ±45 degrees the client allows.
                case STEER -> missile.rvp$setHitlSteering(clamp(msg.pitch), clamp(msg.yaw));
                case REDESIGNATE -> missile.rvp$requestHitlRedesignate();
                case DETONATE -> {
                    // DETONATE is ignored unless the missile allows right-click detonation.
                    if (missile.rvp$isHitlRightClickDetonate()) missile.rvp$hitlDetonate();
                }
            }
        });
    }

    private static float clamp(float angle) {
        // NaN or infinite input becomes 0; finite values are limited to -45 to 45, so 60 gives 45
        // and -70 gives -45.
        return Float.isFinite(angle) ? Math.max(-45.0F, Math.min(45.0F, angle)) : 0.0F;
    }
}
