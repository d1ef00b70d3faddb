/*
 * Holds one GPS target point per shooter UUID in a static concurrent map, and setting it again
 * replaces the earlier point. Null owners or targets are ignored on write and give null on read.
 * clear(Entity) removes the entry stored under the UUID that the entity's m_20148_ returns.
 */
package org.zenmerio.rvp.weapon.gps;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Server table of the GPS target point each shooter (player or gunner, by UUID) has set for its
 * GPS-guided weapons.
 */
public final class GPSTargetManager {
    private static final Map<UUID, Vec3> TARGETS = new ConcurrentHashMap<>();

    private GPSTargetManager() {
    }

    public static void set(UUID owner, Vec3 target) {
        if (owner != null && target != null) TARGETS.put(owner, target);
    }

    @Nullable
    public static Vec3 get(UUID owner) {
        return owner == null ? null : TARGETS.get(owner);
    }

    public static void remove(UUID owner) {
        if (owner != null) TARGETS.remove(owner);
    }

    public static void clear(Entity owner) {
        if (owner != null) remove(owner.m_20148_());
    }

    public static void clearAll() {
        TARGETS.clear();
    }
}
