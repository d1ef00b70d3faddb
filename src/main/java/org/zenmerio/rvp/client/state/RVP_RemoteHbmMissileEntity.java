/*
 * Client-only proxy entity that mirrors a missile from server S2CHbmMissileSnapshot entries so it
 * can serve as an RVP_HbmRadarContact. apply copies the entry's position, vx/vy/vz, yaw,
 * affiliation and target position, and the radar getters return the last applied values, which are
 * null before the first apply. It reports the snapshot's id through m_19879_, has fixed
 * dimensions, keeps no synced or saved data, and refuses to produce a spawn packet.
 */
package org.zenmerio.rvp.client.state;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.rvp.network.S2CHbmMissileSnapshot;
import org.zenmerio.rvp.radar.RVP_HbmRadarContact;

public class RVP_RemoteHbmMissileEntity extends Entity implements RVP_HbmRadarContact {

    /**
     * The fixed 1.5 by 5.0 size is returned for every pose and also sizes buildBox.
     */
    private static final EntityDimensions DIMENSIONS = EntityDimensions.m_20395_(1.5F, 5.0F);

    private final int remoteEntityId;

    @Nullable
    private S2CHbmMissileSnapshot.Affiliation affiliation;
    @Nullable
    private Vec3 radarTargetPos;

    public RVP_RemoteHbmMissileEntity(Level level, int remoteEntityId) {
        super(EntityType.f_20529_, level);
        this.remoteEntityId = remoteEntityId;
        this.f_19794_ = true;
    }

    // Applies a server snapshot; previous and old positions are set too so nothing interpolates.
    public void apply(S2CHbmMissileSnapshot.Entry entry) {
        this.affiliation = entry.affiliation();
        this.radarTargetPos = entry.targetPos();
        this.m_6034_(entry.x(), entry.y(), entry.z());
        this.m_20334_(entry.vx(), entry.vy(), entry.vz());
        this.m_146922_(entry.yaw());
        this.m_146926_(0.0F);
        // The box is rebuilt explicitly after positioning so it uses the centred layout from
        // buildBox.
        this.m_20011_(buildBox(this.m_20182_()));
        this.f_19854_ = this.m_20185_();
        this.f_19855_ = this.m_20186_();
        this.f_19856_ = this.m_20189_();
        this.f_19790_ = this.m_20185_();
        this.f_19791_ = this.m_20186_();
        this.f_19792_ = this.m_20189_();
    }

    @Override
    public int m_19879_() {
        return this.remoteEntityId;
    }

    @Override
    public boolean m_6084_() {
        // The result depends only on m_213877_.
        return !this.m_213877_();
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        return DIMENSIONS;
    }

    /**
     * Left empty: the proxy defines no synced data and reads and writes nothing from tags.
     */
    @Override
    protected void m_8097_() {
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        throw new UnsupportedOperationException("Remote proxy entity should never be spawned over the network");
    }

    @Override
    @Nullable
    public Vec3 ywzj_rvp$getRadarTargetPos() {
        return this.radarTargetPos;
    }

    @Override
    @Nullable
    public S2CHbmMissileSnapshot.Affiliation ywzj_rvp$getRadarAffiliation() {
        return this.affiliation;
    }

    // Box centred on the position vertically, unlike the usual feet-anchored entity box.
    private AABB buildBox(Vec3 pos) {
        float width = DIMENSIONS.f_20377_;
        float height = DIMENSIONS.f_20378_;
        double halfWidth = width / 2.0D;
        return new AABB(
                pos.f_82479_ - halfWidth,
                pos.f_82480_ - height / 2.0D,
                pos.f_82481_ - halfWidth,
                pos.f_82479_ + halfWidth,
                pos.f_82480_ + height / 2.0D,
                pos.f_82481_ + halfWidth
        );
    }
}
