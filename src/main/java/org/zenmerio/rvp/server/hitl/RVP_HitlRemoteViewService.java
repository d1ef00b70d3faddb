/*
 * Runs remote view sessions on the server, each tying one player to the HITL missile they own, so
 * chunks and entities around the missile stay loaded and are streamed to that player. start admits
 * a session into a per-server State, and client heartbeats keep it alive. onTick expires dead
 * sessions, moves each session's chunk window with its missile, keeps chunk tickets for the leased
 * chunks, sends chunk packets within shared budgets and refreshes the entities the player
 * observes. keepPaired and appendObservers are hooks that let the chunk map treat the player as an
 * observer of those chunks and entities. finish tears a session down and must only run after the
 * session has left the State.
 */
package org.zenmerio.rvp.server.hitl;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundSetChunkCacheRadiusPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerEntity;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.server.network.ServerPlayerConnection;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

import org.zenmerio.rvp.config.RVP_HitlRemoteConfig;
import org.zenmerio.rvp.debug.RVP_DebugFlags;
import org.zenmerio.rvp.entity.projectile.RVP_MissileEntity;
import org.zenmerio.rvp.hitl.RVP_HitlChunkMapAccess;
import org.zenmerio.rvp.hitl.RVP_HitlRemoteWindow;
import org.zenmerio.rvp.network.RVP_Network;
import org.zenmerio.rvp.network.hitl.S2CHitlRemoteChunk;
import org.zenmerio.rvp.network.hitl.S2CHitlRemoteView;
import org.zenmerio.rvp.weapon.data.RVP_GuidanceDataHITL;
import org.zenmerio.rvp.weapon.data.RVP_HitlRemoteViewData;

/**
 * Server-side coordinator for remote HITL view sessions.
 *
 * Each session keeps the chunks and entities around a player's guided missile
 * loaded and streamed to that player while the missile is being controlled.
 */
