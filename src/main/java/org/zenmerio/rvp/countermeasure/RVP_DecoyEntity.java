/*
 * A decoy entity. initDecoy sets its kind, owning vehicle, lifetime and starting velocity; after
 * that, each tick slows and sinks it until its lifetime runs out. The kind is kept in a synced
 * data slot as an enum ordinal so both sides agree, and it is saved to NBT by name. Friendliness
 * is worked out on demand from the owner's entity id, which is resolved again on every call.
 */
package org.zenmerio.rvp.countermeasure;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PlayMessages;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.rvp.all.RVP_Entities;
import org.zenmerio.rvp.ecm.RVP_EcmIff;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;

/**
 * A flare or chaff cloud dropped by a vehicle: it drifts (flares fall faster) for its lifetime and
 * seekers may take it for a target, except those fired by its own side.
 */
public class RVP_DecoyEntity extends Entity implements RVP_Decoy {
    public static final int DEFAULT_LIFETIME = 100;
    /**
     * Holds the ordinal of RVP_EnumCountermeasureType, so reordering the enum changes what a
     * synced number means.
     */
    private static final EntityDataAccessor<Integer> DATA_TYPE = SynchedEntityData.m_135353_(RVP_DecoyEntity.class, EntityDataSerializers.f_135028_);

    private RVP_EnumCountermeasureType type = RVP_EnumCountermeasureType.FLARE;
    /**
     * -1 means the decoy has no owner.
     */
    private int ownerVehicleId = -1;
    private int lifetime = DEFAULT_LIFETIME;

    public RVP_DecoyEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    public RVP_DecoyEntity(PlayMessages.SpawnEntity msg, Level level) {
        this(RVP_Entities.RVP_DECOY.get(), level);
    }

    public void initDecoy(RVP_EnumCountermeasureType type, @Nullable AbstractVehicle owner, int lifetimeTicks, Vec3 velocity) {
        // A null type falls back to FLARE, and the synced slot is set as well so the other side
        // sees the same kind.
        this.type = type == null ? RVP_EnumCountermeasureType.FLARE : type;
        f_19804_.m_135381_(DATA_TYPE, this.type.ordinal());
        this.ownerVehicleId = owner == null ? -1 : owner.m_19879_();
        // The lifetime is at least one tick.
        this.lifetime = Math.max(1, lifetimeTicks);
        m_20256_(velocity);
    }

    @Override
    public RVP_EnumCountermeasureType rvp$decoyType() {
        return type;
    }

    @Nullable
    public AbstractVehicle getOwnerVehicle() {
        // Returns null when there is no owner id, when the id no longer resolves, or when it
        // resolves to something that is not a vehicle.
        return ownerVehicleId >= 0 && m_9236_().m_6815_(ownerVehicleId) instanceof AbstractVehicle vehicle ? vehicle : null;
    }

    /**
     * Friendly to the shooter and carrier when the decoy's vehicle is the carrier, is friendly to
     * it, or carries the shooter.
     */
    public boolean isFriendlyTo(@Nullable Entity shooter, @Nullable AbstractVehicle carrier) {
        AbstractVehicle owner = getOwnerVehicle();
        if (owner == null) {
            return false;
        }
        // For example, an owner that carries the shooter (the shooter's m_20201_ is the owner)
        // makes the decoy friendly even when carrier is null. An owner that no longer resolves
        // makes the decoy hostile to everyone.
        return owner == carrier || RVP_EcmIff.areVehiclesFriendly(owner, carrier)
                || shooter != null && shooter.m_20201_() == owner;
    }

    /** A flare's halo shrinks as it burns out; chaff has none. */
    public float getHaloScale() {
        // For example, with a lifetime of 100 the scale is 1.5 at spawn, 0.75 when f_19797_ is 50,
        // and 0 from 100 onward; the max keeps it from going negative.
        return type == RVP_EnumCountermeasureType.FLARE ? 1.5F * Math.max(0.0F, 1.0F - (float) f_19797_ / lifetime) : 0.0F;
    }

    /** ARGB glow: warm white for flares, grey for chaff. */
    public int getGlowColor() {
        return type == RVP_EnumCountermeasureType.FLARE ? 0xFFFFD080 : 0xFFCCCCCC;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Only the side where m_5776_() is false removes the decoy, and it does so before moving
        // it that tick.
        if (!m_9236_().m_5776_() && f_19797_ >= lifetime) {
            m_146870_();
            return;
        }
        // Each tick keeps 95% of the velocity and subtracts the fall, so the falling speed settles
        // where v = 0.95v - fall: 0.4 per tick for flares and 0.1 for chaff.
        double fall = type == RVP_EnumCountermeasureType.FLARE ? 0.02D : 0.005D;
        Vec3 velocity = m_20184_().m_82490_(0.95D).m_82520_(0.0D, -fall, 0.0D);
        m_20256_(velocity);
        // The position is advanced directly by the new velocity.
        m_146884_(m_20182_().m_82549_(velocity));
    }

    @Override
    protected void m_8097_() {
        // The default ordinal matches the field's FLARE default.
        f_19804_.m_135372_(DATA_TYPE, RVP_EnumCountermeasureType.FLARE.ordinal());
    }

    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        if (DATA_TYPE.equals(key)) {
            // Keeps the local field in step whenever the synced ordinal changes; this is how the
            // side that did not call initDecoy learns the kind.
            type = RVP_EnumCountermeasureType.values()[f_19804_.m_135370_(DATA_TYPE)];
        }
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        if (tag.m_128441_("DecoyType")) {
            try {
                // An unknown saved name falls back to FLARE instead of failing the load.
                type = RVP_EnumCountermeasureType.valueOf(tag.m_128461_("DecoyType"));
            } catch (IllegalArgumentException e) {
                type = RVP_EnumCountermeasureType.FLARE;
            }
            f_19804_.m_135381_(DATA_TYPE, type.ordinal());
        }
        // The lifetime is clamped to at least one tick, as in initDecoy.
        lifetime = Math.max(1, tag.m_128451_("Lifetime"));
        ownerVehicleId = tag.m_128441_("OwnerVehicle") ? tag.m_128451_("OwnerVehicle") : -1;
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        // The kind is stored by name, so saved decoys keep their kind even if the enum order
        // changes.
        tag.m_128359_("DecoyType", type.name());
        tag.m_128405_("Lifetime", lifetime);
        tag.m_128405_("OwnerVehicle", ownerVehicleId);
    }
}
