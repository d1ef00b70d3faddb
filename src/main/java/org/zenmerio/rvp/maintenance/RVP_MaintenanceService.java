/*
 * Runs a per-vehicle maintenance cycle on the server. A start request passes the checks in
 * refusal, a State holding USE_TICKS is stored, and each server tick counts it down. On the last
 * use tick, finish repairs the bones chosen by repairOrder, and then a cooldown runs. ORDERS and
 * STATES are shared maps keyed by the vehicle's UUID: orders stay until they are emptied or the
 * server stops, while states are dropped once both counters reach zero. Every change the crew must
 * see goes out through sync, which packs the counters and queues into one S2CMaintenanceState per
 * player.
 */
package org.zenmerio.rvp.maintenance;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

import org.zenmerio.rvp.maintenance.network.S2CMaintenanceState;
import org.zenmerio.rvp.network.RVP_Network;
import org.zenmerio.rvp.util.RVP_VehicleSeatAccess;
import org.zenmerio.rvp.vehicle.BoneModuleType;
import org.zenmerio.rvp.vehicle.RVP_BoneModuleStateTable;
import org.zenmerio.rvp.weapon.damage.RVP_VehicleHitboxFactorManager;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;

/**
 * Field maintenance of a vehicle with a MAINTENANCE module: its driver starts it, it runs USE_TICKS,
 * then up to ERA_QUOTA ERA bones and DEVICE_QUOTA device bones are made whole again, each kind in
 * the order the crew queued them (unqueued ones after), and a COOLDOWN_TICKS cooldown follows.
 */
