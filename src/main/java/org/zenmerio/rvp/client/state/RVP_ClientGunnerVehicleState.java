/*
 * Keeps the client's copy of the latest server snapshot of gunner vehicles, keyed by entity id,
 * with each vehicle's rotation and faction. applySnapshot replaces all entries and the remembered
 * dimension, then writes the rotations onto matching vehicles already in the level. getFaction
 * reads the stored faction. clientTick drops everything when there is no level or the dimension
 * changed, and otherwise prunes ids the level no longer resolves.
 */
package org.zenmerio.rvp.client.state;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.rvp.entity.gunner.ai.profile.RVP_EnumGunnerFaction;
import org.zenmerio.rvp.network.S2CGunnerVehicleSync;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;

public final class RVP_ClientGunnerVehicleState {
    @Nullable
    private static ResourceLocation dimension;
    private record Entry(float yRot, float xRot, RVP_EnumGunnerFaction faction) {}
    /**
     * Entries are replaced wholesale by each snapshot, so an id missing from a new snapshot loses
     * its faction at once.
     */
    private static final Map<Integer, Entry> ENTRIES = new LinkedHashMap<>();
    private RVP_ClientGunnerVehicleState() {}
    public static void applySnapshot(final S2CGunnerVehicleSync msg) {
        dimension=msg.dimension; ENTRIES.clear();
        for(final S2CGunnerVehicleSync.Entry entry:msg.entries)ENTRIES.put(entry.entityId(),new Entry(entry.yRot(),entry.xRot(),entry.faction()));
        final var level=Minecraft.m_91087_().f_91073_; if(level==null)return;
        // Setting the previous-rotation fields to the same values as the current ones stops
        // rendering from interpolating between the old angle and the synced one.
        for(final S2CGunnerVehicleSync.Entry entry:msg.entries) if(level.m_6815_(entry.entityId()) instanceof AbstractVehicle vehicle){vehicle.m_146922_(entry.yRot());vehicle.m_146926_(entry.xRot());vehicle.yRotO=entry.yRot();vehicle.xRotO=entry.xRot();}
    }
    @Nullable public static RVP_EnumGunnerFaction getFaction(final AbstractVehicle vehicle){final Entry entry=ENTRIES.get(vehicle.m_19879_());return entry==null?null:entry.faction();}
    public static void clientTick(){
        final Minecraft mc=Minecraft.m_91087_(); final Level level=mc.f_91073_; if(level==null){clear();return;}
        // A null dimension skips this check, so entries stay until the level lookup prunes them.
        final ResourceLocation current=level.m_46472_().m_135782_(); if(dimension!=null&&!dimension.equals(current)){clear();return;}
        ENTRIES.keySet().removeIf(entityId->level.m_6815_(entityId)==null);
    }
    public static void clear(){dimension=null;ENTRIES.clear();}
}
