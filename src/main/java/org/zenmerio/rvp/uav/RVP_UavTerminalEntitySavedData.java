/*
 * Keeps a saved set of UUIDs; get returns the instance stored under DATA_NAME, built by load from
 * stored data or by the constructor otherwise. markTerminal adds ids, isTerminal queries them, and
 * m_7176_ writes the set as the same "uuids" list that load reads back.
 */
package org.zenmerio.rvp.uav;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class RVP_UavTerminalEntitySavedData extends SavedData {
    private static final String DATA_NAME = "rvp_uav_terminal_entities";
    /**
     * A set, so each UUID is held at most once; its order is not kept across a save and reload.
     */
    private final Set<UUID> terminalUuids = new HashSet<>();

    public static RVP_UavTerminalEntitySavedData get(ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_().m_164861_(
                RVP_UavTerminalEntitySavedData::load,
                RVP_UavTerminalEntitySavedData::new,
                DATA_NAME
        );
    }

    public static RVP_UavTerminalEntitySavedData load(CompoundTag tag) {
        RVP_UavTerminalEntitySavedData data = new RVP_UavTerminalEntitySavedData();
        ListTag list = tag.m_128437_("uuids", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            // Entries that fail this check on the "uuid" key are skipped rather than aborting the
            // load.
            if (entry.m_128403_("uuid")) {
                data.terminalUuids.add(entry.m_128342_("uuid"));
            }
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        // Each UUID is wrapped in its own compound under "uuid", the key load expects.
        for (UUID uuid : terminalUuids) {
            CompoundTag entry = new CompoundTag();
            entry.m_128362_("uuid", uuid);
            list.add(entry);
        }
        tag.m_128365_("uuids", list);
        return tag;
    }

    public void markTerminal(UUID uuid) {
        if (uuid == null) {
            return;
        }
        // add returns false for a UUID already present, so m_77762_ runs only when the set
        // actually grows.
        if (terminalUuids.add(uuid)) {
            m_77762_();
        }
    }

    public boolean isTerminal(UUID uuid) {
        // A null UUID yields false instead of reaching the set lookup.
        return uuid != null && terminalUuids.contains(uuid);
    }
}
