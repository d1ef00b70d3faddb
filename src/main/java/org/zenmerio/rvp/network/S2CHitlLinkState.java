/*
 * Carries one guided missile's HITL link status from server to client: blocked and severed flags,
 * DIRCM jam timing and a lock snapshot. The server builds it with of, encode and decode must write
 * and read the same fields in the same order, and handle replays the three parts into
 * RVP_ClientHitlState on the client main thread.
 */
package org.zenmerio.rvp.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import org.zenmerio.rvp.client.state.RVP_ClientHitlState;
import org.zenmerio.rvp.hitl.RVP_HitlLockSnapshot;
import org.zenmerio.rvp.util.RVP_NamedVehicleObbs;

/**
 * 服务端 -> 客户端：HITL 链路状态同步（遮挡/断链 + 红外干扰 + 导弹锁定概览）。
 * 客户端收到后写入 {@link RVP_ClientHitlState}。
 */
public class S2CHitlLinkState {

    /**
     * Entity id of the missile; the client uses it as the key for all three state updates in
     * handle.
     */
    public int missileEntityId;
    public boolean blocked;
    public boolean severed;
    public boolean dircmJam;
    /**
     * Remaining and total jam duration in ticks, passed through unchanged to onHitlDircmJam.
     */
    public int dircmJamRemainTick;
    public int dircmJamTotalTick;
    /** 导弹锁定信息 */
    public RVP_HitlLockSnapshot lock;

    public static S2CHitlLinkState of(int missileEntityId, boolean blocked, boolean severed, boolean dircmJam,
                                      int dircmJamRemainTick, int dircmJamTotalTick,
                                      RVP_HitlLockSnapshot lock) {
        S2CHitlLinkState m = new S2CHitlLinkState();
        m.missileEntityId = missileEntityId;
        m.blocked = blocked;
        m.severed = severed;
        m.dircmJam = dircmJam;
        m.dircmJamRemainTick = dircmJamRemainTick;
        m.dircmJamTotalTick = dircmJamTotalTick;
        m.lock = lock;
        return m;
    }

    /**
     * Writes the fixed header, then the lock; lock must be non-null here because its status,
     * entityId and noRedesignateTicks are read without a check.
     */
    public static void encode(S2CHitlLinkState msg, FriendlyByteBuf buf) {
        buf.writeInt(msg.missileEntityId);
        buf.writeBoolean(msg.blocked);
        buf.writeBoolean(msg.severed);
        buf.writeBoolean(msg.dircmJam);
        buf.m_130130_(msg.dircmJamRemainTick);
        buf.m_130130_(msg.dircmJamTotalTick);
        buf.m_130068_(msg.lock.status());
        buf.writeInt(msg.lock.entityId());
        buf.m_130130_(msg.lock.noRedesignateTicks());
        // Each optional part is led by a boolean so decode knows whether the three doubles, or the
        // bone string and index, follow.
        boolean hasPt = msg.lock.point() != null;
        buf.writeBoolean(hasPt);
        if (hasPt) {
            buf.writeDouble(msg.lock.point().f_82479_);
            buf.writeDouble(msg.lock.point().f_82480_);
            buf.writeDouble(msg.lock.point().f_82481_);
        }
        boolean hasObb = msg.lock.obb() != null;
        buf.writeBoolean(hasObb);
        if (hasObb) {
            // The 128 cap here has to match the 128 passed to m_130136_ in decode.
            buf.m_130072_(msg.lock.obb().bone(), 128);
            buf.m_130130_(msg.lock.obb().index());
        }
    }

    public static S2CHitlLinkState decode(FriendlyByteBuf buf) {
        S2CHitlLinkState m = new S2CHitlLinkState();
        m.missileEntityId = buf.readInt();
        m.blocked = buf.readBoolean();
        m.severed = buf.readBoolean();
        m.dircmJam = buf.readBoolean();
        m.dircmJamRemainTick = buf.m_130242_();
        m.dircmJamTotalTick = buf.m_130242_();
        RVP_HitlLockSnapshot.Status status = buf.m_130066_(RVP_HitlLockSnapshot.Status.class);
        int entityId = buf.readInt();
        // Negative wire values are clamped, so -3 becomes 0 noRedesignateTicks.
        int noRedes = Math.max(0, buf.m_130242_());
        Vec3 pt = null;
        if (buf.readBoolean()) {
            pt = new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
        }
        RVP_NamedVehicleObbs.Key obb = null;
        if (buf.readBoolean()) {
            obb = new RVP_NamedVehicleObbs.Key(buf.m_130136_(128), buf.m_130242_());
        }
        // The snapshot constructor takes the point and obb before noRedes, unlike the wire order.
        m.lock = new RVP_HitlLockSnapshot(status, entityId, pt, obb, noRedes);
        return m;
    }

    public static void handle(S2CHitlLinkState msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.setPacketHandled(true);
        // Work is queued onto the main thread and only runs on the client side; link state, jam
        // state and lock state are applied in that order.
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> {
            RVP_ClientHitlState.onHitlLinkState(msg.missileEntityId, msg.blocked, msg.severed);
            RVP_ClientHitlState.onHitlDircmJam(msg.missileEntityId, msg.dircmJam, msg.dircmJamRemainTick, msg.dircmJamTotalTick);
            RVP_ClientHitlState.onHitlLockState(msg.missileEntityId, msg.lock);
                }));
    }
}
