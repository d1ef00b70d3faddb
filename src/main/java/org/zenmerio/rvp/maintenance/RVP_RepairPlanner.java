/*
 * Edits the repair queues as plain lists: move returns a new list and never changes its input.
 */
package org.zenmerio.rvp.maintenance;

import java.util.ArrayList;
import java.util.List;

/** Edits of a repair queue: the bones are repaired in list order. */
public final class RVP_RepairPlanner {
    private RVP_RepairPlanner() {
    }

    /**
     * The queue with the bone moved to the index (clamped into the queue); a bone not yet queued is
     * inserted there. The input list is left as it was.
     */
    public static List<String> move(List<String> queue, String bone, int index) {
        List<String> result = new ArrayList<>(queue == null ? List.of() : queue);
        if (bone == null || bone.isBlank()) return result;
        result.remove(bone);
        // The index is clamped after the bone is removed, so it counts positions in the shortened
        // list. Moving a in [a, b, c] to 2 gives [b, c, a], and index 99 appends.
        result.add(Math.max(0, Math.min(result.size(), index)), bone);
        return result;
    }
}
