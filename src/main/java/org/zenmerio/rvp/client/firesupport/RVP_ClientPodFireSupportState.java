/*
 * Keeps the server-sent pod fire-support selections in one shared client instance, keyed by weapon
 * path. It also checks pod profile ids against the synced weapon assets: a profile id is split
 * into a weapon id and an entry id, and the weapon's targeting-pod data decides whether that entry
 * exists and is valid.
 */
package org.zenmerio.rvp.client.firesupport;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.rvp.weapon.data.RVP_PodFireSupportEntryData;
import org.zenmerio.rvp.weapon.data.RVP_WeaponData;
import org.zenmerio.vehicle.custom.CommonAssetsManager;

/**
 * The client's copy of the player's saved pod fire-support choices (weapon path to entry id), as
 * the server sends them.
 */
public final class RVP_ClientPodFireSupportState {
    public static final RVP_ClientPodFireSupportState INSTANCE = new RVP_ClientPodFireSupportState();

    /**
     * A concurrent map, so reads and writes from different threads need no outside locking.
     */
    private final Map<String, String> selections = new ConcurrentHashMap<>();

    private RVP_ClientPodFireSupportState() {
    }

    /** The saved entry id for the weapon path, or null when none is saved. */
    @Nullable
    public String getSelection(String weaponPath) {
        return selections.get(weaponPath);
    }

    /** A blank entry id clears the weapon's choice. */
    public void setSelection(String weaponPath, String entryId) {
        // Null and blank ids both remove the entry, so the map never holds an empty choice.
        if (entryId == null || entryId.isBlank()) {
            selections.remove(weaponPath);
        } else {
            selections.put(weaponPath, entryId);
        }
    }

    /**
     * A pod profile id (rvp:pod/WEAPON/ENTRY) is available when the synced weapon rvp:WEAPON has a
     * usable fire-support entry of that id.
     */
    public boolean isProfileAvailable(ResourceLocation profileId) {
        if (profileId == null || !"rvp".equals(profileId.m_135827_()) || !profileId.m_135815_().startsWith("pod/")) {
            return false;
        }
        String rest = profileId.m_135815_().substring("pod/".length());
        // Splits at the last slash, so the weapon part may itself hold slashes: "pod/a/b/c" gives
        // weapon rvp:a/b and entry c. "pod/x" has no slash and "pod//x" has its slash first, so
        // both give false.
        int split = rest.lastIndexOf('/');
        if (split <= 0) {
            return false;
        }
        // An id that does not parse yields null here, and so false.
        ResourceLocation weaponId = ResourceLocation.m_135820_("rvp:" + rest.substring(0, split));
        if (weaponId == null) {
            return false;
        }
        // No index, a non-RVP weapon, no targeting-pod data or no such entry all end as false.
        return CommonAssetsManager.vehicleWeaponManager().getIndex(weaponId)
                .map(index -> index.data() instanceof RVP_WeaponData data && data.getTargetingPodData() != null
                        ? data.getTargetingPodData().findFireSupportEntry(rest.substring(split + 1)) : null)
                .map(RVP_PodFireSupportEntryData::isValid)
                .orElse(false);
    }
}
