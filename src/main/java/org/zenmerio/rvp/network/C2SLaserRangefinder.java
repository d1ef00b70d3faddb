/*
 * Handles a client's laser rangefinder request. After checking the direction vector and the
 * sender's station, it re-measures the range on the server. If the beam really hits the vehicle
 * the client named, it raises a laser warning on that vehicle. The cheap packet checks run on the
 * network thread, while station checks, rate limiting and the measurement run inside enqueueWork.
 */
package org.zenmerio.rvp.network;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

import org.zenmerio.rvp.server.warn.RVP_LaserWarnService;
import org.zenmerio.rvp.sight.RVP_ScopeOrigin;
import org.zenmerio.rvp.vehicle.RVP_FcsState;
import org.zenmerio.rvp.weapon.laser.RVP_LaserRangefinder;
import org.zenmerio.vehicle.custom.part.data.WeaponUnitData;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;

public record C2SLaserRangefinder(int targetId, Vec3 direction, int viewDistance) {
    /**
     * Holds the sender's own tick counter at the last accepted request; weak keys let an entry go
     * once its ServerPlayer object is no longer referenced.
     */
    private static final Map<ServerPlayer, Integer> LAST_REQUEST_TICK = new WeakHashMap<>();
    /**
     * cos 45° ≈ 0.707, so the requested direction must lie within 45° of either the barrel or the
     * ordered aim.
     */
    private static final double MIN_AIM_DOT = Math.cos(Math.toRadians(45.0D));

    public static void encode(C2SLaserRangefinder msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.targetId());
        // Components are sent as floats, so the decoded vector can be slightly off unit length.
        buf.writeFloat((float) msg.direction().f_82479_);
        buf.writeFloat((float) msg.direction().f_82480_);
        buf.writeFloat((float) msg.direction().f_82481_);
        buf.m_130130_(msg.viewDistance());
    }

    public static C2SLaserRangefinder decode(FriendlyByteBuf buf) {
        return new C2SLaserRangefinder(
                buf.m_130242_(), new Vec3(buf.readFloat(), buf.readFloat(), buf.readFloat()), buf.m_130242_());
    }

    public static void handle(C2SLaserRangefinder msg, Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context ctx = context.get();
        ServerPlayer player = ctx.getSender();
        ctx.setPacketHandled(true);

        // The squared length must be within 0.01 of 1: a value of 1.005 passes, while 1.02, NaN or
        // infinity fail.
        double directionLengthSq = msg.direction().m_82556_();
        if (player == null
                || !player.m_6084_()
                || player.m_5833_()
                || !Double.isFinite(directionLengthSq)
                || Math.abs(directionLengthSq - 1.0D) > 0.01D
                || msg.viewDistance() <= 0)
            return;

        ctx.enqueueWork(() -> {
            if (!(player.m_20202_() instanceof AbstractVehicle vehicle)
                    || !(vehicle.getOwnOperatorUnit(player) instanceof WeaponUnit station)
                    || !station.rotByAim
                    || station.getOpticalSightType() == WeaponUnitData.OpticalSightType.NONE
                    || RVP_LaserRangefinder.selectedWeapon(station) == null
                    || RVP_FcsState.isDestroyed(station)) return;

            Vec3 requestedDirection = msg.direction().m_82541_();
            Vec3 barrelDirection = station.worldVec(
                    station.getXRot() + station.xBarrelSelfRot, station.getYRot() + station.yBarrelSelfRot);
            Vec3 orderedAim = station.worldVec(
                    station.getXAimRot() + station.xBarrelSelfRot, station.getYAimRot() + station.yBarrelSelfRot);
            // A request is rejected only when both the actual barrel and the ordered aim are more
            // than 45° away, so a request made while the turret is still slewing toward the aim
            // still counts.
            if (barrelDirection.m_82526_(requestedDirection) < MIN_AIM_DOT
                    && orderedAim.m_82526_(requestedDirection) < MIN_AIM_DOT)
                return;

            Integer lastTick = LAST_REQUEST_TICK.get(player);
            // With a gap of 2 ticks, requests at ticks 100 and 101 let only the first through, and
            // tick 102 is accepted again; a rejected request leaves the stored tick unchanged.
            if (lastTick != null && player.f_19797_ - lastTick < 2) return;
            LAST_REQUEST_TICK.put(player, player.f_19797_);

            // Range is the smaller of the client's view distance and the server's value, in chunks
            // of 16 blocks; for example, 12 against 10 gives 160 blocks.
            int distanceChunks = Math.min(msg.viewDistance(), player.f_8924_.m_6846_().m_11312_());
            RVP_LaserRangefinder.Measurement measurement = RVP_LaserRangefinder.measure(
                    player.m_9236_(),
                    vehicle,
                    player,
                    RVP_ScopeOrigin.position(station, 1.0F),
                    requestedDirection,
                    distanceChunks * 16.0D);
            if (measurement != null
                    && measurement.targetVehicle() != null
                    && measurement.targetVehicle().m_19879_() == msg.targetId()) {
                RVP_LaserWarnService.warnLaserHit(vehicle, measurement.targetVehicle());
            }
        });
    }
}
