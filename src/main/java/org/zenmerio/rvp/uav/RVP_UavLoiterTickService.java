/*
 * Runs the loiter autopilot in the END phase of each server tick. For each level it first lets
 * every vehicle take up a saved orbit. It then walks a copy of the loiter map, ending the orbit of
 * any vehicle that is destroyed, dead or no longer applicable. Every other vehicle gets a heading
 * and pitch written into its control unit, with the keep flags set. The manager also uses
 * stopLoiterAndResetControls and syncLoitering to release controls and to inform clients.
 */
package org.zenmerio.rvp.uav;

import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

import org.zenmerio.rvp.network.RVP_Network;
import org.zenmerio.rvp.network.S2CUavLoiterState;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.entity.vehicle.FixedWingVehicle;
import org.zenmerio.vehicle.vehicle.control.ControlUnit;

/**
 * Flies the loitering vehicles each server tick: it aims them along the orbit (tangent, turning
 * in or out by the distance error) at the orbit altitude through their held control angles.
 */
@Mod.EventBusSubscriber(modid = "ywzj_rvp", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RVP_UavLoiterTickService {
    /** Steepest climb or dive the loiter commands, degrees. */
    private static final float MAX_PITCH = 20.0F;

    private RVP_UavLoiterTickService() {
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Acting only in END makes the work run once per tick instead of twice.
        if (event.phase != TickEvent.Phase.END) return;
        for (ServerLevel level : event.getServer().m_129785_()) {
            // Scans every entity of every level each tick, so a vehicle loaded from a save takes
            // up its orbit on the first tick it is present.
            for (Entity entity : level.m_142646_().m_142273_()) {
                if (entity instanceof AbstractVehicle vehicle) RVP_UavLoiterManager.resumePersisted(vehicle);
            }
            // Iterates a copy because entries are removed inside the loop. A UUID not found in
            // this level is skipped rather than removed, since its vehicle may be in another
            // level.
            for (Map.Entry<UUID, RVP_UavLoiterManager.Loiter> entry : Map.copyOf(RVP_UavLoiterManager.loiters()).entrySet()) {
                if (!(level.m_8791_(entry.getKey()) instanceof AbstractVehicle vehicle)) continue;
                // A destroyed vehicle or one no longer fit to loiter ends its orbit.
                if (vehicle.isDestroyed() || !vehicle.m_6084_() || !RVP_UavLoiterManager.isApplicable(vehicle)) {
                    stopLoiterAndResetControls(vehicle);
                    RVP_UavLoiterManager.remove(entry.getKey());
                    RVP_UavLoiterManager.clearPersistent(vehicle);
                    continue;
                }
                fly(vehicle, entry.getValue());
            }
        }
    }

    static void fly(AbstractVehicle vehicle, RVP_UavLoiterManager.Loiter loiter) {
        Vec3 position = vehicle.m_20182_();
        double dx = position.f_82479_ - loiter.center().f_82479_;
        double dz = position.f_82481_ - loiter.center().f_82481_;
        double distance = Math.sqrt(dx * dx + dz * dz);
        float yaw;
        // Exactly on the centre the radial direction is undefined, so the current yaw is kept.
        if (distance < 1.0E-3D) {
            yaw = vehicle.m_146908_();
        } else {
            // Counter-clockwise tangent seen from above, bent inward when outside the orbit and
            // outward when inside it.
            double rx = dx / distance;
            double rz = dz / distance;
            // The distance error as a fraction of the radius, clamped to ±1, with the radius
            // floored at 1 to avoid dividing by zero. With radius 50: distance 75 gives 0.5,
            // distance 150 gives 1, and distance 25 gives -0.5.
            double correction = Mth.m_14008_((distance - loiter.radius()) / Math.max(loiter.radius(), 1.0D), -1.0D, 1.0D);
            // The aim is the tangent (-rz, rx) minus correction times the radial unit vector. At
            // correction 1 it points 45° inward, at -1 it points 45° outward, and at 0 it runs
            // along the orbit.
            double wx = -rz - rx * correction;
            double wz = rx - rz * correction;
            // Converts the direction vector to entity yaw, where 0 faces +z and 90 faces -x. For
            // example, w = (0, 1) gives 0 and w = (-1, 0) gives 90.
            yaw = (float) Math.toDegrees(Math.atan2(-wx, wz));
        }
        // Pitch is the height error in blocks, clamped to ±20. Positive pitch noses down, so 30
        // blocks above the orbit gives 20 (a dive) and 5 below gives -5 (a climb).
        float pitch = Mth.m_14036_((float) (position.f_82480_ - loiter.altitude()), -MAX_PITCH, MAX_PITCH);
        ControlUnit control = vehicle.controlUnit;
        // Forward thrust with no brake; both target angles are written together with their keep
        // flags, and fly writes them again on every tick.
        control.forward = true;
        control.backward = false;
        control.yRot = Mth.m_14177_(yaw);
        control.yRotKeep = true;
        control.xRot = pitch;
        control.xRotKeep = true;
    }

    /** Hands the controls back released, holding the vehicle's own attitude. */
    public static void stopLoiterAndResetControls(AbstractVehicle vehicle) {
        // After the reset, the target angles are set to the vehicle's present yaw and pitch. For
        // fixed wings the stick inputs are zeroed as well.
        vehicle.controlUnit.reset();
        vehicle.controlUnit.yRot = vehicle.m_146908_();
        vehicle.controlUnit.xRot = vehicle.m_146909_();
        if (vehicle instanceof FixedWingVehicle aircraft) {
            aircraft.setPitchInput(0.0F);
            aircraft.setYawInput(0.0F);
            aircraft.setRollInput(0.0F);
        }
        syncLoitering(vehicle, false);
    }

    /** Tells every player in the vehicle's level whether it loiters. */
    static void syncLoitering(AbstractVehicle vehicle, boolean loitering) {
        // Nothing is sent from a client-side level.
        if (!(vehicle.m_9236_() instanceof ServerLevel level)) return;
        S2CUavLoiterState message = new S2CUavLoiterState(vehicle.m_19879_(), loitering);
        // The message carries the entity id and goes to every player of the level, not just those
        // near the vehicle.
        for (ServerPlayer player : level.m_6907_()) {
            RVP_Network.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), message);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Empties the static map so a later server in the same process starts with no orbits.
        // Saved orbits come back through resumePersisted.
        RVP_UavLoiterManager.clearAll();
    }
}
