/*
 * Turns vehicle weapon fire into short-lived light blocks set in nearby air, and later writes the
 * original state back, keeping a per-level saved record of each change. Fire events call request,
 * which only checks input and appends to a static per-level queue. At the end of each server level
 * tick, old entries are rolled back first, and then up to four queued requests are placed. Each
 * placement saves the record to disk and reads it back before the block is set. Block place and
 * break events drop records at their position, and chunk load, level unload and server stop start
 * rollback passes.
 */
package org.zenmerio.rvp.server.light;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.SharedConstants;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;
import org.zenmerio.rvp.config.RVP_LightingConfig;
import org.zenmerio.rvp.light.RVP_LightParameters;
import org.zenmerio.rvp.util.RVP_WeaponResolveHelper;
import org.zenmerio.rvp.weapon.visual.RVP_FiringMuzzleResolver;
import org.zenmerio.vehicle.api.event.VehicleFireEvent;
import org.zenmerio.vehicle.vehicle.weapon.AbstractVehicleWeapon;

/**
 * 短方块光源完整生命周期。
 *
 * <p>请求阶段不读写世界；服务端 tick 才寻找可承载空气并放置光源。SavedData 在每次修改后同步标脏，
 * 不能只依赖世界保存，避免死服或崩溃时把游戏修改后的原方块覆盖回旧状态。</p>
 */
