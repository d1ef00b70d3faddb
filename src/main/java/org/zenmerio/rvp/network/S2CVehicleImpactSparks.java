/*
 * Carries one impact-spark effect on a vehicle: dimension, hit position, surface normal, incoming
 * direction and caliber. The compact constructor rejects null or non-finite vectors and calibers
 * outside 1 to 200, and decode constructs through it, so malformed packets throw while decoding;
 * handle queues the effect into RVP_ClientActionsAccess on the main thread.
 */
package org.zenmerio.rvp.network;

import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

import org.zenmerio.rvp.client.bridge.RVP_ClientActionsAccess;

public record S2CVehicleImpactSparks(ResourceLocation dimension, Vec3 position,
                                     Vec3 normal, Vec3 incomingDirection, float caliber) {
    public S2CVehicleImpactSparks {
        Objects.requireNonNull(dimension, "dimension");
        // The caliber range is inclusive: 1.0 and 200.0 pass, 0.5 or 250.0 throw. Normal and
        // direction are only checked for finiteness, not length.
        if (!finite(position) || !finite(normal) || !finite(incomingDirection) || !Float.isFinite(caliber)
                || caliber < 1.0f || caliber > 200.0f) {
            throw new IllegalArgumentException("Invalid vehicle impact sparks");
        }
    }

    public static void encode(S2CVehicleImpactSparks message, FriendlyByteBuf buffer) {
        buffer.m_130085_(message.dimension);
        // Three vectors as nine doubles in position, normal, incoming order, then the float
        // caliber; decode reads in the same order.
        buffer.writeDouble(message.position.f_82479_).writeDouble(message.position.f_82480_)
                .writeDouble(message.position.f_82481_).writeDouble(message.normal.f_82479_)
                .writeDouble(message.normal.f_82480_).writeDouble(message.normal.f_82481_)
                .writeDouble(message.incomingDirection.f_82479_).writeDouble(message.incomingDirection.f_82480_)
                .writeDouble(message.incomingDirection.f_82481_).writeFloat(message.caliber);
    }

    public static S2CVehicleImpactSparks decode(FriendlyByteBuf buffer) {
        return new S2CVehicleImpactSparks(buffer.m_130281_(),
                new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
                new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
                new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()), buffer.readFloat());
    }

    public static void handle(S2CVehicleImpactSparks message, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> RVP_ClientActionsAccess.acceptVehicleImpactSparks(message));
        context.setPacketHandled(true);
    }

    /**
     * False for null or if any of the three components is NaN or infinite.
     */
    private static boolean finite(Vec3 vector) {
        return vector != null && Double.isFinite(vector.f_82479_)
                && Double.isFinite(vector.f_82480_) && Double.isFinite(vector.f_82481_);
    }
}
