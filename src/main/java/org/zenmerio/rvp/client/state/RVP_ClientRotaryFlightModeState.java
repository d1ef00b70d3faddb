/*
 * Tracks a rotary flight mode per vehicle entity id on the client in a ConcurrentHashMap,
 * defaulting to NORMAL. apply decodes a mode ordinal, and get reads it back. The Forge event
 * handlers forget one id when its entity leaves a level whose m_5776_ is true, and forget all ids
 * when such a level unloads.
 */
package org.zenmerio.rvp.client.state;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.zenmerio.rvp.event.RVP_RotaryFlightMode;

@Mod.EventBusSubscriber(modid = "ywzj_rvp", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class RVP_ClientRotaryFlightModeState {
    private static final Map<Integer, RVP_RotaryFlightMode> MODES = new ConcurrentHashMap<>();

    private RVP_ClientRotaryFlightModeState() {
    }

    public static void apply(int vehicleEntityId, int ordinal) {
        RVP_RotaryFlightMode[] values = RVP_RotaryFlightMode.values();
        // An ordinal outside the enum's range, such as -1 or one past the last constant, is stored
        // as NORMAL rather than throwing.
        MODES.put(vehicleEntityId, ordinal >= 0 && ordinal < values.length ? values[ordinal] : RVP_RotaryFlightMode.NORMAL);
    }

    public static RVP_RotaryFlightMode get(int vehicleEntityId) {
        return MODES.getOrDefault(vehicleEntityId, RVP_RotaryFlightMode.NORMAL);
    }

    @SubscribeEvent
    public static void onEntityLeaveLevel(EntityLeaveLevelEvent event) {
        // Only levels where m_5776_ is true affect the map, so events from other levels leave the
        // stored modes alone.
        if (event.getEntity().m_9236_().m_5776_()) {
            MODES.remove(event.getEntity().m_19879_());
        }
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        if (event.getLevel().m_5776_()) {
            // This clears every vehicle's mode, not only those belonging to the unloaded level.
            MODES.clear();
        }
    }
}
