/*
 * Carries one virtual missile between the manager, the saved data and disk. Its identity (flight
 * UUID, dimension, entity type) is fixed at construction; phase, owner, shooter vehicle, entity
 * data, kinematics and cold-launch tick can change. save() first refreshes entityData, kinematics
 * and coldLaunchTimeTick from the live trajectoryEntity when there is one, then writes the tag.
 * load() reverses this and leaves trajectoryEntity null, so the manager rebuilds it on its next
 * tick.
 */
package org.zenmerio.rvp.virtualflight.server;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.rvp.entity.projectile.RVP_MissileEntity;
import org.zenmerio.rvp.virtualflight.common.RVP_VirtualFlightPhase;

/**
 * One missile flown by the server beyond the loaded chunks. trajectoryEntity is the missile itself
 * kept out of any level (same UUID and, until a restart, same entity id): radars see it and the
 * flight moves it. Saved as its entity data plus the kinematics the entity data leaves out.
 */
public final class RVP_VirtualMissileState {
    public final UUID flightUuid;
    public final ResourceLocation dimension;
    public final ResourceLocation entityType;
    /**
     * New states start in VIRTUAL_CRUISE, the only phase the manager flies.
     */
    public RVP_VirtualFlightPhase phase = RVP_VirtualFlightPhase.VIRTUAL_CRUISE;
    @Nullable
    public UUID ownerUuid;
    @Nullable
    public UUID shooterVehicleUuid;
    /** The entity data last saved; kept up to date whenever the state is written. */
    public CompoundTag entityData = new CompoundTag();
    @Nullable
    public RVP_VirtualMissileKinematics kinematics;
    public int coldLaunchTimeTick;
    @Nullable
    public transient RVP_MissileEntity trajectoryEntity;
    /** The trajectory entity could not be built again (e.g. its weapon is gone). */
    public boolean trajectoryEntityInvalidated;

    public RVP_VirtualMissileState(UUID flightUuid, ResourceLocation dimension, ResourceLocation entityType) {
        this.flightUuid = flightUuid;
        this.dimension = dimension;
        this.entityType = entityType;
    }

    public CompoundTag save() {
        // Refreshing here makes a save between ticks record where the missile is now, not where it
        // was captured.
        if (trajectoryEntity != null) {
            entityData = trajectoryEntity.m_20240_(new CompoundTag());
            kinematics = RVP_VirtualMissileManager.captureKinematics(trajectoryEntity);
            coldLaunchTimeTick = trajectoryEntity.getColdLaunchTimeTick();
        }
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("uuid", flightUuid);
        tag.m_128359_("dimension", dimension.toString());
        tag.m_128359_("type", entityType.toString());
        // The phase is stored by name, not by the wire ordinal, so reordering the constants keeps
        // old saves loadable while renaming one drops them.
        tag.m_128359_("phase", phase.name());
        if (ownerUuid != null) tag.m_128362_("owner", ownerUuid);
        if (shooterVehicleUuid != null) tag.m_128362_("shooterVehicle", shooterVehicleUuid);
        tag.m_128365_("entity", entityData);
        if (kinematics != null) tag.m_128365_("kinematics", kinematics.save());
        tag.m_128405_("coldLaunchTimeTick", coldLaunchTimeTick);
        return tag;
    }

    /** Null for a record lacking its identity or holding kinematics that do not load or are invalid. */
    @Nullable
    public static RVP_VirtualMissileState load(CompoundTag tag) {
        // A location that does not parse comes back null, and the check below then drops the
        // record.
        ResourceLocation dimension = ResourceLocation.m_135820_(tag.m_128461_("dimension"));
        ResourceLocation type = ResourceLocation.m_135820_(tag.m_128461_("type"));
        // A record needs a uuid, both locations and a compound "entity" tag. Owner, shooter
        // vehicle and kinematics are optional, and coldLaunchTimeTick reads 0 when absent.
        if (!tag.m_128403_("uuid") || dimension == null || type == null || !tag.m_128425_("entity", 10)) return null;
        RVP_VirtualMissileState state = new RVP_VirtualMissileState(tag.m_128342_("uuid"), dimension, type);
        // An unknown phase name, or kinematics whose load throws IllegalArgumentException, drops
        // the whole record.
        try {
            state.phase = RVP_VirtualFlightPhase.valueOf(tag.m_128461_("phase"));
            state.kinematics = tag.m_128425_("kinematics", 10) ? RVP_VirtualMissileKinematics.load(tag.m_128469_("kinematics")) : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
        // Kinematics that are present but fail isValid also drop the record; absent kinematics are
        // allowed.
        if (state.kinematics != null && !state.kinematics.isValid()) return null;
        if (tag.m_128403_("owner")) state.ownerUuid = tag.m_128342_("owner");
        if (tag.m_128403_("shooterVehicle")) state.shooterVehicleUuid = tag.m_128342_("shooterVehicle");
        state.entityData = tag.m_128469_("entity");
        state.coldLaunchTimeTick = tag.m_128451_("coldLaunchTimeTick");
        return state;
    }
}