@Mod.EventBusSubscriber(modid = "ywzj_rvp", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RVP_HitlRemoteViewService {

    /**
     * Ticket type keyed by a packed chunk long and compared numerically; onTick issues these
     * tickets again every 20 counter units while a chunk is still wanted, so they persist only
     * while leased.
     */
    private static final TicketType<Long> TICKET = TicketType.m_9465_("rvp_hitl_view", Long::compare, 40);
    /**
     * Both issue and release pass this distance, so a release matches the ticket that issue added.
     */
    private static final int TICKET_DISTANCE = 2;
    /**
     * Largest allowed gap in the level's m_46467_ counter since the last heartbeat; with a
     * heartbeat at 1000 the session survives through 1100 and ends at 1101.
     */
    private static final int HEARTBEAT_TIMEOUT = 100;
    /**
     * One State per server, compared by identity; start creates it lazily, and onTick drops it
     * once no sessions or tickets remain, as does a server stop.
     */
    private static final Map<MinecraftServer, State> STATES =
            new IdentityHashMap<>();

    private RVP_HitlRemoteViewService() {
    }

    /**
     * Returns true only when a session is admitted. The player's existing session is finished
     * first, which also exits HITL on its missile. Radius is the smaller of the weapon and global
     * radius; range is clamped to at least 1 and at most the config range, so 0.5 becomes 1 and
     * 500 with a config of 300 becomes 300.
     */
    public static boolean start(RVP_MissileEntity missile, RVP_HitlRemoteViewData cfg, double range) {
        if (!cfg.isEnabled())
            return false;

        if (!(missile.m_9236_() instanceof ServerLevel level)
                || !(missile.m_19749_() instanceof ServerPlayer player))
            return false;

        State state = STATES.computeIfAbsent(level.m_7654_(), ignored -> new State());
        Session old = state.sessions.remove(player.m_20148_());
        if (old != null) {
            finish(old, "replaced", true);
        }

        int radius = Math.min(cfg.getRadiusChunks(), RVP_HitlRemoteConfig.radius());
        Session session = new Session(player, missile, cfg, radius,
                Math.min(Math.max(1.0D, range), RVP_HitlRemoteConfig.range()));
        // The cap is checked after the old session was removed, so a replacement doesn't count
        // against it. A rejected session is still finished: its missile exits HITL and the client
        // gets a disabled window.
        if (state.sessions.size() >= RVP_HitlRemoteConfig.sessions() || !valid(session)) {
            finish(session, "admission-rejected", true);
            return false;
        }

        state.sessions.put(player.m_20148_(), session);
        sendWindow(session, true);
        debug(session, "start", 0, 0);
        return true;
    }

    /**
     * Ignores heartbeats that carry another session id, such as one from a replaced session, or
     * that come from a different player object. A stop request or a failed validation ends the
     * session; otherwise only lastHeartbeat moves.
     */
    public static void heartbeat(ServerPlayer player, UUID id, boolean stop) {
        if (player == null)
            return;

        State state = STATES.get(player.f_8924_);
        Session session = state == null ? null : state.sessions.get(player.m_20148_());
        if (session == null || !session.id.equals(id) || session.player != player)
            return;

        if (stop || !valid(session)) {
            state.sessions.remove(player.m_20148_());
            finish(session, stop ? "client-exit" : "invalid-heartbeat", true);
            return;
        }

        session.lastHeartbeat = session.level.m_46467_();
    }

    /**
     * True only when the owner's current session points at this exact missile and still passes
     * validation.
     */
    public static boolean isControlling(RVP_MissileEntity missile) {
        if (!(missile.m_19749_() instanceof ServerPlayer player))
            return false;

        State state = STATES.get(player.f_8924_);
        Session session = state == null ? null : state.sessions.get(player.m_20148_());
        return session != null
                && session.missile == missile
                && valid(session);
    }

    /**
     * Returning true tells the caller to keep this entity tracked for the player. Only entities
     * chosen by the last refreshEntities qualify, and only in the session's level and with m_6459_
     * true. Pairing through the tracker happens only when the connection is newly added to seenBy,
     * so repeat calls don't pair twice.
     */
    public static boolean keepPaired(ServerPlayer player, Entity entity, ServerEntity tracker, Set<ServerPlayerConnection> seenBy) {
        State state = STATES.get(player.f_8924_);
        Session session = state == null ? null : state.sessions.get(player.m_20148_());
        if (session == null
                || entity == player
                || entity.m_9236_() != session.level
                || !session.entities.contains(entity.m_19879_())
                || !entity.m_6459_(player))
            return false;

        if (seenBy.add(player.f_8906_))
            tracker.m_8541_(player);
        return true;
    }

    /**
     * Hands back the caller's list untouched when nothing is added and copies it lazily on the
     * first addition, so the original is never modified. A session's player is added only for
     * chunks already sent to that player.
     */
    public static List<ServerPlayer> appendObservers(ServerLevel level, ChunkPos pos, List<ServerPlayer> original) {
        State state = STATES.get(level.m_7654_());
        if (state == null || state.sessions.isEmpty())
            return original;

        List<ServerPlayer> result = null;
        for (Session session : state.sessions.values()) {
            if (session.level != level)
                continue;
            if (!session.sent.contains(pos.m_45588_()))
                continue;
            if (original.contains(session.player))
                continue;
            if (result == null)
                result = new ArrayList<>(original);
            result.add(session.player);
        }
        return result == null ? original : result;
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ServerTickEvent event) {
        // Handling only the END phase keeps the work to once per server tick.
        if (event.phase != TickEvent.Phase.END)
            return;

        MinecraftServer server = event.getServer();
        State state = STATES.get(server);
        if (state == null)
            return;

        // Sessions that fail validation or have gone silent past the timeout are removed and
        // finished before any chunks are leased for them.
        Iterator<Session> iterator = state.sessions.values().iterator();
        while (iterator.hasNext()) {
            Session session = iterator.next();
            if (valid(session)
                    && session.level.m_46467_() - session.lastHeartbeat <= HEARTBEAT_TIMEOUT)
                continue;

            iterator.remove();
            finish(session, "ended", true);
        }

        List<Session> sessions = new ArrayList<>(state.sessions.values());
        if (!sessions.isEmpty()) {
            // Rotating changes which session draws on the shared budgets first. With 3 sessions
            // and rotation 4 the list shifts by one, so the second session goes first; rotation is
            // incremented after use.
            Collections.rotate(sessions, -(state.rotation++ % sessions.size()));
        }

        // Collects every chunk leased by any session as a level and chunk pair, so two sessions
        // leasing the same chunk share one ticket.
        Set<LeaseKey> desired = new HashSet<>();
        for (Session session : sessions) {
            ChunkPos center = session.missile.m_146902_();
            RVP_HitlRemoteWindow window =
                    new RVP_HitlRemoteWindow(center.f_45578_, center.f_45579_, session.radius);
            // When the missile crosses into a new center chunk, sent entries outside the new
            // window are dropped so those chunks get sent again if they come back, and the client
            // is told about the new window.
            if (!window.equals(session.window)) {
                session.window = window;
                session.sent.removeIf(chunk -> !window.contains(chunk));
                sendWindow(session, true);
            }

            Vec3 velocity = session.missile.m_20184_();
            // Leases come from the window, the missile's horizontal velocity and the prefetch
            // count; their order sets the load priority used below.
            session.leases = window.leases(
                    velocity.f_82479_, velocity.f_82481_, session.config.getPrefetchChunks());
            for (long chunk : session.leases) {
                desired.add(new LeaseKey(session.level, chunk));
            }
        }

        // Tickets no session wants are released; wanted ones are issued again once 20 counter
        // units have passed since their last issue.
        Iterator<Map.Entry<LeaseKey, Long>> ticketIterator = state.tickets.entrySet().iterator();
        while (ticketIterator.hasNext()) {
            Map.Entry<LeaseKey, Long> ticket = ticketIterator.next();
            LeaseKey key = ticket.getKey();
            if (!desired.contains(key)) {
                release(key);
                ticketIterator.remove();
            } else if (key.level.m_46467_() - ticket.getValue() >= 20L) {
                issue(key);
                ticket.setValue(key.level.m_46467_());
            }
        }

        // Counts held tickets whose chunk is not ready yet, which caps how many unready chunks are
        // asked for at once.
        int pending = 0;
        for (LeaseKey key : state.tickets.keySet()) {
            if (!ready(key)) {
                pending++;
            }
        }

        // These budgets are shared by all sessions this tick in rotated order, on top of each
        // session's own per-tick limits.
        int loads = RVP_HitlRemoteConfig.load();
        int sends = RVP_HitlRemoteConfig.send();
        for (Session session : sessions) {
            int loaded = 0;
            for (long chunk : session.leases) {
                if (loaded >= session.config.getLoadChunksPerTick() || loads <= 0)
                    break;

                LeaseKey key = new LeaseKey(session.level, chunk);
                // A chunk that already holds a ticket is skipped and uses no budget.
                if (state.tickets.containsKey(key))
                    continue;

                boolean alreadyReady = ready(key);
                // An unready chunk is skipped once the pending cap is reached, but a ready chunk
                // can still take a ticket because it adds nothing pending.
                if (!alreadyReady && pending >= RVP_HitlRemoteConfig.pending())
                    continue;

                issue(key);
                state.tickets.put(key, session.level.m_46467_());
                if (!alreadyReady) {
                    pending++;
                }
                loads--;
                loaded++;
            }

            int sent = 0;
            // Goes through every window chunk not yet sent; chunks for which m_7131_ gives null
            // are skipped without using budget and retried next tick.
            for (long chunk : session.window.chunks()) {
                if (sent >= session.config.getSendChunksPerTick() || sends <= 0)
                    break;
                if (session.sent.contains(chunk))
                    continue;

                LevelChunk levelChunk = session.level.m_7726_().m_7131_(
                        ChunkPos.m_45592_(chunk), ChunkPos.m_45602_(chunk));
                if (levelChunk == null)
                    continue;

                ClientboundLevelChunkWithLightPacket packet =
                        new ClientboundLevelChunkWithLightPacket(
                                levelChunk, session.level.m_5518_(), null, null);
                RVP_Network.CHANNEL.send(
                        PacketDistributor.PLAYER.with(() -> session.player),
                        new S2CHitlRemoteChunk(session.id, packet));
                // Recording the chunk makes appendObservers add this player for it and lets
                // refreshEntities include entities standing in it.
                session.sent.add(chunk);
                sent++;
                sends--;
            }

            // Entities are refreshed when new chunks went out, every fifth server tick, or while
            // none are tracked yet.
            if (sent > 0 || server.m_129921_() % 5 == 0 || session.entities.isEmpty()) {
                refreshEntities(session);
            }
            if (server.m_129921_() % 100 == 0) {
                debug(session, "tick", loaded, sent);
            }
        }

        // Once nothing is left, the State is dropped so the map does not keep idle servers.
        if (state.sessions.isEmpty() && state.tickets.isEmpty()) {
            STATES.remove(server);
        }
    }

    /**
     * Points sessions at a replacement missile entity so validation and the window follow it; no
     * window packet is sent here.
     */
    public static void replaceMissile(RVP_MissileEntity from, RVP_MissileEntity to) {
        if (!(from.m_9236_() instanceof ServerLevel level))
            return;

        State state = STATES.get(level.m_7654_());
        if (state == null)
            return;

        for (Session session : state.sessions.values()) {
            if (session.missile == from) {
                session.missile = to;
            }
        }
    }

    /**
     * Every check must pass. The player must still be the object registered under its UUID, ride
     * the missile's shooter vehicle and share the session's level. The missile must still be owned
     * by that player with HITL active. The squared distance must be finite and within range
     * squared.
     */
    private static boolean valid(Session session) {
        ServerPlayer player = session.player;
        RVP_MissileEntity missile = session.missile;
        return player.f_8924_.m_6846_().m_11259_(player.m_20148_()) == player
                && player.m_6084_()
                && !player.m_5833_()
                && missile.m_6084_()
                && player.m_9236_() == session.level
                && missile.m_9236_() == session.level
                && missile.m_19749_() == player
                && missile.rvp$isHitlActive()
                && missile.rvp$isRemoteHitlConfigured()
                && missile.getShooterVehicle() != null
                && missile.getShooterVehicle().m_6084_()
                && player.m_20202_() == missile.getShooterVehicle()
                && Double.isFinite(player.m_20280_(missile))
                && player.m_20280_(missile) <= session.range * session.range;
    }

    /**
     * The box spans the window's chunks horizontally: window x 10 and radius 2 give minX 160 and a
     * side of 80, covering chunks 8 to 12. Vertically it reaches the lower of the level's
     * m_141937_ and missile y minus 64, up to the higher of m_151558_ and missile y plus 64.
     */
    private static void refreshEntities(Session session) {
        double minX = session.window.x() * 16.0D - session.radius * 16.0D;
        double minZ = session.window.z() * 16.0D - session.radius * 16.0D;
        double side = (session.radius * 2 + 1) * 16.0D;
        AABB box = new AABB(
                minX, Math.min(session.level.m_141937_(), session.missile.m_20186_() - 64.0D),
                minZ, minX + side, Math.max(session.level.m_151558_(), session.missile.m_20186_() + 64.0D),
                minZ + side);

        List<Entity> entities = session.level.m_6249_(
                null,
                box,
                entity -> entity.m_6084_()
                        && entity != session.player
                        && session.sent.contains(entity.m_146902_().m_45588_())
                        && entity.m_6459_(session.player));
        // Sorting by distance to the missile makes the entity cap keep the nearest ones.
        entities.sort(Comparator.comparingDouble(entity -> entity.m_20280_(session.missile)));

        Set<Integer> ids = new LinkedHashSet<>();
        // The missile is added before the cap check, so it stays in the set even with a cap of 0
        // or 1.
        ids.add(session.missile.m_19879_());
        for (Entity entity : entities) {
            if (ids.size() >= RVP_HitlRemoteConfig.entities())
                break;
            ids.add(entity.m_19879_());
        }

        // Updating the union of old and new ids reaches entities that left the set as well as ones
        // that joined it.
        Set<Integer> affected = new HashSet<>(session.entities);
        affected.addAll(ids);
        session.entities = ids;
        RVP_HitlChunkMapAccess access = (RVP_HitlChunkMapAccess) session.level.m_7726_().f_8325_;
        for (int id : affected) {
            access.rvp$updateObserver(id, session.player);
        }
    }

    /**
     * A chunk counts as ready when m_7131_ returns it and m_143340_ holds at its corner block at
     * the minimum build height.
     */
    private static boolean ready(LeaseKey key) {
        int x = ChunkPos.m_45592_(key.chunk);
        int z = ChunkPos.m_45602_(key.chunk);
        return key.level.m_7726_().m_7131_(x, z) != null
                && key.level.m_143340_(new BlockPos(x * 16, key.level.m_141937_(), z * 16));
    }

    private static void issue(LeaseKey key) {
        key.level.m_7726_().m_8387_(
                TICKET, new ChunkPos(key.chunk), TICKET_DISTANCE, key.chunk);
    }

    private static void release(LeaseKey key) {
        key.level.m_7726_().m_8438_(
                TICKET, new ChunkPos(key.chunk), TICKET_DISTANCE, key.chunk);
    }

    /**
     * Enabled raises the vanilla chunk cache radius to at least the session radius; disabled
     * restores the server's ordinary view distance. The mod packet then carries the session id,
     * missile ids, dimension and window.
     */
    private static void sendWindow(Session session, boolean enabled) {
        int ordinary = session.level.m_7654_().m_6846_().m_11312_();
        session.player.f_8906_.m_9829_(
                new ClientboundSetChunkCacheRadiusPacket(
                        enabled ? Math.max(ordinary, session.radius) : ordinary));
        RVP_Network.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> session.player),
                new S2CHitlRemoteView(
                        session.id,
                        session.missile.m_20148_(),
                        session.missile.m_19879_(),
                        session.level.m_46472_().m_135782_(),
                        enabled,
                        session.window.x(),
                        session.window.z(),
                        session.radius));
    }

    /**
     * Callers remove the session from the State first, so when each held entity goes back through
     * rvp$updateObserver, keepPaired no longer finds this session. The disabled window is sent
     * only when notify is set and the player is still registered.
     */
    private static void finish(Session session, String reason, boolean notify) {
        session.missile.rvp$exitHitl();
        RVP_HitlChunkMapAccess access = (RVP_HitlChunkMapAccess) session.level.m_7726_().f_8325_;
        for (int id : session.entities) {
            access.rvp$updateObserver(id, session.player);
        }
        if (notify
                && session.player.f_8924_.m_6846_().m_11259_(session.player.m_20148_()) == session.player) {
            sendWindow(session, false);
        }
        debug(session, reason, 0, 0);
    }

    /**
     * A HITL missile with a remote view starts its operator's session as it enters the level, within
     * the weapon's control distance.
     */
    @SubscribeEvent
    public static void onMissileJoin(EntityJoinLevelEvent event) {
        // Runs only where m_5776_ is false and the missile's guidance is HITL, using that
        // guidance's remote view settings and control distance as the range.
        if (!event.getLevel().m_5776_()
                && event.getEntity() instanceof RVP_MissileEntity missile
                && missile.rvp$isHitlActive()
                && missile.rvp$isRemoteHitlConfigured()
                && missile.getResolvedWeaponConfig().getGuidanceData() instanceof RVP_GuidanceDataHITL hitl)
            start(missile, hitl.getHitlRemoteView(), hitl.getHitlMaxControlDist());
    }

    /**
     * Finishes the session without notifying, since the player is leaving.
     */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player))
            return;

        State state = STATES.get(player.f_8924_);
        Session session = state == null ? null : state.sessions.remove(player.m_20148_());
        if (session != null) {
            finish(session, "logout", false);
        }
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        // Drops the server's State without finishing sessions or releasing tickets.
        STATES.remove(event.getServer());
    }

    /**
     * Logs only while the HITL debug flag is enabled; loaded and sent are this tick's new tickets
     * and chunk packets.
     */
    private static void debug(Session session, String action, int loaded, int sent) {
        if (RVP_DebugFlags.HITL.isEnabled()) {
            LogUtils.getLogger().info(
                    "[RVP-HITL-STREAM] action={} session={} missile={} center={},{} radius={} sent={} entities={} newTickets={} packets={}",
                    action, session.id, session.missile.m_19879_(),
                    session.window.x(), session.window.z(), session.radius,
                    session.sent.size(), session.entities.size(), loaded, sent);
        }
    }

    /**
     * Used both in the desired set and as the ticket map key, so equal level and chunk pairs
     * collapse to one entry.
     */
    private record LeaseKey(ServerLevel level, long chunk) {
    }

    /**
     * Sessions are kept in insertion order; each ticket maps to the counter value at its last
     * issue, and rotation only grows.
     */
    private static final class State {
        final Map<UUID, Session> sessions = new LinkedHashMap<>();
        final Map<LeaseKey, Long> tickets = new HashMap<>();
        int rotation;
    }

    /**
     * The random id links heartbeats and packets to this session. missile can be replaced; sent
     * holds packed chunk positions already delivered; entities holds the ids from the last
     * refresh.
     */
    private static final class Session {
        final UUID id = UUID.randomUUID();
        final ServerPlayer player;
        RVP_MissileEntity missile;
        final ServerLevel level;
        final RVP_HitlRemoteViewData config;
        final int radius;
        final double range;
        long lastHeartbeat;
        RVP_HitlRemoteWindow window;
        List<Long> leases = List.of();
        final Set<Long> sent = new HashSet<>();
        Set<Integer> entities = Set.of();

        Session(ServerPlayer player, RVP_MissileEntity missile, RVP_HitlRemoteViewData config, int radius, double range) {
            this.player = player;
            this.missile = missile;
            this.level = (ServerLevel) missile.m_9236_();
            this.config = config;
            this.radius = radius;
            this.range = range;
            // Starting the heartbeat clock at creation gives the client the full timeout to send
            // its first heartbeat.
            this.lastHeartbeat = level.m_46467_();
            this.window = new RVP_HitlRemoteWindow(
                    missile.m_146902_().f_45578_, missile.m_146902_().f_45579_, radius);
        }
    }
}
