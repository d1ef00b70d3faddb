/*
 * Holds, on the client, a single HITL session of chunks streamed by the server for a missile, so
 * terrain near the missile can exist where the player's own chunk cache has none. accept starts,
 * moves or ends the session from S2CHitlRemoteView, and acceptChunk fills the chunks that fall
 * inside the session window. Hooks such as lookup, afterNativePacket, forgetNative and
 * replaceRemoteBiomes let vanilla chunk handling fall back to, or take over from, those remote
 * chunks. Native chunks win wherever both exist. onTick ages the session, sends a heartbeat every
 * 10 ticks and ends it when the level or the active missile changes. prepareTerrain repositions
 * renderer terrain around the camera while the remote view applies.
 */
package org.zenmerio.rvp.client.hitl;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.ViewArea;
import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.EmptyLevelChunk;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.zenmerio.rvp.client.state.RVP_ClientHitlState;
import org.zenmerio.rvp.entity.projectile.RVP_MissileEntity;
import org.zenmerio.rvp.hitl.RVP_HitlRemoteWindow;
import org.zenmerio.rvp.network.RVP_Network;
import org.zenmerio.rvp.network.hitl.C2SHitlRemoteHeartbeat;
import org.zenmerio.rvp.network.hitl.S2CHitlRemoteChunk;
import org.zenmerio.rvp.network.hitl.S2CHitlRemoteView;

