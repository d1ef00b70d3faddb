/*
 * Keeps the newest client-side state snapshot per parent UUID in a concurrent map that callers on
 * different threads can share. applySnapshot keeps whichever snapshot has the higher revision, and
 * get returns null for a null or unknown key. Forge client events empty the map on logout and when
 * an unloading level passes its m_5776_() check.
 */
package org.zenmerio.rvp.client.state;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "ywzj_rvp", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RVP_DeployableUavClientStateCache {
    public record StateSnapshot(
            String selectedOptionId,
            long revision,
            int remainingCooldownTick,
            boolean deployed,
            String lockedReason
    ) {}

    private static final Map<UUID, StateSnapshot> STATES = new ConcurrentHashMap<>();

    private RVP_DeployableUavClientStateCache() {}

    public static StateSnapshot get(UUID parentUuid) {
        return parentUuid == null ? null : STATES.get(parentUuid);
    }

    public static void applySnapshot(UUID parentUuid, StateSnapshot snapshot) {
        // Null keys or snapshots are dropped silently; an equal revision replaces the stored one,
        // so a stored revision 5 gives way to an incoming 5 or 6 but is kept against 4.
        if (parentUuid == null || snapshot == null) return;
        // An older revision never overwrites a newer stored snapshot.
        STATES.compute(parentUuid, (ignored, previous) ->
                previous == null || snapshot.revision() >= previous.revision() ? snapshot : previous);
    }

    @SubscribeEvent
    public static void onClientLevelUnload(LevelEvent.Unload event) {
        if (event.getLevel().m_5776_()) clear();
    }

    @SubscribeEvent
    public static void onClientLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    public static void clear() {
        STATES.clear();
    }
}
