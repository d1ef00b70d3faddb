/*
 * Keeps client-only AbstractVehicle proxies for vehicles the server reports, keyed by server
 * entity id and tagged with their dimension, plus the view policy last sent. accept rebuilds the
 * current dimension's proxies from a full report: it reuses a proxy whose level and UUID still
 * match, creates one through the entity type registry otherwise, and then poses it. targetEntities
 * and resolveTarget expose only proxies whose entity belongs to the given level. clear drops every
 * proxy and restores the default policy.
 */
package org.zenmerio.rvp.client.state.remotevisibility;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.rvp.util.RVP_RemoteVehicleViewPolicy;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;

/**
 * Vehicles the server reports that the client has not loaded: a client-only proxy entity per
 * server id, posed from the latest report, and the view policy the server grants this client.
 */
public final class RVP_ClientRemoteVehicleVisualState {
    private static final Map<Integer, Proxy> PROXIES = new ConcurrentHashMap<>();
    /**
     * volatile, so a replaced policy record is seen by readers on any thread.
     */
    private static volatile RenderPolicy policy = new RenderPolicy(RVP_RemoteVehicleViewPolicy.DEFAULT);

    /** What the server allows this client to see of remote vehicles. */
    public record RenderPolicy(RVP_RemoteVehicleViewPolicy viewPolicy) {
    }

    /** One reported vehicle. */
    public record Entry(int entityId, UUID uuid, ResourceLocation entityType, ResourceLocation vehicleId,
                        ResourceLocation displayId, Vec3 position, Vec3 velocity, float yaw, float pitch) {
    }

    private record Proxy(ResourceLocation dimension, AbstractVehicle entity) {
    }

    private RVP_ClientRemoteVehicleVisualState() {
    }

    public static RenderPolicy renderPolicy() {
        return policy;
    }

    public static void applyPolicy(RVP_RemoteVehicleViewPolicy viewPolicy) {
        // A null policy falls back to DEFAULT, so renderPolicy never returns null.
        policy = new RenderPolicy(viewPolicy == null ? RVP_RemoteVehicleViewPolicy.DEFAULT : viewPolicy);
    }

    /**
     * Replaces the vehicles reported for the level's dimension: known ids are moved, new ones get a
     * proxy, ids not listed are dropped. A report for another dimension is ignored.
     */
    public static void accept(ClientLevel level, ResourceLocation dimension, List<Entry> entries) {
        // Compares the level's dimension id with the report's dimension; a null level or a
        // mismatch changes nothing.
        if (level == null || !level.m_46472_().m_135782_().equals(dimension)) return;
        // The result is built in a separate map, so only reported ids survive and each maps to
        // exactly one proxy.
        Map<Integer, Proxy> next = new ConcurrentHashMap<>();
        for (Entry entry : entries) {
            Proxy proxy = PROXIES.get(entry.entityId());
            // A proxy is rebuilt when it is missing, belongs to another level object, or the id
            // now carries a different UUID. For example, once the client is in a new level object,
            // every old proxy fails the level test and a fresh entity is made.
            if (proxy == null || proxy.entity().m_9236_() != level || !proxy.entity().m_20148_().equals(entry.uuid())) {
                AbstractVehicle created = create(level, entry);
                // An entry whose type cannot be created as an AbstractVehicle is skipped, so it
                // drops out of the map.
                if (created == null) continue;
                proxy = new Proxy(dimension, created);
            }
            pose(proxy.entity(), entry);
            next.put(entry.entityId(), proxy);
        }
        // All of this dimension's old proxies are removed before the new ones are added, and other
        // dimensions' proxies are kept. An id held by a proxy in another dimension is overwritten
        // by putAll.
        PROXIES.entrySet().removeIf(e -> e.getValue().dimension().equals(dimension));
        PROXIES.putAll(next);
    }

    private static @Nullable AbstractVehicle create(ClientLevel level, Entry entry) {
        EntityType<?> type = BuiltInRegistries.f_256780_.m_6612_(entry.entityType()).orElse(null);
        // An id missing from the entity type registry, or a type whose new instance is not an
        // AbstractVehicle, gives null.
        if (type == null || !(type.m_20615_(level) instanceof AbstractVehicle vehicle)) return null;
        // The new entity takes the reported entity id and UUID, which the UUID test in accept
        // compares against on the next report.
        vehicle.m_20234_(entry.entityId());
        vehicle.m_20084_(entry.uuid());
        vehicle.setVehicleId(entry.vehicleId());
        vehicle.setDisplayId(entry.displayId());
        // remote is set before initData runs.
        vehicle.remote = true;
        vehicle.initData();
        return vehicle;
    }

    private static void pose(AbstractVehicle vehicle, Entry entry) {
        // These three fields are filled from the entity's current values before m_146884_ applies
        // the reported position, so they keep the values from before this report.
        vehicle.f_19854_ = vehicle.m_20185_();
        vehicle.f_19855_ = vehicle.m_20186_();
        vehicle.f_19856_ = vehicle.m_20189_();
        vehicle.m_146884_(entry.position());
        vehicle.m_20256_(entry.velocity());
        vehicle.m_146922_(entry.yaw());
        vehicle.m_146926_(entry.pitch());
    }

    /** The proxies in the level's dimension. */
    public static List<AbstractVehicle> targetEntities(ClientLevel level) {
        List<AbstractVehicle> result = new ArrayList<>();
        if (level == null) return result;
        ResourceLocation dimension = level.m_46472_().m_135782_();
        for (Proxy proxy : PROXIES.values()) {
            // Checks both the tagged dimension and the entity's level object, so proxies left over
            // from an earlier level object with the same dimension are excluded.
            if (proxy.dimension().equals(dimension) && proxy.entity().m_9236_() == level) result.add(proxy.entity());
        }
        return result;
    }

    public static @Nullable Entity resolveTarget(ClientLevel level, int entityId) {
        Proxy proxy = PROXIES.get(entityId);
        // Returns null when the proxy's entity belongs to a level object other than the one given.
        return proxy != null && level != null && proxy.entity().m_9236_() == level ? proxy.entity() : null;
    }

    public static void clear() {
        PROXIES.clear();
        // The policy is reset as well, so the next report starts from DEFAULT.
        policy = new RenderPolicy(RVP_RemoteVehicleViewPolicy.DEFAULT);
    }
}
