/*
 * Keeps all virtual missile states in a single SavedData taken from the overworld's data storage,
 * whichever level asks, so every dimension shares one map keyed by flight UUID. load and m_7176_
 * turn the map into a "missiles" list of compound tags and back. put and remove flag the data for
 * saving, and the manager flags it again every tick while states exist.
 */
package org.zenmerio.rvp.virtualflight.server;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Every virtual missile of the server, all dimensions together (each state names its own), kept
 * in the overworld's rvp_virtual_missiles.dat so a flight goes on after a restart.
 */
public final class RVP_VirtualMissileSavedData extends SavedData {
    private static final String DATA_NAME = "rvp_virtual_missiles";
    /**
     * Insertion order is kept, so states are written and flown in capture order. Putting the same
     * flight UUID again replaces the record but keeps its position.
     */
    private final Map<UUID, RVP_VirtualMissileState> states = new LinkedHashMap<>();

    private RVP_VirtualMissileSavedData() {
    }

    public static RVP_VirtualMissileSavedData get(ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_().m_164861_(
                RVP_VirtualMissileSavedData::load, RVP_VirtualMissileSavedData::new, DATA_NAME);
    }

    public static RVP_VirtualMissileSavedData load(CompoundTag tag) {
        RVP_VirtualMissileSavedData data = new RVP_VirtualMissileSavedData();
        // Type 10 is the NBT compound type, so list entries of any other type are not read.
        ListTag list = tag.m_128437_("missiles", 10);
        for (int i = 0; i < list.size(); i++) {
            // Records that do not load are dropped one by one.
            RVP_VirtualMissileState state = RVP_VirtualMissileState.load(list.m_128728_(i));
            if (state != null) data.states.put(state.flightUuid, state);
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (RVP_VirtualMissileState state : states.values()) list.add(state.save());
        tag.m_128365_("missiles", list);
        return tag;
    }

    /** A copy, so the flight may add and remove states while a caller walks it. */
    public Collection<RVP_VirtualMissileState> states() {
        return List.copyOf(states.values());
    }

    public boolean contains(UUID flightUuid) {
        // A null UUID is treated as absent rather than looked up.
        return flightUuid != null && states.containsKey(flightUuid);
    }

    public void put(RVP_VirtualMissileState state) {
        states.put(state.flightUuid, state);
        m_77762_();
    }

    public void remove(UUID flightUuid) {
        // Only an actual removal flags the data, so removing an unknown UUID changes nothing.
        if (states.remove(flightUuid) != null) m_77762_();
    }
}