@Mod.EventBusSubscriber(modid = "ywzj_rvp", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RVP_DynamicBlockLightManager extends SavedData {
    private static final String DATA_NAME = "rvp_dynamic_block_lights";
    /**
     * Only this many requests are placed per tick; the rest are dropped with the queue because the
     * tick removes the whole list.
     */
    private static final int MAX_REQUESTS_PER_TICK = 4;
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Shared across all levels and keyed by level; cleared on level unload and server stop so no
     * stale level stays referenced.
     */
    private static final Map<ServerLevel, List<Request>> PENDING = new HashMap<>();

    /**
     * Keyed by position so one block has at most one record; insertion order makes expire and save
     * walk oldest first.
     */
    private final Map<BlockPos, RVP_DynamicBlockLightEntry> entries = new LinkedHashMap<>();

    private record Request(Vec3 position, RVP_LightParameters parameters) {
    }

    /**
     * Rejects disabled or empty parameters and any non-finite position component, so only usable
     * requests reach the tick.
     */
    public static void request(ServerLevel level, Vec3 position, RVP_LightParameters parameters) {
        if (!RVP_LightingConfig.blockLightEnabled()
                || parameters == null
                || !parameters.enabled()
                || parameters.blockLightLevel() <= 0
                || parameters.radius() <= 0.0F
                || parameters.intensity() <= 0.0F
                || position == null
                || !Double.isFinite(position.f_82479_)
                || !Double.isFinite(position.f_82480_)
                || !Double.isFinite(position.f_82481_)) {
            return;
        }
        // The queue length per level is capped by the same maxBlockLights limit that place applies
        // to stored entries.
        List<Request> queue = PENDING.computeIfAbsent(level, ignored -> new ArrayList<>());
        // 超限丢弃最新请求，不替换已放置光源，保证配置的上限是真实硬上限。
        if (queue.size() < RVP_LightingConfig.maxBlockLights()) {
            queue.add(new Request(position, parameters));
        }
    }

    /**
     * Returns this level's saved instance under DATA_NAME, built through load from stored data or
     * through the constructor when none exists.
     */
    private static RVP_DynamicBlockLightManager get(ServerLevel level) {
        return level.m_8895_().m_164861_(
                RVP_DynamicBlockLightManager::load,
                RVP_DynamicBlockLightManager::new,
                DATA_NAME
        );
    }

    /**
     * Renews a nearby light if there is one; otherwise it tries to fill the first acceptable air
     * candidate around the center. It places at most one block per request.
     */
    private void place(ServerLevel level, Request request) {
        BlockPos center = BlockPos.m_274446_(request.position());
        long now = level.m_46467_();
        // The request duration is capped by the configured maximum lifetime.
        int duration = Math.min(request.parameters().durationTicks(), RVP_LightingConfig.maxBlockLifetime());

        for (RVP_DynamicBlockLightEntry entry : entries.values()) {
            // A live light within the 4.0 measure whose chunk is loaded and still holds the placed
            // state is renewed rather than doubled. The new record keeps created, so the 40-tick
            // cap from creation still applies. The method returns straight after the put, so the
            // walk over values does not go on.
            if (entry.position().m_123331_(center) <= 4.0D
                    && level.m_46805_(entry.position())
                    && entry.owns(level.m_8055_(entry.position()))) {
                entries.put(entry.position(), new RVP_DynamicBlockLightEntry(
                        entry.position(),
                        entry.original(),
                        entry.placed(),
                        RVP_BlockLightRecovery.renewedExpiry(entry.created(),
                                entry.expires(), now, duration),
                        entry.created()));
                m_77762_();
                return;
            }
        }

        // Renewal is still allowed at the limit, but no new block is added.
        if (entries.size() >= RVP_LightingConfig.maxBlockLights()) {
            return;
        }

        // The first candidate that passes every check is used, and the loop ends after that one
        // attempt whether it succeeds or not.
        for (BlockPos candidate : BlockPos.m_121925_(center, 2, 2, 2)) {
            // Skips candidates that fail the level check, sit in an unloaded chunk or lie outside
            // the world border.
            if (level.m_151570_(candidate) || !level.m_46805_(candidate)
                    || !level.m_6857_().m_61937_(candidate)) {
                continue;
            }
            BlockState original = level.m_8055_(candidate);
            // 只占用真实空气，避免把矿石、水、容器或其他可交互方块替换掉。
            if (!original.m_60795_() || !original.m_60819_().m_76178_()) {
                continue;
            }
            // A separate position is stored because it becomes both a map key and a record field.
            BlockPos immutable = candidate.m_7949_();
            // The light level is clamped to 1..15, so a request for 20 places 15.
            BlockState placed = Blocks.f_152480_.m_49966_()
                    .m_61124_(LightBlock.f_153657_, Math.max(1, Math.min(15, request.parameters().blockLightLevel())));
            RVP_DynamicBlockLightEntry entry = new RVP_DynamicBlockLightEntry(
                    immutable, original, placed, now + duration, now);
            // The record is added and saved before the world is changed, so a crash after the
            // block write still leaves the original state on disk.
            entries.put(immutable, entry);
            m_77762_();
            // If the saved record cannot be read back, it is removed and no block is written.
            if (!persistAndVerify(level, entry)) {
                entries.remove(immutable);
                m_77762_();
                return;
            }
            // Flag 2 is passed to the block write; a true result keeps the record, and a false one
            // discards it because nothing was changed.
            if (level.m_7731_(immutable, placed, 2)) {
                return;
            }
            entries.remove(immutable);
            m_77762_();
            return;
        }
    }

    /**
     * With force, every entry counts as expired; otherwise only those whose expiry tick has
     * passed. The current state is read only for loaded chunks, so unloaded ones stay as
     * WAIT_FOR_CHUNK. Restore writes the original state with flag 2.
     */
    private void expire(ServerLevel level, boolean force) {
        Iterator<RVP_DynamicBlockLightEntry> iterator = entries.values().iterator();
        while (iterator.hasNext()) {
            RVP_DynamicBlockLightEntry entry = iterator.next();
            boolean chunkLoaded = level.m_46805_(entry.position());
            RVP_BlockLightRecovery.Result result = RVP_BlockLightRecovery.recover(
                    chunkLoaded,
                    force || entry.expires() <= level.m_46467_(),
                    entry.placed(),
                    entry.original(),
                    chunkLoaded ? level.m_8055_(entry.position()) : null,
                    original -> level.m_7731_(entry.position(), original, 2)
            );
            // Removal goes through the iterator, so entries can be dropped during the walk.
            if (result.release()) {
                iterator.remove();
                m_77762_();
            }
        }
    }

    /**
     * Runs once per tick, in the END phase and on server levels only. Expiry runs before placing,
     * so turning the config off rolls lights back in the same tick that stops new ones.
     */
    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) {
            return;
        }
        RVP_DynamicBlockLightManager manager = get(level);
        // 配置被关闭时不再安排新光源，但必须在同一 tick 无条件回滚旧光源。
        manager.expire(level, !RVP_LightingConfig.blockLightEnabled());
        // Taking the queue out of the map means requests left over after the first four are
        // discarded rather than carried to the next tick.
        List<Request> queue = PENDING.remove(level);
        if (queue == null || !RVP_LightingConfig.blockLightEnabled()) {
            return;
        }
        // An exception stops the rest of this tick's placements, but rollback still runs on the
        // next tick.
        for (int index = 0; index < Math.min(queue.size(), MAX_REQUESTS_PER_TICK); index++) {
            try {
                manager.place(level, queue.get(index));
            } catch (RuntimeException exception) {
                // 单个实体、世界事件或第三方阻挡引发异常时不能牵连整世界定时器；
                // 停止本轮后续放置，已有光源仍由下一 tick 的独立回滚阶段处理。
                LOGGER.warn("RVP 真实光请求失败，已跳过本 tick 后续光源", exception);
                return;
            }
        }
    }

    /**
     * Only server-side fire with block lights enabled is used. The weapon must resolve to a
     * caliber of at least 45.0. Each firing muzzle then sends one request with the same
     * parameters.
     */
    @SubscribeEvent
    public static void onFire(VehicleFireEvent.Post event) {
        if (event.isClientSide() || !(event.getVehicle().m_9236_() instanceof ServerLevel level)
                || !RVP_LightingConfig.blockLightEnabled()) {
            return;
        }
        AbstractVehicleWeapon<?> controlledWeapon = RVP_WeaponResolveHelper.unwrap(event.getWeapon());
        RVP_LightParameters parameters = RVP_FiringMuzzleResolver.lightParameters(controlledWeapon);
        // 同 tick 来自不同实体/口径的多套事件，以及一次请求内的多个发射源，
        // 都由同一个 PENDING 队列受全局上限约束；本层只拒绝无效来源。
        if (parameters == null || controlledWeapon == null || parameters.blockLightLevel() <= 0
                || RVP_FiringMuzzleResolver.resolveCaliber(controlledWeapon, false) < 45.0F) {
            return;
        }
        for (RVP_FiringMuzzleResolver.MuzzleContext muzzle : RVP_FiringMuzzleResolver.resolveFiringMuzzleContexts(controlledWeapon.getWeaponUnit())) {
            request(level, muzzle.position(), parameters);
        }
    }

    /**
     * Runs last and only when the event is not canceled. A record at the new block's position is
     * dropped without restoring, so the newly placed block stays.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (!event.isCanceled() && event.getLevel() instanceof ServerLevel level) {
            RVP_DynamicBlockLightManager manager = get(level);
            if (manager.entries.remove(event.getPos()) != null) {
                manager.m_77762_();
            }
        }
    }

    /**
     * The same rule applies to breaking: the record is forgotten so rollback never writes over
     * what the break left.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (!event.isCanceled() && event.getLevel() instanceof ServerLevel level) {
            RVP_DynamicBlockLightManager manager = get(level);
            if (manager.entries.remove(event.getPos()) != null) {
                manager.m_77762_();
            }
        }
    }

    /**
     * Runs the non-forced expire as a task on the server executor, outside the load event, so
     * expired records waiting on this chunk can be restored.
     */
    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        if (event.getLevel() instanceof ServerLevel level) {
            level.m_7654_().execute(() -> get(level).expire(level, false));
        }
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) {
            // Queued requests are dropped, all loaded lights are rolled back at once and the data
            // is saved; records in unloaded chunks stay saved for a later load.
            PENDING.remove(level);
            get(level).expire(level, true);
            level.m_8895_().m_78151_();
        }
    }

    /**
     * Does the same as level unload, for every level, as the server stops.
     */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        PENDING.clear();
        for (ServerLevel level : event.getServer().m_129785_()) {
            get(level).expire(level, true);
            level.m_8895_().m_78151_();
        }
    }

    /**
     * Reads at most 128 entries from the list of compound tags (type 10). It keeps only records
     * whose original is air and whose placed state is the light block. Both times become
     * Long.MIN_VALUE, so the next expire treats each one as expired. Renewal cannot revive them
     * either: min(MIN_VALUE + 40, …) stays far below the current time.
     */
    private static RVP_DynamicBlockLightManager load(CompoundTag tag) {
        RVP_DynamicBlockLightManager manager = new RVP_DynamicBlockLightManager();
        ListTag list = tag.m_128437_("entries", 10);
        for (int index = 0; index < Math.min(list.size(), 128); index++) {
            CompoundTag entryTag = list.m_128728_(index);
            BlockPos position = BlockPos.m_122022_(entryTag.m_128454_("position"));
            BlockState original = NbtUtils.m_247651_(
                    BuiltInRegistries.f_256975_.m_255303_(), entryTag.m_128469_("original"));
            BlockState placed = NbtUtils.m_247651_(
                    BuiltInRegistries.f_256975_.m_255303_(), entryTag.m_128469_("placed"));
            // 读档后的条目立即视为过期，等待下一次回滚。
            if (original.m_60795_() && placed.m_60713_(Blocks.f_152480_)) {
                manager.entries.put(position, new RVP_DynamicBlockLightEntry(
                        position, original, placed, Long.MIN_VALUE, Long.MIN_VALUE));
            }
        }
        return manager;
    }

    /**
     * Stores only position and the two states through encodeEntry; the times are not saved, which
     * is why load marks entries expired.
     */
    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (RVP_DynamicBlockLightEntry entry : entries.values()) {
            list.add(encodeEntry(entry));
        }
        tag.m_128365_("entries", list);
        return tag;
    }

    /**
     * Saves the storage, reads the file back under DATA_NAME with the current data version, and
     * looks for an entry equal to the expected encoding. It returns true only on an exact match;
     * an I/O or runtime failure gives false.
     */
    private boolean persistAndVerify(ServerLevel level, RVP_DynamicBlockLightEntry expected) {
        level.m_8895_().m_78151_();
        try {
            CompoundTag written = level.m_8895_()
                    .m_78158_(DATA_NAME, SharedConstants.m_183709_().m_183476_().m_193006_());
            // The saved list sits under the "data" compound of the read file.
            ListTag entries = written.m_128469_("data").m_128437_("entries", 10);
            CompoundTag encoded = encodeEntry(expected);
            for (int index = 0; index < entries.size(); index++) {
                if (encoded.equals(entries.m_128728_(index))) {
                    return true;
                }
            }
            LOGGER.warn("RVP 真实光恢复凭据回读不一致，取消该次临时方块写入：{}", expected.position());
        } catch (IOException | RuntimeException exception) {
            // 凭据不可读时不放置任何方块，避免修改成功但崩溃后永久丢失原始状态。
            LOGGER.warn("RVP 真实光恢复凭据无法回读，取消该次临时方块写入", exception);
        }
        return false;
    }

    /**
     * Packs the position into a long and stores both states as compounds. persistAndVerify
     * compares records in this same form.
     */
    private static CompoundTag encodeEntry(RVP_DynamicBlockLightEntry entry) {
        CompoundTag encoded = new CompoundTag();
        encoded.m_128356_("position", entry.position().m_121878_());
        encoded.m_128365_("original", NbtUtils.m_129202_(entry.original()));
        encoded.m_128365_("placed", NbtUtils.m_129202_(entry.placed()));
        return encoded;
    }
}
