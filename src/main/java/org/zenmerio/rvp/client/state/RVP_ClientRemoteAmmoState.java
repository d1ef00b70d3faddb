/*
 * Holds the latest server snapshot of remote ammo entries for a single dimension, plus one
 * position transition per entity id so that rendering moves smoothly between snapshots.
 * applySnapshot replaces the stored entries and starts each transition from wherever the previous
 * one currently is, then heads toward the new snapshot coordinates over the tick gap since the
 * last snapshot. resolveRenderPosition samples that transition at sub-tick precision, while
 * getEntries and getEntry return nothing unless the caller's dimension matches the stored one.
 * clientTick and clear drop all state when mc.f_91073_ is gone or its dimension changes.
 */
package org.zenmerio.rvp.client.state;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.rvp.network.S2CRemoteAmmoSnapshot;

public final class RVP_ClientRemoteAmmoState {
    private static final Map<Integer, S2CRemoteAmmoSnapshot.Entry> ENTRIES = new LinkedHashMap<>();
    private static final Map<Integer, PositionTransition> POSITIONS = new LinkedHashMap<>();
    private static long snapshotGameTime = Long.MIN_VALUE;
    @Nullable
    private static ResourceLocation dimension;

    private RVP_ClientRemoteAmmoState() {
    }

    public static void applySnapshot(S2CRemoteAmmoSnapshot msg) {
        Minecraft mc = Minecraft.m_91087_();
        long gameTime = mc.f_91073_ != null ? mc.f_91073_.m_46467_() : 0L;
        // A dimension change, or a tick value lower than the last snapshot's, resets everything,
        // so snapshotGameTime becomes Long.MIN_VALUE and the next line uses an interval of 1.
        if (!msg.dimension.equals(dimension) || gameTime < snapshotGameTime) {
            clear();
        }
        // For example, a snapshot at tick 100 followed by one at 104 gives 4, and two snapshots on
        // the same tick give 1 rather than 0, which keeps the division in positionAt from being by
        // zero.
        long interval = snapshotGameTime == Long.MIN_VALUE ? 1L : Math.max(1L, gameTime - snapshotGameTime);
        dimension = msg.dimension;
        ENTRIES.clear();
        for (S2CRemoteAmmoSnapshot.Entry entry : msg.entries) {
            ENTRIES.put(entry.entityId(), entry);
            Vec3 target = new Vec3(entry.x(), entry.y(), entry.z());
            PositionTransition previous = POSITIONS.get(entry.entityId());
            // Starting from the in-progress position avoids a visible jump, and an entity seen for
            // the first time starts already at its target.
            Vec3 start = previous != null ? previous.positionAt(gameTime) : target;
            POSITIONS.put(entry.entityId(), new PositionTransition(start, target, gameTime, interval));
        }
        // Drops transitions for ids absent from this snapshot so POSITIONS never outlives ENTRIES.
        POSITIONS.keySet().retainAll(ENTRIES.keySet());
        snapshotGameTime = gameTime;
    }

    public static Vec3 resolveRenderPosition(S2CRemoteAmmoSnapshot.Entry entry, float partialTick) {
        Minecraft mc = Minecraft.m_91087_();
        PositionTransition transition = POSITIONS.get(entry.entityId());
        if (mc.f_91073_ == null
                || !mc.f_91073_.m_46472_().m_135782_().equals(dimension)
                || ENTRIES.get(entry.entityId()) != entry
                || transition == null) {
            return new Vec3(entry.x(), entry.y(), entry.z());
        }
        return transition.positionAt(mc.f_91073_.m_46467_() + Mth.m_14036_(partialTick, 0.0F, 1.0F));
    }

    public static Collection<S2CRemoteAmmoSnapshot.Entry> getEntries(@Nullable ResourceLocation currentDimension) {
        // The returned collection is a live view of the map's values, so it changes on the next
        // applySnapshot or clear.
        if (currentDimension == null || dimension == null || !dimension.equals(currentDimension)) {
            return List.of();
        }
        return ENTRIES.values();
    }

    @Nullable
    public static S2CRemoteAmmoSnapshot.Entry getEntry(@Nullable ResourceLocation currentDimension, int entityId) {
        if (currentDimension == null || dimension == null || !dimension.equals(currentDimension)) {
            return null;
        }
        return ENTRIES.get(entityId);
    }

    public static void clientTick() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            clear();
            return;
        }
        ResourceLocation levelDimension = mc.f_91073_.m_46472_().m_135782_();
        // A null dimension means nothing is stored yet, so there is nothing to clear.
        if (dimension != null && !dimension.equals(levelDimension)) {
            clear();
        }
    }

    public static void clear() {
        dimension = null;
        ENTRIES.clear();
        POSITIONS.clear();
        snapshotGameTime = Long.MIN_VALUE;
    }

    // Linear interpolation from start to target over durationTicks, beginning at sampleTick.
    private record PositionTransition(Vec3 start, Vec3 target, long sampleTick, long durationTicks) {
        /**
         * The fraction is clamped to 0..1, so the position holds at target once durationTicks have
         * passed; with sampleTick 100, duration 4 and gameTime 102 it is 0.5, halfway between
         * start and target.
         */
        private Vec3 positionAt(double gameTime) {
            return start.m_165921_(target, Mth.m_14008_((gameTime - sampleTick) / durationTicks, 0.0, 1.0));
        }
    }
}
