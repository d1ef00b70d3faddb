/*
 * Sends one visual effect event to the client. encode writes the event's fields in a fixed order,
 * then a presence flag and, when it is set, the shockwave profile's hit class, ground height,
 * solidity and reach values. decode reads them back in exactly that order through the record's
 * constructor arguments and readProfile, and handle gives the rebuilt event to
 * RVP_ClientVisualEffectDispatcher on the client game thread.
 */
package org.zenmerio.rvp.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import org.zenmerio.rvp.client.visual.RVP_ClientVisualEffectDispatcher;
import org.zenmerio.rvp.weapon.visual.api.RVP_ShockwaveProfile;
import org.zenmerio.rvp.weapon.visual.api.RVP_VisualEffectEvent;

/**
 * Server -> client: one visual effect event, with its shockwave profile when it has one.
 */
public record S2CVisualEffectEvent(RVP_VisualEffectEvent event) {

    public static void encode(S2CVisualEffectEvent msg, FriendlyByteBuf buf) {
        RVP_VisualEffectEvent e = msg.event;
        buf.m_130085_(e.effectType());
        buf.m_130085_(e.presetId());
        buf.m_130070_(e.canonicalPresetDataJson());
        buf.m_236858_(e.dimension());
        buf.writeDouble(e.position().f_82479_);
        buf.writeDouble(e.position().f_82480_);
        buf.writeDouble(e.position().f_82481_);
        buf.writeFloat(e.baseExplosionRadius());
        buf.writeFloat(e.scale());
        buf.writeFloat(e.density());
        buf.writeInt(e.durationTicks());
        buf.writeDouble(e.maxDistance());
        buf.writeLong(e.seed());
        buf.writeLong(e.startGameTime());
        buf.writeBoolean(e.sound());
        buf.writeBoolean(e.flash());
        buf.writeBoolean(e.shake());
        buf.writeBoolean(e.extra());
        RVP_ShockwaveProfile profile = e.shockwaveProfile();
        // The flag tells decode whether profile fields follow; without it decode could not tell an
        // event with no profile from one with a profile.
        buf.writeBoolean(profile != null);
        if (profile != null) {
            // The hit class travels as its ordinal in one byte and readProfile looks it up in
            // HitClass.values(), so both sides need the same enum order.
            buf.writeByte(profile.hitClass().ordinal());
            buf.writeDouble(profile.groundY());
            buf.writeFloat(profile.solidity());
            // The reach values are written without a count and decode reads exactly
            // DIRECTION_COUNT floats, so the reach list must hold that many or every later read is
            // shifted.
            for (float reach : profile.reach()) {
                buf.writeFloat(reach);
            }
        }
    }

    public static S2CVisualEffectEvent decode(FriendlyByteBuf buf) {
        // Java evaluates constructor arguments left to right, so the reads happen in the order
        // encode wrote the fields; reordering these arguments changes the wire format.
        return new S2CVisualEffectEvent(new RVP_VisualEffectEvent(
                buf.m_130281_(), buf.m_130281_(), buf.m_130277_(), buf.m_236801_(Registries.f_256858_),
                new net.minecraft.world.phys.Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
                buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readInt(), buf.readDouble(),
                buf.readLong(), buf.readLong(), buf.readBoolean(), buf.readBoolean(), buf.readBoolean(),
                buf.readBoolean(), buf.readBoolean() ? readProfile(buf) : null));
    }

    private static RVP_ShockwaveProfile readProfile(FriendlyByteBuf buf) {
        RVP_ShockwaveProfile.HitClass hitClass = RVP_ShockwaveProfile.HitClass.values()[buf.readUnsignedByte()];
        double groundY = buf.readDouble();
        float solidity = buf.readFloat();
        List<Float> reach = new ArrayList<>(RVP_ShockwaveProfile.DIRECTION_COUNT);
        for (int i = 0; i < RVP_ShockwaveProfile.DIRECTION_COUNT; i++) {
            reach.add(buf.readFloat());
        }
        return new RVP_ShockwaveProfile(hitClass, groundY, solidity, reach);
    }

    public static void handle(S2CVisualEffectEvent msg, Supplier<NetworkEvent.Context> ctx) {
        // The client's dispatcher builds and runs the effect on the game thread.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> RVP_ClientVisualEffectDispatcher.accept(msg.event())));
        ctx.get().setPacketHandled(true);
    }
}
