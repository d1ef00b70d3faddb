/*
 * Holds a single revision counter that starts at 0 and goes up by one on every data pack sync made
 * for all players at once. Requests are compared against it.
 */
package org.zenmerio.rvp.firesupport.config;

import net.minecraftforge.event.OnDatapackSyncEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The revision of the fire-support data: it goes up with every data pack reload, so a request
 * made against older data is refused as stale.
 */
@Mod.EventBusSubscriber(modid = "ywzj_rvp")
public final class RVP_FireSupportProfileManager {
    public static final RVP_FireSupportProfileManager INSTANCE = new RVP_FireSupportProfileManager();

    /**
     * The field is volatile so that threads reading it later see the replaced snapshot; the record
     * is swapped whole and never changed in place.
     */
    private volatile Snapshot snapshot = new Snapshot(0L);

    public record Snapshot(long revision) {
    }

    private RVP_FireSupportProfileManager() {
    }

    public Snapshot snapshot() {
        return snapshot;
    }

    @SubscribeEvent
    public static void onDatapackSync(OnDatapackSyncEvent event) {
        // A null player is a reload for everyone; a joining player gets the same data.
        if (event.getPlayer() == null) {
            INSTANCE.snapshot = new Snapshot(INSTANCE.snapshot.revision() + 1L);
        }
    }
}
