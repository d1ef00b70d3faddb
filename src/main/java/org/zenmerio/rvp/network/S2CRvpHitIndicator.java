/*
 * Reports a hit to the client: the server builds a message with of and may set replay afterwards.
 * encode writes target id, damage, destroyed flag, hit position, projectile travel, bone name and
 * replay in that order, and decode reads them back in the same order. handle marks the packet
 * handled and queues RVP_ClientHitIndicatorState.accept on the game thread, run only on the client
 * distribution.
 */
package org.zenmerio.rvp.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import org.zenmerio.rvp.client.state.RVP_ClientHitIndicatorState;
import org.zenmerio.rvp.replay.RVP_HitReplay;

/**
 * Server to client: the shooter's hit on a target, where it struck and, for a vehicle, the replay
 * clip RVP_HitReplayRecorder.attach adds.
 */
public class S2CRvpHitIndicator {
    public int targetId;
    public float damage;
    public boolean destroyed;
    public Vec3 hitPosition = Vec3.f_82478_;
    /** Travel of the projectile at the hit. */
    public Vec3 hitVector = Vec3.f_82478_;
    /** The struck bone, or empty. */
    public String boneName = "";
    /**
     * of never sets this, so it stays null unless assigned before encode, and RVP_HitReplay.write
     * receives it as it is.
     */
    public RVP_HitReplay.Clip replay;

    public static S2CRvpHitIndicator of(int targetId, float damage, boolean destroyed, Vec3 hitPosition,
                                        Vec3 hitVector, String boneName) {
        S2CRvpHitIndicator m = new S2CRvpHitIndicator();
        m.targetId = targetId;
        m.damage = damage;
        m.destroyed = destroyed;
        m.hitPosition = hitPosition;
        m.hitVector = hitVector;
        // A null bone is stored as an empty string, so encode always has a string to write.
        m.boneName = boneName == null ? "" : boneName;
        return m;
    }

    public static void encode(S2CRvpHitIndicator msg, FriendlyByteBuf buf) {
        buf.writeInt(msg.targetId);
        buf.writeFloat(msg.damage);
        buf.writeBoolean(msg.destroyed);
        buf.writeDouble(msg.hitPosition.f_82479_).writeDouble(msg.hitPosition.f_82480_).writeDouble(msg.hitPosition.f_82481_);
        buf.writeDouble(msg.hitVector.f_82479_).writeDouble(msg.hitVector.f_82480_).writeDouble(msg.hitVector.f_82481_);
        // The bone name is capped at 128 characters here and in decode; the two caps must stay
        // equal or a longer name written here fails on the client.
        buf.m_130072_(msg.boneName, 128);
        RVP_HitReplay.write(buf, msg.replay);
    }

    public static S2CRvpHitIndicator decode(FriendlyByteBuf buf) {
        S2CRvpHitIndicator m = new S2CRvpHitIndicator();
        m.targetId = buf.readInt();
        m.damage = buf.readFloat();
        m.destroyed = buf.readBoolean();
        m.hitPosition = new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
        m.hitVector = new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
        m.boneName = buf.m_130136_(128);
        m.replay = RVP_HitReplay.read(buf);
        return m;
    }

    public static void handle(S2CRvpHitIndicator msg, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.setPacketHandled(true);
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> RVP_ClientHitIndicatorState.accept(msg)));
    }
}
