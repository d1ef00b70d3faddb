/*
 * Ships one optical sight station's motion state to the client. encode sends the header, scalar
 * motion values, the two base rotations, only the first view rotation and 33 pitch/yaw samples,
 * then the target direction and an optional point; decode reads them back in the same order,
 * rejects non-finite or out-of-range values with IllegalArgumentException, and rebuilds the
 * remaining 32 view rotations from the samples instead of receiving them. handle passes the record
 * to RVP_ClientActionsAccess.
 */
package org.zenmerio.rvp.network;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.zenmerio.rvp.client.bridge.RVP_ClientActionsAccess;
import org.zenmerio.rvp.vehicle.RVP_OpticalSightMath;
import org.zenmerio.rvp.vehicle.RVP_OpticalSightMotion;

/** Optical sight state: motion snapshot, base rotations around the acceleration and target direction. */
public record S2COpticalSightState(ResourceLocation dimension, int vehicleId, UUID vehicleUUID, int stationIndex,
        long tick, @Nullable UUID session, long sequence, double accelerationSeconds,
        RVP_OpticalSightMotion.Snapshot state, Quaterniond baseBefore,
        Quaterniond baseAfter, boolean stabilized,
        Vec3 direction, @Nullable Vec3 point) {

    public static void encode(S2COpticalSightState message, FriendlyByteBuf buffer) {
        // The session UUID is optional, so a boolean flag precedes it.
        buffer.m_130085_(message.dimension).writeInt(message.vehicleId).m_130077_(message.vehicleUUID)
                .m_130130_(message.stationIndex).writeLong(message.tick).writeBoolean(message.session != null);
        if (message.session != null) buffer.m_130077_(message.session);
        // Acceleration, velocities, angles and rotations are narrowed to float on the wire, while
        // direction and point stay double; phase goes as one byte of its ordinal.
        buffer.writeLong(message.sequence).writeFloat((float) message.accelerationSeconds)
                .writeFloat((float) message.state.pitchVelocity()).writeFloat((float) message.state.yawVelocity())
                .writeByte(message.state.phase().ordinal()).writeBoolean(message.stabilized);
        writeRotation(buffer, message.baseBefore);
        writeRotation(buffer, message.baseAfter);
        double[] views = message.state.views();
        // Only the first view quaternion, views[0..3], is sent; decode regenerates the rest.
        writeRotation(buffer, new Quaterniond(views[0], views[1], views[2], views[3]));
        // i runs 0..32 inclusive, giving 33 samples, which must match count in decode.
        for (int i = 0; i <= 32; i++) {
            buffer.writeFloat((float) message.state.pitches()[i]).writeFloat((float) message.state.yaws()[i]);
        }
        buffer.writeDouble(message.direction.f_82479_).writeDouble(message.direction.f_82480_)
                .writeDouble(message.direction.f_82481_).writeBoolean(message.point != null);
        if (message.point != null) {
            buffer.writeDouble(message.point.f_82479_).writeDouble(message.point.f_82480_)
                    .writeDouble(message.point.f_82481_);
        }
    }

    public static S2COpticalSightState decode(FriendlyByteBuf buffer) {
        ResourceLocation dimension = buffer.m_130281_();
        int vehicleId = buffer.readInt();
        UUID vehicleUUID = buffer.m_130259_();
        int station = buffer.m_130242_();
        long tick = buffer.readLong();
        UUID session = buffer.readBoolean() ? buffer.m_130259_() : null;
        long sequence = buffer.readLong();
        double acceleration = buffer.readFloat();
        double pitchVelocity = buffer.readFloat();
        double yawVelocity = buffer.readFloat();
        // The ordinal is checked against Phase.values() after the sample loop, before it is used
        // as an index.
        int phase = buffer.readUnsignedByte();
        boolean stabilized = buffer.readBoolean();
        Quaterniond before = readRotation(buffer);
        Quaterniond after = readRotation(buffer);
        Quaterniond view = readRotation(buffer);
        int count = 33;
        double[] pitches = new double[count];
        double[] yaws = new double[count];
        // views holds 33 quaternions flattened as x, y, z, w, so 132 entries.
        double[] views = new double[count * 4];
        for (int i = 0; i < count; i++) {
            pitches[i] = buffer.readFloat();
            yaws[i] = buffer.readFloat();
            if (!Double.isFinite(pitches[i]) || !Double.isFinite(yaws[i])) throw new IllegalArgumentException("\u540a\u8231\u8f68\u8ff9\u542b\u975e\u6cd5\u89d2\u5ea6");
            // Sample 0 keeps the received view; from i = 1 each view is derived, e.g. i = 16
            // slerps halfway (16 / 32.0 = 0.5) from before to after.
            if (i > 0) {
                // Base orientation interpolated across the acceleration, then turned by this step's yaw/pitch.
                Quaterniond actual = new Quaterniond(before).slerp(after, i / 32.0)
                        .normalize().rotateY(Math.toRadians(-yaws[i])).rotateX(Math.toRadians(pitches[i]));
                // When stabilized, followDirection turns the previous step's view toward the new
                // direction, so each step depends on the one before; otherwise the view is the raw
                // rotation.
                view = stabilized ? RVP_OpticalSightMath.followDirection(view, RVP_OpticalSightMath.direction(actual)) : actual;
            }
            views[i * 4] = view.x; views[i * 4 + 1] = view.y; views[i * 4 + 2] = view.z; views[i * 4 + 3] = view.w;
        }
        // Acceleration must lie in [0.01, 2.0]; 0.005 or 2.5 are rejected.
        if (phase >= RVP_OpticalSightMotion.Phase.values().length || !Double.isFinite(pitchVelocity)
                || !Double.isFinite(yawVelocity) || !Double.isFinite(acceleration)
                || acceleration < 0.01 || acceleration > 2.0) {
            throw new IllegalArgumentException("\u540a\u8231\u72b6\u6001\u53c2\u6570\u975e\u6cd5");
        }
        Vec3 target = new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
        Vec3 point = buffer.readBoolean() ? new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()) : null;
        // The direction's m_82556_() must be finite and within 1.0e-4 of 1.0; the point only needs
        // a finite m_82556_().
        if (!Double.isFinite(target.m_82556_()) || Math.abs(target.m_82556_() - 1.0) > 1.0e-4
                || (point != null && !Double.isFinite(point.m_82556_()))) throw new IllegalArgumentException("\u540a\u8231\u8bf7\u6c42\u72b6\u6001\u975e\u6cd5");
        return new S2COpticalSightState(dimension, vehicleId, vehicleUUID, station, tick, session, sequence,
                acceleration, new RVP_OpticalSightMotion.Snapshot(
                pitchVelocity, yawVelocity, RVP_OpticalSightMotion.Phase.values()[phase], pitches, yaws, views),
                before, after, stabilized, target, point);
    }

    public static void handle(S2COpticalSightState message, Supplier<NetworkEvent.Context> supplier) {
        RVP_ClientActionsAccess.acceptOpticalSightState(message);
        supplier.get().setPacketHandled(true);
    }

    private static void writeRotation(FriendlyByteBuf buffer, Quaterniond rotation) {
        buffer.writeFloat((float) rotation.x).writeFloat((float) rotation.y)
                .writeFloat((float) rotation.z).writeFloat((float) rotation.w);
    }

    /**
     * Rejects a non-finite squared length or one outside [0.5, 1.5], e.g. a squared length of 2,
     * then normalizes to remove small float drift from writeRotation.
     */
    private static Quaterniond readRotation(FriendlyByteBuf buffer) {
        Quaterniond rotation = new Quaterniond(buffer.readFloat(), buffer.readFloat(), buffer.readFloat(), buffer.readFloat());
        double norm = rotation.lengthSquared();
        if (!Double.isFinite(norm) || norm < 0.5 || norm > 1.5) throw new IllegalArgumentException("\u540a\u8231\u59ff\u6001\u975e\u6cd5");
        return rotation.normalize();
    }
}
