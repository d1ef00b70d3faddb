/*
 * Stores, per dimension, the revealed entities of the latest S2CTacticalRevealSnapshot, each with
 * an absolute expiry on the client level's game time. apply turns each entry's remaining ticks
 * into an expiry and replaces the dimension's list. getMarkedEntries filters that list against the
 * current time on every read, and isVisible searches the filtered result. Expired marks are never
 * pruned, only skipped, until the next snapshot or clear.
 */
package org.zenmerio.rvp.client.state;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

import org.zenmerio.rvp.network.S2CTacticalRevealSnapshot;

/**
 * Entities revealed on the tactical map per dimension. A snapshot replaces its dimension's marks;
 * each mark lasts the ticks it was sent with, counted on the client's level clock.
 */
public final class RVP_ClientTacticalRevealState {
    private static final Map<ResourceLocation, List<Mark>> MARKS = new ConcurrentHashMap<>();

    private record Mark(S2CTacticalRevealSnapshot.MarkedEntry entry, long expiresAt) {
    }

    private RVP_ClientTacticalRevealState() {
    }

    private static long now() {
        Minecraft mc = Minecraft.m_91087_();
        // Without a loaded level the clock reads 0, so marks applied then expire at their
        // remaining ticks counted from 0.
        return mc.f_91073_ == null ? 0L : mc.f_91073_.m_46467_();
    }

    public static void apply(S2CTacticalRevealSnapshot message) {
        long now = now();
        List<Mark> marks = new ArrayList<>();
        for (S2CTacticalRevealSnapshot.MarkedEntry entry : message.entries()) {
            // Entries with 0 or fewer ticks are dropped. At game time 1000, an entry with 40 ticks
            // expires at 1040 and is returned up to game time 1039.
            if (entry.remainingTicks() > 0) marks.add(new Mark(entry, now + entry.remainingTicks()));
        }
        if (marks.isEmpty()) MARKS.remove(message.dimension());
        else MARKS.put(message.dimension(), List.copyOf(marks));
    }

    public static List<S2CTacticalRevealSnapshot.MarkedEntry> getMarkedEntries(ResourceLocation dimension) {
        List<Mark> marks = dimension == null ? null : MARKS.get(dimension);
        if (marks == null) return List.of();
        long now = now();
        List<S2CTacticalRevealSnapshot.MarkedEntry> live = new ArrayList<>();
        // The test is strictly greater, so a mark disappears on the tick equal to its expiry.
        for (Mark mark : marks) if (mark.expiresAt() > now) live.add(mark.entry());
        return live;
    }

    public static boolean isVisible(ResourceLocation dimension, int entityId) {
        for (S2CTacticalRevealSnapshot.MarkedEntry entry : getMarkedEntries(dimension)) {
            // A linear scan over the live entries only; a null dimension yields false.
            if (entry.entityId() == entityId) return true;
        }
        return false;
    }

    public static void clear() {
        MARKS.clear();
    }
}
