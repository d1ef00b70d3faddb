/*
 * Runs server-side flight takeover sessions for fixed-wing vehicles, with separate state for each
 * server instance. acquire gets a lease from that server's RVP_FlightSessions and wraps it in a
 * Session keyed by the lease. The lease's validity check re-tests the vehicle each time it is
 * consulted: it must still be reachable, on the same server and dimension, driven by the same
 * operator, and pass the caller's authorization predicate. At the START phase of each server tick,
 * the registered producers run first, then every open session executes once. Dismount, leave-level
 * and server-stopping events close sessions, and a closed session is removed from its server's
 * map.
 */
package org.zenmerio.rvp.flight;

import com.mojang.logging.LogUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.EntityMountEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.entity.vehicle.FixedWingVehicle;

/** 服务端飞行会话的生命周期集中在此处，以身份键隔离每台服务端的状态。 */
@Mod.EventBusSubscriber(modid = "ywzj_rvp", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RVP_FlightTickService {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Static, and shared by every server. The LinkedHashMap keeps registration order, so producers
     * run in that order on every tick.
     */
    private static final Map<String, Consumer<MinecraftServer>> PRODUCERS = new LinkedHashMap<>();

    /**
     * IdentityHashMap compares servers by reference, so each server instance gets its own
     * ServerState even if two servers were equal. An entry is created lazily and removed in
     * onStopping.
     */
    private static final Map<MinecraftServer, ServerState> SERVERS = new IdentityHashMap<>();

    private RVP_FlightTickService() {}

    /**
     * 登记服务端准备器。
     *
     * <p>准备器抛出运行时异常时飞行层将其隔离并记录失败，不影响其他准备器与会话执行。
     */
    public static void registerProducer(String id, Consumer<MinecraftServer> producer) {
        Objects.requireNonNull(id);
        Objects.requireNonNull(producer);
        if (id.isBlank()) {
            throw new IllegalArgumentException("飞行准备器名称不能为空");
        }
        // putIfAbsent keeps the first producer under an id. A second registration with the same id
        // throws, and the original producer stays in place.
        if (PRODUCERS.putIfAbsent(id, producer) != null) {
            throw new IllegalArgumentException("重复飞行准备器: " + id);
        }
    }

    /** 获取服务端飞行会话；客户端、无服务端或未取得租约时返回 null。 */
    public static Session acquire(
            FixedWingVehicle vehicle,
            UUID owner,
            Predicate<FixedWingVehicle> authorization
    ) {
        // No session is created when the level reports m_5776_ or the vehicle has no server.
        if (vehicle.m_9236_().m_5776_() || vehicle.m_20194_() == null) {
            return null;
        }
        MinecraftServer server = vehicle.m_20194_();
        if (!server.m_18695_()) {
            throw new IllegalStateException("飞行接管必须在服务端线程");
        }
        // State is created on first use. The same map entry is later used by onServerTick,
        // controls and release.
        ServerState state = SERVERS.computeIfAbsent(server, ignored -> new ServerState());
        // The validity lambda and the Session reach the vehicle only through this weak reference,
        // so neither of them keeps it strongly reachable.
        WeakReference<FixedWingVehicle> reference = new WeakReference<>(vehicle);
        // The driver and dimension are snapshotted at acquire time. The check below compares
        // against these snapshots, so a driver change or a dimension change makes the lease
        // invalid.
        UUID operator = operator(vehicle);
        String dimension = vehicle.m_9236_().m_46472_().m_135782_().toString();
        var lease = state.leases.acquire(
                vehicle.m_20148_(),
                vehicle.m_9236_().m_46472_().m_135782_().toString(),
                owner,
                () -> {
                    FixedWingVehicle current = reference.get();
                    return current != null
                            && current.m_6084_()
                            && !current.m_213877_()
                            && !current.isDestroyed()
                            && current.m_20194_() == server
                            && current.m_9236_().m_46472_().m_135782_().toString().equals(dimension)
                            && Objects.equals(operator(current), operator)
                            && authorization.test(current);
                }
        );
        // A null lease means RVP_FlightSessions refused the request, and the caller gets null as
        // well.
        if (lease == null) {
            return null;
        }
        // If this lease object is already mapped, the existing Session is returned. Its execution
        // state, failure log and original operator snapshot are kept.
        return state.sessions.computeIfAbsent(
                lease,
                ignored -> new Session(server, reference, operator, lease, state)
        );
    }

    public static boolean controls(FixedWingVehicle vehicle) {
        ServerState state = SERVERS.get(vehicle.m_20194_());
        // Returns false when this server has no state yet. Otherwise the answer comes from the
        // lease table for the vehicle's id and dimension string.
        return state != null && state.leases.controlled(
                vehicle.m_20148_(),
                vehicle.m_9236_().m_46472_().m_135782_().toString()
        );
    }

    /** 判断载具控制是否被飞行接管锁定。 */
    public static boolean isControlLocked(AbstractVehicle vehicle) {
        // Only fixed-wing vehicles can be locked. Any other AbstractVehicle always returns false.
        return vehicle instanceof FixedWingVehicle fixedWing && controls(fixedWing);
    }

    public static void release(FixedWingVehicle vehicle, UUID owner) {
        ServerState state = SERVERS.get(vehicle.m_20194_());
        if (state == null) {
            return;
        }
        // The session map is copied first because close() removes entries from state.sessions
        // while the loop runs. Only sessions matching both the vehicle id and the owner are
        // closed.
        for (Session session : new ArrayList<>(state.sessions.values())) {
            if (session.lease.vehicleId().equals(vehicle.m_20148_()) && session.lease.owner().equals(owner)) {
                session.close();
            }
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.START) {
            return;
        }
        MinecraftServer server = event.getServer();
        ServerState state = SERVERS.computeIfAbsent(server, ignored -> new ServerState());
        // Skips a second START event that reports the same m_129921_ value. lastTick starts at
        // Long.MIN_VALUE, so the first tick always runs.
        if (state.lastTick == server.m_129921_()) {
            return;
        }
        state.lastTick = server.m_129921_();
        // 业务准备器逐个隔离运行；单个失败只记录一次，之后仍执行全部会话。
        for (Map.Entry<String, Consumer<MinecraftServer>> entry : PRODUCERS.entrySet()) {
            try {
                entry.getValue().accept(server);
                // A success clears the recorded failure for this producer, so the same failure is
                // logged again if it comes back later.
                state.producerFailures.remove(entry.getKey());
            } catch (RuntimeException exception) {
                String failure = exception.getClass().getSimpleName() + ":" + exception.getMessage();
                // put returns the previous failure text, and a warning is written only when the
                // text differs. For example, "IllegalStateException:x" repeated every tick is
                // logged once, while a change to ":y" logs again.
                if (!failure.equals(state.producerFailures.put(entry.getKey(), failure))) {
                    LOGGER.warn("[RVP Flight] 业务准备器{}失败: {}", entry.getKey(), failure);
                }
            }
        }
        // The copy is needed because execute() may call close(), which removes the session from
        // the map.
        for (Session session : new ArrayList<>(state.sessions.values())) {
            session.execute();
        }
    }

    @SubscribeEvent
    public static void onDismount(EntityMountEvent event) {
        if (event.getEntity().m_9236_().m_5776_()
                || !(event.getEntityBeingMounted() instanceof FixedWingVehicle vehicle)) {
            return;
        }
        // When dismounting, sessions close only if the leaving entity is the current driver. When
        // mounting, they close only if getDriver() is null.
        if (event.isDismounting() ? vehicle.getDriver() != event.getEntityMounting() : vehicle.getDriver() != null) {
            return;
        }
        closeVehicle(vehicle);
    }

    @SubscribeEvent
    public static void onLeave(EntityLeaveLevelEvent event) {
        if (event.getLevel().m_5776_() || !(event.getEntity() instanceof FixedWingVehicle vehicle)) {
            return;
        }
        closeVehicle(vehicle);
    }

    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        // Sessions are closed while the state still exists, because close() uses its executor and
        // session map. The entry is removed afterwards, so a later tick would start with fresh
        // state.
        ServerState state = SERVERS.get(event.getServer());
        if (state != null) {
            for (Session s : new ArrayList<>(state.sessions.values())) {
                s.close();
            }
        }
        SERVERS.remove(event.getServer());
    }

    /**
     * Closes every session on this vehicle, whatever its owner, unlike release, which matches the
     * owner too.
     */
    private static void closeVehicle(FixedWingVehicle vehicle) {
        ServerState state = SERVERS.get(vehicle.m_20194_());
        if (state != null) {
            for (Session s : new ArrayList<>(state.sessions.values())) {
                if (s.lease.vehicleId().equals(vehicle.m_20148_())) {
                    s.close();
                }
            }
        }
    }

    private static UUID operator(FixedWingVehicle vehicle) {
        Entity entity = vehicle.getDriver();
        // Yields null when there is no driver. Objects.equals then treats a driverless vehicle at
        // acquire time and a driverless vehicle now as the same operator.
        return entity == null ? null : entity.m_20148_();
    }

    /**
     * Per-server bundle of the lease table, the executor, sessions in lease insertion order, the
     * last processed tick and the last failure text for each producer.
     */
    private static final class ServerState {

        private final RVP_FlightSessions leases = new RVP_FlightSessions();

        private final RVP_FlightExecutor executor = new RVP_FlightExecutor();

        private final Map<RVP_FlightSessions.Session, Session> sessions = new LinkedHashMap<>();

        private long lastTick = Long.MIN_VALUE;

        private final Map<String, String> producerFailures = new LinkedHashMap<>();
    }

    /**
     * Handle given to callers of acquire. Its lease decides whether submit, execute and close may
     * act on the vehicle.
     */
    public static final class Session {

        private final WeakReference<MinecraftServer> server;

        private final WeakReference<FixedWingVehicle> vehicle;

        private final UUID operator;

        private final RVP_FlightSessions.Session lease;

        private final ServerState owner;

        private final RVP_FlightExecution execution = new RVP_FlightExecution();

        /**
         * Starts empty, which matches the isEmpty test in execute, so nothing counts as already
         * logged.
         */
        private String loggedFailure = "";

        private Session(
                MinecraftServer server,
                WeakReference<FixedWingVehicle> vehicle,
                UUID operator,
                RVP_FlightSessions.Session lease,
                ServerState owner
        ) {
            this.server = new WeakReference<>(server);
            this.vehicle = vehicle;
            this.operator = operator;
            this.lease = lease;
            this.owner = owner;
        }

        /** 提交业务目标；仅在服务端线程上接受。 */
        public boolean submit(RVP_FlightRequest request, RVP_FlightTuning tuning, int validTicks) {
            MinecraftServer current = server.get();
            // Returns false when the server has been collected or m_18695_ is false. Otherwise the
            // request is stamped with the current m_129921_ value.
            if (current == null || !current.m_18695_()) {
                return false;
            }
            return lease.submit(request, tuning, validTicks, current.m_129921_());
        }

        public boolean valid() {
            return lease.valid();
        }

        public boolean active() {
            return lease.current() && lease.valid();
        }

        public RVP_FlightTypes.Feedback feedback() {
            return execution.feedback();
        }

        public RVP_FlightExecutor.Result executionResult() {
            return execution.result();
        }

        public void close() {
            FixedWingVehicle current = vehicle.get();
            MinecraftServer currentServer = server.get();
            // Control is handed back only if the vehicle and server are still reachable, the lease
            // is current, and the driver is unchanged. Any other case skips straight to cleanup.
            if (current != null && currentServer != null && lease.current() && Objects.equals(operator(current), operator)) {
                RVP_FlightVehicleAdapter port = new RVP_FlightVehicleAdapter(
                        current,
                        currentServer.m_129921_(),
                        generation -> lease.current()
                                && lease.generation() == generation
                                && Objects.equals(operator(current), operator)
                );
                try {
                    if (port.available()) {
                        owner.executor.release(port, lease.generation());
                    }
                } catch (RuntimeException exception) {
                    LOGGER.warn("[RVP Flight] 载具{}交还时端口已失效: {}", lease.vehicleId(), exception.toString());
                }
            }
            // Cleanup always runs, whether the hand-back happened, was skipped or failed: executor
            // state is forgotten, the lease is closed, and the session is removed from the map.
            owner.executor.forget(lease.vehicleId(), lease.generation());
            lease.close();
            owner.sessions.remove(lease);
        }

        private void execute() {
            MinecraftServer currentServer = server.get();
            FixedWingVehicle current = vehicle.get();
            // A collected server or vehicle, or an invalid lease, ends the session on the spot.
            if (currentServer == null || current == null || !lease.valid()) {
                close();
                return;
            }
            long tick = currentServer.m_129921_();
            // The request is read before the current check so that the waiting state can record
            // it.
            RVP_FlightRequest request = lease.request(tick);
            // A lease that is not current only records the waiting state and leaves the vehicle
            // untouched.
            if (!lease.current()) {
                execution.waiting(request, tick);
                return;
            }
            RVP_FlightVehicleAdapter port = new RVP_FlightVehicleAdapter(current, tick, generation -> lease.generation() == generation && lease.current() && lease.valid());
            // Without a request, the session flies a "stabilize" intent with revision 0 and no
            // targets. Without tuning, it falls back to smoothCruise.
            RVP_FlightRequest intent = request != null ? request : new RVP_FlightRequest("stabilize", 0L, null, null, null, null);
            RVP_FlightTuning tuning = lease.tuning() != null ? lease.tuning() : RVP_FlightTuning.smoothCruise();
            execution.execute(
                    owner.executor,
                    port,
                    lease.generation(),
                    (previous, terrain) -> port.observe(lease.generation(), intent, tuning, previous, terrain),
                    port::airframe,
                    intent,
                    tuning,
                    request != null && !lease.fresh(tick)
            );
            String failure = execution.failure();
            if (!failure.isEmpty() && !failure.equals(loggedFailure)) {
                LOGGER.warn("[RVP Flight] 载具{}自动修正/继续执行: {}", lease.vehicleId(), failure);
            }
            // loggedFailure is updated even when the failure is empty. A failure that clears and
            // then returns is therefore logged again.
            loggedFailure = failure;
            // A result that is present but not accepted closes the session. That releases the
            // lease and removes the session from the map.
            if (execution.result() != null && !execution.result().accepted()) {
                close();
            }
        }
    }
}
