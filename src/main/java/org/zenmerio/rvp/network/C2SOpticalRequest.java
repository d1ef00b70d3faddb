/*
 * Serves two kinds of optical request from a rider of the named vehicle. A non-negative missileId
 * starts that missile's optical view for the sender and ends the handler. Otherwise the sender's
 * station must have a TV-guided RVP primary weapon that matches the sent id, and RVP_OpticalLock
 * then tries to designate an entity or a ground point. Whatever the outcome, it goes back through
 * S2COpticalFeedback with the client's sequence so the client can match the reply to its request.
 */
package org.zenmerio.rvp.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

import org.zenmerio.rvp.entity.projectile.RVP_MissileEntity;
import org.zenmerio.rvp.guidance.RVP_EnumGuidanceType;
import org.zenmerio.rvp.guidance.RVP_OpticalLock;
import org.zenmerio.rvp.util.RVP_WeaponResolveHelper;
import org.zenmerio.rvp.weapon.core.RVP_WeaponBase;
import org.zenmerio.rvp.weapon.data.RVP_WeaponData;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;

/**
 * Optical observation request.
 * With {@code missileId>=0} the optical view of that missile is started for the player.
 * Otherwise the operator's current TV-guided weapon tries to designate the target or ground
 * point; the result is sent back together with the request's sequence.
 */
public record C2SOpticalRequest(
        int vehicleId,
        ResourceLocation weapon,
        int missileId,
        int sequence,
        int targetId,
        Vec3 groundHint,
        boolean zoomed,
        boolean thermal) {
    /**
     * Wire order must match decode: vehicle id, weapon id, three ints, an optional ground hint of
     * three doubles, and then the two flags.
     */
    public static void encode(C2SOpticalRequest msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.vehicleId);
        buf.m_130085_(msg.weapon);
        buf.m_130130_(msg.missileId);
        buf.m_130130_(msg.sequence);
        buf.m_130130_(msg.targetId);
        // groundHint may be null and is written through the nullable writer, so null survives the
        // round trip.
        buf.m_236821_(
                msg.groundHint,
                (b, v) -> b.writeDouble(v.f_82479_).writeDouble(v.f_82480_).writeDouble(v.f_82481_));
        buf.writeBoolean(msg.zoomed);
        buf.writeBoolean(msg.thermal);
    }

    public static C2SOpticalRequest decode(FriendlyByteBuf buf) {
        return new C2SOpticalRequest(
                buf.m_130242_(),
                buf.m_130281_(),
                buf.m_130242_(),
                buf.m_130242_(),
                buf.m_130242_(),
                buf.m_236868_(b -> new Vec3(b.readDouble(), b.readDouble(), b.readDouble())),
                buf.readBoolean(),
                buf.readBoolean());
    }

    public static void handle(C2SOpticalRequest msg, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.setPacketHandled(true);
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null || !(player.m_20202_() instanceof AbstractVehicle vehicle) || vehicle.m_19879_() != msg.vehicleId)
                return;
            // The missile path needs only the vehicle check, not a station or weapon, and an id
            // that is not an RVP_MissileEntity is ignored.
            if (msg.missileId >= 0) {
                if (player.m_284548_().m_6815_(msg.missileId) instanceof RVP_MissileEntity missile)
                    missile.beginOpticalView(player);
                return;
            }
            if (!(vehicle.getOwnOperatorUnit(player) instanceof WeaponUnit station)) return;
            RVP_WeaponBase weapon = RVP_WeaponResolveHelper.currentPrimaryRvp(station);
            if (weapon == null
                    || !msg.weapon.equals(weapon.getData().getWeaponId())
                    || weapon.getData().getGuidanceData().getGuidanceType()
                            != RVP_EnumGuidanceType.TV) return;
            // A non-negative targetId selects an entity and drops the ground hint, while a
            // negative one sends the hint instead. For example, targetId=-1 with a hint designates
            // the point, and targetId=7 ignores any hint; an unknown id passes a null entity.
            RVP_OpticalLock.Attempt attempt = RVP_OpticalLock.tryDesignate(
                    player,
                    station,
                    weapon.getData(),
                    msg.targetId >= 0 ? player.m_284548_().m_6815_(msg.targetId) : null,
                    msg.targetId < 0 ? msg.groundHint : null,
                    msg.zoomed,
                    msg.thermal);
            S2COpticalFeedback.locked(player, vehicle.m_19879_(), msg.weapon, msg.sequence, attempt.lock());
            // The status message is shown only when something was actually asked for, and the
            // dark-ground text is chosen when the attempt reports it.
            if (attempt.lock() == null && (msg.targetId >= 0 || msg.groundHint != null)) {
                player.m_5661_(Component.m_237115_(
                        attempt.groundTooDark()
                                ? "ui.rvp.optical.ground_too_dark"
                                : "ui.rvp.optical.lock_failed"), true);
            }
        });
    }
}
