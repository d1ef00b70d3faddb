/*
 * Records, per weapon unit and weapon id, which entity a seeker was armed on and at what game
 * time. arm and disarm add and remove single entries, while clearUnit and clearAll drop a whole
 * unit or everything. getArmedEntity and isArmed look the stored id up in the vehicle's level.
 * Entries remain after the target dies or unloads; only lookups filter them out.
 */
package org.zenmerio.rvp.weapon.core;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;

/**
 * 服务端导引头武装表：按 WeaponUnit 与武器 ID 记录已武装的目标实体。
 */
public final class RVP_ServerIrSeekerArmedTable {
    private RVP_ServerIrSeekerArmedTable() {
    }

    /**
     * entityId is the level's numeric entity id; armedGameTime is stored here but not read by this
     * class.
     */
    public record ArmedEntry(int entityId, long armedGameTime) {
    }

    /**
     * 外层 WeakHashMap 以 WeaponUnit 为 key，内层 HashMap 以武器 ID 为 key。
     */
    private static final Map<WeaponUnit, Map<ResourceLocation, ArmedEntry>> TABLE =
            Collections.synchronizedMap(new WeakHashMap<>());

    public static void arm(WeaponUnit root, ResourceLocation weaponId, int entityId, long gameTime) {
        if (root == null || weaponId == null) {
            return;
        }
        // Arming the same unit and weapon again replaces the earlier entry, so only the latest
        // target and time are kept.
        TABLE.computeIfAbsent(root, u -> new HashMap<>())
                .put(weaponId, new ArmedEntry(entityId, gameTime));
    }

    public static void disarm(WeaponUnit root, ResourceLocation weaponId) {
        if (root == null || weaponId == null) {
            return;
        }
        Map<ResourceLocation, ArmedEntry> byWeapon = TABLE.get(root);
        if (byWeapon == null) {
            return;
        }
        byWeapon.remove(weaponId);
        // Dropping the emptied inner map keeps the table from holding empty maps for units with
        // nothing armed.
        if (byWeapon.isEmpty()) {
            TABLE.remove(root);
        }
    }

    public static void clearAll() {
        TABLE.clear();
    }

    /** 只返回载具所在世界中仍存活的实体。 */
    @Nullable
    public static Entity getArmedEntity(WeaponUnit root, @Nullable ResourceLocation weaponId) {
        ArmedEntry entry = getEntry(root, weaponId);
        // A null unit or weapon id returns null from getEntry before root is used, and a unit with
        // no vehicle has no level to search, so it reports nothing armed.
        if (entry == null || root.getVehicle() == null) {
            return null;
        }
        // An id that no longer resolves, or resolves to a dead entity, yields null, but the entry
        // stays in the table.
        Entity target = root.getVehicle().m_9236_().m_6815_(entry.entityId());
        return target != null && target.m_6084_() ? target : null;
    }

    public static boolean isArmed(WeaponUnit root, @Nullable ResourceLocation weaponId) {
        // Armed means the stored target still resolves to a live entity, not merely that an entry
        // exists.
        return getArmedEntity(root, weaponId) != null;
    }

    /** 清除该 WeaponUnit 的全部武装记录。 */
    public static void clearUnit(WeaponUnit root) {
        TABLE.remove(root);
    }

    @Nullable
    private static ArmedEntry getEntry(WeaponUnit root, @Nullable ResourceLocation weaponId) {
        if (root == null || weaponId == null) {
            return null;
        }
        // The empty-map fallback lets a unit with no entries yield null without a separate null
        // check.
        return TABLE.getOrDefault(root, Map.of()).get(weaponId);
    }
}