@Mod.EventBusSubscriber(modid = "ywzj_rvp", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RVP_ClientHitlRemoteView {
    /**
     * The single active session, or null. Each method copies it into a local first, so one call
     * keeps working on one session even if clear nulls the field in between.
     */
    private static volatile Session current;
    // Set while querying the vanilla chunk cache so lookup() does not substitute remote chunks
    private static final ThreadLocal<Boolean> NATIVE_LOOKUP = ThreadLocal.withInitial(() -> false);
    /**
     * The view area and camera section seen by the last prepareTerrain call. A change in any of
     * them is reported as movement, and the starting values make the first call count as moved.
     */
    private static ViewArea lastArea;
    private static int lastX = Integer.MIN_VALUE;
    private static int lastY = Integer.MIN_VALUE;
    private static int lastZ = Integer.MIN_VALUE;
    /**
     * Set after a frame that used remote terrain, so leaving remote mode resets the renderer only
     * once.
     */
    private static boolean terrainWasRemote;

    private RVP_ClientHitlRemoteView() {
    }

    public static void accept(S2CHitlRemoteView message) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Messages for a dimension other than the current level's are ignored.
        if (minecraft.f_91073_ == null
                || !minecraft.f_91073_.m_46472_().m_135782_().equals(message.dimension())) return;

        Session session = current;
        // An inactive message clears the session only if its id matches the current one, but it
        // ends the feed for its missile id in every case.
        if (!message.active()) {
            if (session != null && session.id.equals(message.session())) clear(false);
            RVP_ClientHitlState.endFeed(message.missileId());
            return;
        }
        // A new session id releases every chunk of the old session before the new session becomes
        // current.
        if (session == null || !session.id.equals(message.session())) {
            clear(false);
            session = new Session(message, minecraft.f_91073_);
            current = session;
        }
        // The window is rebuilt on every active message, so the server can move or resize it. The
        // loop below walks a copy of the key set because release removes entries from the map.
        session.window = new RVP_HitlRemoteWindow(message.x(), message.z(), message.radius());
        // Drop chunks that fell outside the new window
        for (Long key : new ArrayList<>(session.chunks.keySet()))
            if (!session.window.contains(key)) release(session, key);
    }

    public static void acceptChunk(S2CHitlRemoteChunk message) {
        Session session = current;
        Minecraft minecraft = Minecraft.m_91087_();
        // Chunks for a stale session, or for a level that has since been replaced, are dropped.
        if (session == null || session.level != minecraft.f_91073_ || !session.id.equals(message.session()))
            return;
        var packet = message.chunk();
        int x = packet.m_195717_();
        int z = packet.m_195718_();
        // Chunks outside the current window are ignored, and so is everything while m_91403_ is
        // null, because that object is later cast to RVP_HitlClientLightAccess.
        if (!session.window.contains(x, z) || minecraft.m_91403_() == null) return;
        long key = ChunkPos.m_45589_(x, z);
        // A native chunk already at this position is reused and filled in place. Failing that, the
        // session's remote chunk is reused, or else a new LevelChunk is made. Even a native chunk
        // is stored in the session map, so holds() becomes true for it.
        LevelChunk real = nativeChunk(session.level, x, z);
        LevelChunk chunk = real != null ? real : session.chunks.get(key);
        boolean fresh = chunk == null;
        if (fresh) chunk = new LevelChunk(session.level, new ChunkPos(x, z));

        var data = packet.m_195719_();
        chunk.m_187971_(data.m_195656_(), data.m_195678_(), data.m_195657_(x, z));
        session.chunks.put(key, chunk);
        session.level.m_171649_(chunk.m_7697_());
        // Only a newly created chunk posts ChunkEvent.Load; reused chunks were already announced.
        if (fresh) MinecraftForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, false));
        LevelChunk ready = chunk;
        var light = (RVP_HitlClientLightAccess) minecraft.m_91403_();
        // Light is applied later, only if the chunk is still the one held by this session
        session.level.m_194171_(() -> {
            // The light is skipped if the session was cleared meanwhile or the key now maps to
            // another chunk, for example after afterNativePacket swapped in a native one.
            if (current == session && session.chunks.get(key) == ready) {
                light.rvp$applyRemoteLight(x, z, packet.m_195720_());
                light.rvp$enableRemoteLight(ready, x, z);
            }
        });
    }

    public static LevelChunk lookup(ClientLevel level, int x, int z, LevelChunk original) {
        Session session = current;
        // A non-empty original always comes back unchanged. Only a null or EmptyLevelChunk result
        // on the session's level can be replaced by a remote chunk.
        if (session == null || session.level != level || original != null && !(original instanceof EmptyLevelChunk))
            return original;
        // nativeChunk sets this flag so that it sees the vanilla answer and can tell native chunks
        // from remote ones.
        if (NATIVE_LOOKUP.get()) return original;
        LevelChunk chunk = session.chunks.get(ChunkPos.m_45589_(x, z));
        return chunk == null ? original : chunk;
    }

    public static LevelChunk afterNativePacket(ClientLevel level, int x, int z, FriendlyByteBuf buffer,
                                                CompoundTag heightmaps,
                                                Consumer<ClientboundLevelChunkPacketData.BlockEntityTagOutput> output,
                                                LevelChunk replaced) {
        Session session = current;
        long key = ChunkPos.m_45589_(x, z);
        // Positions the session does not hold pass the vanilla result straight through.
        if (session == null || session.level != level || !session.chunks.containsKey(key)) return replaced;
        // If vanilla produced a chunk, it takes over the slot in the session map, so later lookups
        // and the deferred light check see the native chunk.
        if (replaced != null) {
            session.chunks.put(key, replaced);
            return replaced;
        }
        // Otherwise the native packet data is read into the remote chunk, which is returned in
        // place of vanilla's null.
        LevelChunk chunk = session.chunks.get(key);
        chunk.m_187971_(buffer, heightmaps, output);
        level.m_171649_(chunk.m_7697_());
        return chunk;
    }

    public static boolean holds(ClientLevel level, int x, int z) {
        Session session = current;
        return session != null && session.level == level && session.chunks.containsKey(ChunkPos.m_45589_(x, z));
    }

    /**
     * Returns true whenever the position is held, even if the session has been cleared by the time
     * it is read again below. After m_104455_ on the chunk cache, the remote chunk, if present, is
     * registered again and announced with ChunkEvent.Load.
     */
    public static boolean forgetNative(ClientLevel level, int x, int z) {
        if (!holds(level, x, z)) return false;
        level.m_7726_().m_104455_(x, z);
        Session session = current;
        LevelChunk remote = session == null ? null : session.chunks.get(ChunkPos.m_45589_(x, z));
        if (remote == null) return true;
        level.m_171649_(remote.m_7697_());
        MinecraftForge.EVENT_BUS.post(new ChunkEvent.Load(remote, false));
        return true;
    }

    public static boolean replaceRemoteBiomes(ClientLevel level, int x, int z, FriendlyByteBuf buffer) {
        // The buffer is read into the remote chunk only when no native chunk exists there; false
        // means the position is not remote-only.
        if (!holds(level, x, z) || nativeChunk(level, x, z) != null) return false;
        current.chunks.get(ChunkPos.m_45589_(x, z)).m_274381_(buffer);
        return true;
    }

    /**
     * Each call with the session's missile id counts one missing tick, and calls return true up to
     * a count of 60. The 61st call since onTick last reset the count returns false.
     */
    public static boolean waitForMissile(int id) {
        Session session = current;
        return session != null && session.missileId == id && ++session.missingTicks <= 60;
    }

    public static void onEnter(int id) {
        Session session = current;
        // Entering a different missile ends the session and notifies the server; the same id keeps
        // it.
        if (session != null && session.missileId != id) clear(true);
    }

    public static void clear(boolean notify) {
        Session session = current;
        if (session == null) return;
        // current is nulled before chunks are released, so the hooks stop handing out remote
        // chunks while they are being unloaded.
        current = null;
        if (notify && Minecraft.m_91087_().m_91403_() != null)
            RVP_Network.CHANNEL.sendToServer(new C2SHitlRemoteHeartbeat(session.id, true));
        for (Long key : new ArrayList<>(session.chunks.keySet())) release(session, key);
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Session session = current;
        if (session == null) return;
        Minecraft minecraft = Minecraft.m_91087_();
        // A changed level or a missing player ends the session without notifying the server.
        if (minecraft.f_91073_ != session.level || minecraft.f_91074_ == null) {
            clear(false);
            return;
        }
        session.age++;
        if (RVP_ClientHitlState.getActiveMissileId() != session.missileId) {
            // The age check counts from session creation. For example, a mismatch seen at age 5
            // keeps the session until the tick where age reaches 21.
            if (session.age > 20) clear(true);
            return;
        }
        RVP_MissileEntity missile = RVP_ClientHitlState.resolveActiveMissile(minecraft);
        if (missile != null) {
            // A resolved missile whose UUID differs from the session's ends both the session and
            // the feed.
            if (!missile.m_20148_().equals(session.missileUuid)) {
                clear(true);
                RVP_ClientHitlState.endFeed(session.missileId);
                return;
            }
            // Resetting the count restarts the 60-call allowance of waitForMissile.
            session.missingTicks = 0;
        }
        // A heartbeat goes out at ages 10, 20, 30 and so on.
        if (session.age % 10 == 0)
            RVP_Network.CHANNEL.sendToServer(new C2SHitlRemoteHeartbeat(session.id, false));
    }

    public static void prepareTerrain(LevelRenderer renderer, Camera camera) {
        Session session = current;
        Minecraft minecraft = Minecraft.m_91087_();
        // Remote terrain needs the session's level, a player, the session's missile as the active
        // one, and the m_92176_().m_90612_() test on the options to pass.
        boolean remote = session != null && minecraft.f_91073_ == session.level
                && minecraft.f_91074_ != null
                && RVP_ClientHitlState.getActiveMissileId() == session.missileId
                && minecraft.f_91066_.m_92176_().m_90612_();
        if (!remote) {
            // Leaving remote mode calls m_109818_ once and forgets the last area.
            if (terrainWasRemote) renderer.m_109818_();
            terrainWasRemote = false;
            lastArea = null;
            return;
        }
        var access = (RVP_HitlTerrainAccess) renderer;
        // A view distance in the terrain access that differs from the options triggers the same
        // m_109818_ call.
        if (access.rvp$viewDistance() != minecraft.f_91066_.m_193772_()) renderer.m_109818_();
        ViewArea area = access.rvp$viewArea();
        if (area == null) return;
        Vec3 lens = camera.m_90583_();
        int x = SectionPos.m_175552_(lens.f_82479_);
        int y = SectionPos.m_175552_(lens.f_82480_);
        int z = SectionPos.m_175552_(lens.f_82481_);
        // moved is false while the camera stays in the same section of the same view area, so
        // movement within one section does not count.
        boolean moved = area != lastArea || x != lastX || y != lastY || z != lastZ;
        access.rvp$positionTerrain(lens, minecraft.f_91074_.m_20182_(), moved);
        lastArea = area;
        lastX = x;
        lastY = y;
        lastZ = z;
        terrainWasRemote = true;
    }

    /**
     * Asks the vanilla chunk cache directly, with EmptyLevelChunk treated as no chunk. The
     * previous flag value is restored in finally, so a nested call leaves the outer call's flag
     * intact.
     */
    private static LevelChunk nativeChunk(ClientLevel level, int x, int z) {
        boolean previous = NATIVE_LOOKUP.get();
        NATIVE_LOOKUP.set(true);
        try {
            LevelChunk chunk = level.m_7726_().m_62227_(x, z, false);
            return chunk instanceof EmptyLevelChunk ? null : chunk;
        } finally {
            NATIVE_LOOKUP.set(previous);
        }
    }

    private static void release(Session session, long key) {
        LevelChunk chunk = session.chunks.remove(key);
        // The map entry is removed first. Nothing else happens if the chunk was absent or the
        // level has changed.
        if (chunk == null || Minecraft.m_91087_().f_91073_ != session.level) return;
        // When a native chunk occupies the slot, it is left loaded and only the map entry goes.
        if (nativeChunk(session.level, ChunkPos.m_45592_(key), ChunkPos.m_45602_(key)) != null) return;
        MinecraftForge.EVENT_BUS.post(new ChunkEvent.Unload(chunk));
        session.level.m_104665_(chunk);
        // Clear the remote light data unless a native chunk has taken the slot meanwhile
        session.level.m_194171_(() -> {
            LevelLightEngine engine;
            if (session.level.m_7726_().m_62227_(
                    ChunkPos.m_45592_(key), ChunkPos.m_45602_(key), false) != null) return;
            ChunkPos position;
            (engine = session.level.m_5518_()).m_9335_(position = new ChunkPos(key), false);
            for (int section = engine.m_164447_(); section < engine.m_164448_(); section++) {
                long pos = SectionPos.m_123196_(position, section);
                engine.m_284126_(LightLayer.BLOCK, pos, null);
                engine.m_284126_(LightLayer.SKY, pos, null);
            }
            for (int section = session.level.m_151560_(); section < session.level.m_151561_(); section++)
                engine.m_6191_(SectionPos.m_123196_(position, section), true);
        });
    }

    /**
     * State of one session. Chunks are keyed by the long packed from ChunkPos.m_45589_(x, z),
     * which release unpacks again with m_45592_ and m_45602_.
     */
    private static final class Session {
        final UUID id;
        final UUID missileUuid;
        final int missileId;
        final ClientLevel level;
        volatile RVP_HitlRemoteWindow window;
        final Map<Long, LevelChunk> chunks = new ConcurrentHashMap<>();
        /**
         * age counts END-phase client ticks since creation; missingTicks counts waitForMissile
         * calls since the missile was last resolved in onTick.
         */
        int age;
        int missingTicks;

        Session(S2CHitlRemoteView message, ClientLevel level) {
            this.id = message.session();
            this.missileUuid = message.missileUuid();
            this.missileId = message.missileId();
            this.level = level;
            this.window = new RVP_HitlRemoteWindow(message.x(), message.z(), message.radius());
        }
    }
}
