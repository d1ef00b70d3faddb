/*
 * Keeps a process-wide map from a vehicle to the relay vehicle whose radars it may use, and
 * reports the entity those radars have locked. link and unlink write the map.
 * getLinkedRelayVehicle reads it and filters the stored relay by liveness and level.
 * getClientLockedEntity builds on that with a dimension check and a walk over the relay's part
 * units. Every read and write of the map goes through a synchronized static method, so the class
 * monitor guards it.
 */
package org.zenmerio.rvp.radar;

import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.vehicle.part.PartUnit;
import org.zenmerio.vehicle.vehicle.part.RadarUnit;

/**
 * Explicit radar data links: a vehicle linked to a relay vehicle may use the relay's radars.
 */
public final class RVP_ExternalRadarLinkHelper {
    /**
     * Only the keys are weak; each relay value is held strongly, so a relay stays referenced while
     * any vehicle still maps to it.
     */
    private static final Map<AbstractVehicle, AbstractVehicle> LINKS = new WeakHashMap<>();

    private RVP_ExternalRadarLinkHelper() {
    }

    /**
     * Links the vehicle to a relay; a null relay, or the vehicle itself, removes the link.
     */
    public static synchronized void link(AbstractVehicle vehicle, @Nullable AbstractVehicle relay) {
        // Linking a vehicle to itself counts as unlinking, so a vehicle is never stored as its own
        // relay.
        if (relay == null || relay == vehicle) {
            LINKS.remove(vehicle);
        } else {
            LINKS.put(vehicle, relay);
        }
    }

    public static synchronized void unlink(AbstractVehicle vehicle) {
        LINKS.remove(vehicle);
    }

    /**
     * The linked relay while it is alive and in the same level as the vehicle.
     */
    public static synchronized Optional<AbstractVehicle> getLinkedRelayVehicle(@Nullable AbstractVehicle vehicle) {
        // A null vehicle leaves relay null, so the check below returns empty before vehicle is
        // ever dereferenced.
        AbstractVehicle relay = vehicle == null ? null : LINKS.get(vehicle);
        // A stale link is not removed here; it just answers empty until the relay passes both
        // checks again.
        if (relay == null || !relay.m_6084_() || relay.m_9236_() != vehicle.m_9236_()) {
            return Optional.empty();
        }
        return Optional.of(relay);
    }

    /**
     * The first live lock of the relay's radars that are on, when the relay is in the given
     * dimension.
     */
    @Nullable
    public static Entity getClientLockedEntity(@Nullable AbstractVehicle vehicle, ResourceLocation dimension) {
        AbstractVehicle relay = getLinkedRelayVehicle(vehicle).orElse(null);
        // The relay's level key must match the requested dimension id, so a valid link still gives
        // null for a different dimension.
        if (relay == null || !relay.m_9236_().m_46472_().m_135782_().equals(dimension)) {
            return null;
        }
        for (PartUnit<?> part : relay.getPartUnits()) {
            // Parts are walked in getPartUnits order and the first qualifying radar wins; a radar
            // that is off, or whose lock is null or fails the liveness check, is skipped.
            if ((Object) part instanceof RadarUnit radar && radar.isOn()
                    && radar.getLockedEntity() != null && radar.getLockedEntity().m_6084_()) {
                return radar.getLockedEntity();
            }
        }
        return null;
    }
}
