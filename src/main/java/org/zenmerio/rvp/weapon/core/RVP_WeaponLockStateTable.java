/*
 * Static map from a root weapon station to the weapon id it last locked with; put overwrites the
 * previous entry and get returns null for an unknown station.
 */
package org.zenmerio.rvp.weapon.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;

/**
 * The weapon each root station last held a lock with; cleared with the other static tables when
 * the server stops.
 */
public final class RVP_WeaponLockStateTable {
    /**
     * A ConcurrentHashMap rejects null keys and values, so put needs a non-null station and id.
     */
    private static final Map<WeaponUnit, ResourceLocation> LOCKED_WEAPONS = new ConcurrentHashMap<>();

    private RVP_WeaponLockStateTable() {
    }

    public static void put(WeaponUnit root, ResourceLocation weaponId) {
        LOCKED_WEAPONS.put(root, weaponId);
    }

    @Nullable
    public static ResourceLocation get(WeaponUnit root) {
        return LOCKED_WEAPONS.get(root);
    }

    public static void clearAll() {
        LOCKED_WEAPONS.clear();
    }
}
