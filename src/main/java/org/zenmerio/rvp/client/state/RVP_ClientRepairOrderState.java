/*
 * Keeps, per vehicle entity id, two ordered lists of ERA bone names and device bone names. get
 * returns the shared EMPTY order for unknown ids, and set either removes the id or stores
 * sanitized copies. clientTick prunes ids for which mc.f_91073_.m_6815_ returns null and clears
 * everything when mc.f_91073_ is null.
 */
package org.zenmerio.rvp.client.state;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;

public final class RVP_ClientRepairOrderState {
    public static final Order EMPTY = new Order(List.of(), List.of());
    private static final int MAX_QUEUE = 4096;

    private static final Map<Integer, Order> ORDERS = new LinkedHashMap<>();

    private RVP_ClientRepairOrderState() {
    }

    public static Order get(int vehicleEntityId) {
        return ORDERS.getOrDefault(vehicleEntityId, EMPTY);
    }

    public static void set(int vehicleEntityId, List<String> eraBones, List<String> deviceBones) {
        // Removing rather than storing two empty lists lets get fall back to EMPTY; if only one
        // list is empty, an order is still stored.
        if (eraBones.isEmpty() && deviceBones.isEmpty()) {
            ORDERS.remove(vehicleEntityId);
            return;
        }
        ORDERS.put(vehicleEntityId, new Order(sanitize(eraBones), sanitize(deviceBones)));
    }

    public static void clientTick() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            clear();
            return;
        }
        ORDERS.keySet().removeIf(entityId -> mc.f_91073_.m_6815_(entityId) == null);
    }

    public static void clear() {
        ORDERS.clear();
    }

    private static List<String> sanitize(List<String> bones) {
        List<String> out = new ArrayList<>();
        for (String bone : bones) {
            // Nulls, blanks and repeats are skipped, keeping the first occurrence and its order,
            // and nothing is added past 4096 names; for example, ["a", "", "a", "b"] becomes ["a",
            // "b"].
            if (bone == null || bone.isBlank() || out.contains(bone) || out.size() >= MAX_QUEUE) {
                continue;
            }
            out.add(bone);
        }
        return out;
    }

    public record Order(List<String> eraBones, List<String> deviceBones) {
    }
}