@Mod.EventBusSubscriber(modid = "ywzj_rvp", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RVP_MaintenanceService {
    public static final int USE_TICKS = 100;
    public static final int COOLDOWN_TICKS = 1200;
    public static final int ERA_QUOTA = 2;
    public static final int DEVICE_QUOTA = 2;
    /**
     * Crew repair queues. An entry exists only while at least one queue is non-empty, so a missing
     * entry reads as Order.EMPTY.
     */
    private static final Map<UUID, Order> ORDERS = new ConcurrentHashMap<>();
    /**
     * Vehicles in a use or cooldown phase. The State keeps the vehicle itself so the tick loop can
     * repair and sync it without looking it up by id.
     */
    private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();

    public record Order(List<String> eraBones, List<String> deviceBones) {
        public static final Order EMPTY = new Order(List.of(), List.of());
    }

    /**
     * At most one counter is non-zero: a use phase has cooldownRemain 0, and the cooldown starts
     * only once useRemain has dropped to 0.
     */
    private record State(AbstractVehicle vehicle, int useRemain, int cooldownRemain) {
    }

    private RVP_MaintenanceService() {
    }

    public static Order order(AbstractVehicle vehicle) {
        return ORDERS.getOrDefault(vehicle.m_20148_(), Order.EMPTY);
    }

    public static void setOrder(AbstractVehicle vehicle, List<String> eraBones, List<String> deviceBones) {
        // Two empty queues remove the entry instead of storing an empty Order. Stored lists are
        // immutable copies, so later edits to the caller's lists don't reach the service.
        if (eraBones.isEmpty() && deviceBones.isEmpty()) ORDERS.remove(vehicle.m_20148_());
        else ORDERS.put(vehicle.m_20148_(), new Order(List.copyOf(eraBones), List.copyOf(deviceBones)));
    }

    public static int useRemain(AbstractVehicle vehicle) {
        State state = STATES.get(vehicle.m_20148_());
        return state == null ? 0 : state.useRemain();
    }

    public static int cooldownRemain(AbstractVehicle vehicle) {
        State state = STATES.get(vehicle.m_20148_());
        return state == null ? 0 : state.cooldownRemain();
    }

    /** Why maintenance can't start now, or null when it can. */
    public static String refusal(ServerPlayer player, AbstractVehicle vehicle) {
        // The checks run in this order and the first one that fails names the refusal key, so a
        // destroyed vehicle reports destroyed even to a non-driver.
        if (vehicle.isDestroyed()) return "destroyed";
        if (!RVP_VehicleSeatAccess.isPrimaryPassenger(player, vehicle)) return "not_driver";
        RVP_VehicleHitboxFactorManager.MaintenanceBinding binding = RVP_VehicleHitboxFactorManager.INSTANCE.resolveMaintenanceModule(vehicle);
        if (binding == null) return "no_module";
        if (RVP_BoneModuleStateTable.isModuleDestroyed(vehicle.m_20148_(), binding.bone(), BoneModuleType.MAINTENANCE)) return "module_lost";
        // A negative requireMaxAltitude turns the height check off; otherwise the vehicle's Y
        // minus the level's m_141937_ value must not exceed it.
        if (binding.config().requireMaxAltitude() >= 0F
                && vehicle.m_20186_() - vehicle.m_9236_().m_141937_() > binding.config().requireMaxAltitude()) return "too_high";
        // busy and cooling stop a running or cooling cycle from being restarted with fresh timers.
        if (useRemain(vehicle) > 0) return "busy";
        if (cooldownRemain(vehicle) > 0) return "cooling";
        return null;
    }

    /** Starts maintenance when nothing refuses it; the crew hears of the new state either way. */
    public static boolean use(ServerPlayer player, AbstractVehicle vehicle) {
        // refusal is evaluated again here, so a caller that already checked it still cannot start
        // a refused cycle. A fresh State starts at USE_TICKS with no cooldown.
        boolean started = refusal(player, vehicle) == null;
        if (started) STATES.put(vehicle.m_20148_(), new State(vehicle, USE_TICKS, 0));
        // The sender is synced whether or not the cycle started, so its client receives the
        // current counters and queues either way.
        sync(player, vehicle);
        return started;
    }

    public static void sync(ServerPlayer player, AbstractVehicle vehicle) {
        Order order = order(vehicle);
        RVP_Network.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new S2CMaintenanceState(vehicle.m_19879_(),
                useRemain(vehicle), cooldownRemain(vehicle), order.eraBones(), order.deviceBones()));
    }

    private static void syncCrew(AbstractVehicle vehicle) {
        // Only ServerPlayer riders receive the packet; other passenger entities are skipped.
        for (Entity passenger : vehicle.m_20197_()) {
            if (passenger instanceof ServerPlayer player) sync(player, vehicle);
        }
    }

    /**
     * The bones one use repairs: up to ERA_QUOTA damaged ERA bones and DEVICE_QUOTA other damaged
     * bones, each kind in the crew's queue order first, then by bone name.
     */
    static List<String> repairOrder(Order order, Map<String, Set<BoneModuleType>> damaged) {
        List<String> result = new ArrayList<>();
        result.addAll(pick(order.eraBones(), damaged, true, ERA_QUOTA));
        result.addAll(pick(order.deviceBones(), damaged, false, DEVICE_QUOTA));
        return result;
    }

    private static List<String> pick(List<String> queue, Map<String, Set<BoneModuleType>> damaged, boolean era, int quota) {
        // The LinkedHashSet keeps the queue order and drops repeated names; addAll then appends
        // every damaged bone in name order, skipping those already queued. Example: queue [b] with
        // damaged a, b and c all ERA and quota 2 gives the order b, a, c, and b and a are picked.
        Set<String> ordered = new LinkedHashSet<>(queue);
        ordered.addAll(new TreeSet<>(damaged.keySet()));
        List<String> picked = new ArrayList<>();
        for (String bone : ordered) {
            Set<BoneModuleType> types = damaged.get(bone);
            // Queued bones that aren't damaged are passed over, as are bones whose ERA membership
            // doesn't match era. A bone queued under the wrong kind is therefore still repaired
            // under its own kind when its name-order turn comes. Once the quota is met the loop
            // keeps running but adds nothing.
            if (picked.size() >= quota || types == null || types.contains(BoneModuleType.ERA) != era) continue;
            picked.add(bone);
        }
        return picked;
    }

    private static void finish(AbstractVehicle vehicle) {
        UUID id = vehicle.m_20148_();
        Map<String, Set<BoneModuleType>> damaged = RVP_BoneModuleStateTable.getInactiveModules(id);
        List<String> repaired = repairOrder(order(vehicle), damaged);
        // A vehicle made whole again also starts its bone damage afresh.
        if (repaired.size() == damaged.size()) {
            RVP_VehicleHitboxFactorManager.clearBoneDamageProgressCache(vehicle);
            return;
        }
        for (String bone : repaired) RVP_BoneModuleStateTable.setInactive(id, bone, Set.of());
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // Each tick counts down either the use phase or the cooldown. On the tick where useRemain
        // would go from 1 to 0, the repair runs and the full cooldown starts. Example: with
        // USE_TICKS 100, finish runs on the 100th END tick after use, and 1200 cooldown ticks
        // follow.
        STATES.replaceAll((id, state) -> {
            if (state.useRemain() > 0) {
                if (state.useRemain() == 1) {
                    finish(state.vehicle());
                    return new State(state.vehicle(), 0, COOLDOWN_TICKS);
                }
                return new State(state.vehicle(), state.useRemain() - 1, 0);
            }
            return new State(state.vehicle(), 0, Math.max(0, state.cooldownRemain() - 1));
        });
        // cooldownRemain equals COOLDOWN_TICKS only on the tick finish ran, so the crew is told
        // about the finished repair once rather than every tick.
        STATES.forEach((id, state) -> {
            if (state.useRemain() == 0 && state.cooldownRemain() == COOLDOWN_TICKS) syncCrew(state.vehicle());
        });
        // && binds tighter than ||, so a state is removed when both counters are 0, or whenever
        // its vehicle's m_213877_ is true or it is no longer in a ServerLevel. The second case
        // drops a cycle still in progress.
        STATES.values().removeIf(state -> state.useRemain() == 0 && state.cooldownRemain() == 0
                || state.vehicle().m_213877_() || !(state.vehicle().m_9236_() instanceof ServerLevel));
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Both maps are static, so clearing them on server stop keeps orders and cycles from
        // carrying over into a later server run in the same process.
        ORDERS.clear();
        STATES.clear();
    }
}
