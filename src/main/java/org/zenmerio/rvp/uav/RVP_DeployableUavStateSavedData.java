/*
 * Keeps, for each parent UUID, the state of one deployable child: a selected option guarded by a
 * revision counter, a cooldown end measured in game time, the linked child with its option and
 * cooldown length, and a lock reason; it also keeps return requests keyed by player. Static
 * helpers fetch the shared instance with get and pass in the current game time. A parent normally
 * moves through selectOption while idle, then recordDeployment, then beginTermination or
 * startCooldown, then finishTermination, which unlinks the child only once no pending return names
 * it. load and m_7176_ read and write the same NBT keys.
 */
package org.zenmerio.rvp.uav;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

public final class RVP_DeployableUavStateSavedData extends SavedData {
    /**
     * deployed is true while a child is linked, and lockedReason is empty when nothing blocks
     * selection.
     */
    public record StateSnapshot(
            String selectedOptionId,
            long revision,
            int remainingCooldownTick,
            boolean deployed,
            String lockedReason) {
    }

    private static final String DATA_NAME = "rvp_deployable_uav_state";

    private final Map<UUID, Entry> entries = new HashMap<>();
    /**
     * Keyed by player UUID; each request tag must carry "child" and "parent" or load drops it.
     */
    private final Map<UUID, CompoundTag> pendingReturns = new HashMap<>();

    /**
     * revision goes up on each visible change and serves as the check value in selectOption;
     * cooldownEndGameTime is an absolute game time; deploymentCooldownTick is stored at deployment
     * and applied at termination; cooldownStartedForChild stops the cooldown from being started
     * twice for one child.
     */
    private static final class Entry {
        String selectedOptionId = "";
        long revision;
        long cooldownEndGameTime;
        UUID childUuid;
        String deploymentOptionId = "";
        int deploymentCooldownTick;
        boolean cooldownStartedForChild;
        String lockReason = "";
    }

    private RVP_DeployableUavStateSavedData() {
    }

    public void putPendingReturn(UUID player, CompoundTag request) {
        this.pendingReturns.put(player, request.m_6426_());
        m_77762_();
    }

    public void clearPendingReturn(UUID player) {
        if (this.pendingReturns.remove(player) != null) m_77762_();
    }

    /**
     * Builds a new map, so callers that add or remove keys do not change the stored requests.
     */
    public Map<UUID, CompoundTag> pendingReturns() {
        HashMap<UUID, CompoundTag> copy = new HashMap<>();
        this.pendingReturns.forEach((player, value) -> copy.put(player, value.m_6426_()));
        return copy;
    }

    public boolean isTerminating(UUID child) {
        // Scans every entry, so the cost grows with the number of parents.
        return this.entries.values().stream().anyMatch(entry -> child.equals(entry.childUuid) && entry.cooldownStartedForChild);
    }

    public boolean hasPendingReturn(UUID child) {
        // Matches on the "child" field inside each request, not on the player key, so any player's
        // request can hold a child back.
        return this.pendingReturns.values().stream().anyMatch(tag -> tag.m_128403_("child") && child.equals(tag.m_128342_("child")));
    }

    // Parents whose child is terminating and no longer waits on a pending return.
    public Map<UUID, UUID> readyTerminations() {
        HashMap<UUID, UUID> ready = new HashMap<>();
        this.entries.forEach((parent, entry) -> {
            if (entry.childUuid != null && entry.cooldownStartedForChild && !hasPendingReturn(entry.childUuid)) ready.put(parent, entry.childUuid);
        });
        return ready;
    }

    public static RVP_DeployableUavStateSavedData get(ServerLevel level) {
        // The passed level is used only to reach m_7654_().m_129783_(), so every level that leads
        // there shares one instance; load rebuilds it from saved NBT and the private constructor
        // makes an empty one.
        return level.m_7654_().m_129783_().m_8895_().m_164861_(RVP_DeployableUavStateSavedData::load, RVP_DeployableUavStateSavedData::new, DATA_NAME);
    }

    public static StateSnapshot snapshot(ServerLevel level, UUID parentUuid, String defaultOptionId) {
        return get(level).getSnapshot(parentUuid, defaultOptionId, level.m_7654_().m_129783_().m_46467_());
    }

    public static boolean select(ServerLevel level, UUID parentUuid, String optionId, long expectedRevision) {
        return get(level).selectOption(parentUuid, optionId, expectedRevision, level.m_7654_().m_129783_().m_46467_());
    }

    public static int remainingCooldown(ServerLevel level, UUID parentUuid) {
        // The default option does not matter here because only the cooldown field is read.
        return snapshot(level, parentUuid, "").remainingCooldownTick();
    }

    public static void startCooldown(ServerLevel level, UUID parentUuid, int cooldownTick) {
        // A null level or parent, or a zero or negative length, leaves the state untouched.
        if (level == null || parentUuid == null || cooldownTick <= 0) return;
        get(level).startCooldown(parentUuid, level.m_7654_().m_129783_().m_46467_(), cooldownTick);
    }

    public static boolean recordDeployment(ServerLevel level, UUID parentUuid, UUID childUuid, String optionId, int cooldownTick) {
        // The cooldown check lives only in this helper; the instance method further down accepts a
        // deployment during a cooldown.
        if (remainingCooldown(level, parentUuid) > 0) return false;
        return get(level).recordDeployment(parentUuid, childUuid, optionId, cooldownTick);
    }

    @Nullable
    public static String getDeploymentOptionId(ServerLevel level, UUID parentUuid, UUID childUuid) {
        return get(level).getDeploymentOptionId(parentUuid, childUuid);
    }

    public static boolean beginTermination(ServerLevel level, UUID parentUuid, UUID childUuid, String reason) {
        return get(level).beginTermination(parentUuid, childUuid, reason, level.m_7654_().m_129783_().m_46467_());
    }

    public static boolean finishTermination(ServerLevel level, UUID parentUuid, UUID childUuid) {
        return get(level).finishTermination(parentUuid, childUuid);
    }

    /**
     * parentVehicleId is not used; the result depends only on the parent and the default.
     */
    public static String getSelectedOptionId(ServerLevel level, UUID parentUuid, ResourceLocation parentVehicleId, String defaultOptionId) {
        return get(level).getSelectedOptionId(parentUuid, defaultOptionId);
    }

    public static void clearRuntime() {
    }

    public static RVP_DeployableUavStateSavedData load(CompoundTag tag) {
        RVP_DeployableUavStateSavedData data = new RVP_DeployableUavStateSavedData();
        // Type 10 asks for compound tags only, so list elements of any other type are not read.
        ListTag tanks = tag.m_128437_("parents", 10);
        for (int i = 0; i < tanks.size(); i++) {
            CompoundTag saved = tanks.m_128728_(i);
            // Records without a parent UUID are skipped, and negative revision, cooldown end and
            // cooldown length values are raised to zero below.
            if (!saved.m_128403_("parent")) continue;
            Entry entry = new Entry();
            entry.selectedOptionId = saved.m_128461_("selected");
            entry.revision = Math.max(0L, saved.m_128454_("revision"));
            entry.cooldownEndGameTime = Math.max(0L, saved.m_128454_("cooldownEnd"));
            if (saved.m_128403_("child")) entry.childUuid = saved.m_128342_("child");
            entry.deploymentOptionId = saved.m_128461_("deploymentOption");
            entry.deploymentCooldownTick = Math.max(0, saved.m_128451_("deploymentCooldown"));
            entry.cooldownStartedForChild = saved.m_128471_("cooldownStartedForChild");
            entry.lockReason = saved.m_128461_("lockReason");
            data.entries.put(saved.m_128342_("parent"), entry);
        }
        ListTag returns = tag.m_128437_("pendingReturns", 10);
        for (int i = 0; i < returns.size(); i++) {
            CompoundTag request = returns.m_128728_(i);
            // A request is kept only if it has all three UUIDs, so a record cut short by a partial
            // write is dropped.
            if (request.m_128403_("player") && request.m_128403_("child") && request.m_128403_("parent")) data.pendingReturns.put(request.m_128342_("player"), request.m_6426_());
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag tanks = new ListTag();
        for (Map.Entry<UUID, Entry> item : this.entries.entrySet()) {
            CompoundTag saved = new CompoundTag();
            saved.m_128362_("parent", item.getKey());
            Entry entry = item.getValue();
            saved.m_128359_("selected", entry.selectedOptionId);
            saved.m_128356_("revision", entry.revision);
            saved.m_128356_("cooldownEnd", entry.cooldownEndGameTime);
            if (entry.childUuid != null) saved.m_128362_("child", entry.childUuid);
            saved.m_128359_("deploymentOption", entry.deploymentOptionId);
            saved.m_128405_("deploymentCooldown", entry.deploymentCooldownTick);
            saved.m_128379_("cooldownStartedForChild", entry.cooldownStartedForChild);
            saved.m_128359_("lockReason", entry.lockReason);
            tanks.add(saved);
        }
        tag.m_128365_("parents", tanks);
        ListTag returns = new ListTag();
        this.pendingReturns.forEach((player, request) -> {
            // The player UUID is written into a copy of each request because load looks the key up
            // there.
            CompoundTag saved = request.m_6426_();
            saved.m_128362_("player", player);
            returns.add(saved);
        });
        tag.m_128365_("pendingReturns", returns);
        return tag;
    }

    public StateSnapshot getSnapshot(UUID parentUuid, String defaultOptionId, long now) {
        Entry entry = this.entries.get(parentUuid);
        if (entry == null) {
            return new StateSnapshot(defaultOptionId, 0L, 0, false, "");
        }
        // The result is clamped at both ends. With a cooldown end of 1200 and now at 1000 it is
        // 200; with now at 1500 it is 0; a gap larger than int range is capped at
        // Integer.MAX_VALUE.
        int remaining = (int) Math.min(Integer.MAX_VALUE, Math.max(0L, entry.cooldownEndGameTime - now));
        // An explicit lock reason wins over "cooldown", so a terminating child reports its own
        // reason even while a cooldown is running.
        String reason = !entry.lockReason.isEmpty() ? entry.lockReason : (remaining > 0 ? "cooldown" : "");
        return new StateSnapshot(entry.selectedOptionId.isBlank() ? defaultOptionId : entry.selectedOptionId, entry.revision, remaining, entry.childUuid != null, reason);
    }

    public boolean selectOption(UUID parentUuid, String optionId, long expectedRevision, long now) {
        // The entry is created before the checks, so a rejected call can still leave an empty
        // entry for the parent.
        Entry entry = this.entries.computeIfAbsent(parentUuid, ignored -> new Entry());
        // This is an optimistic check: a caller that read revision 3 fails if another change has
        // already raised it to 4, and it also fails while a child is linked, a cooldown is running
        // or a lock is set.
        if (optionId == null || optionId.isBlank() || entry.revision != expectedRevision || entry.childUuid != null
                || entry.cooldownEndGameTime > now || !entry.lockReason.isEmpty()) return false;
        // Picking the option that is already selected returns true without raising the revision.
        if (!optionId.equals(entry.selectedOptionId)) {
            entry.selectedOptionId = optionId;
            entry.revision++;
            m_77762_();
        }
        return true;
    }

    public static boolean hasActiveDeployment(ServerLevel level, UUID parentUuid) {
        Entry entry = get(level).entries.get(parentUuid);
        return entry != null && entry.childUuid != null;
    }

    public String getSelectedOptionId(UUID parentUuid, String defaultOptionId) {
        Entry entry = this.entries.get(parentUuid);
        return entry != null && !entry.selectedOptionId.isBlank() ? entry.selectedOptionId : defaultOptionId;
    }

    public boolean recordDeployment(UUID parentUuid, UUID childUuid, String optionId, int cooldownTick) {
        Entry entry = this.entries.computeIfAbsent(parentUuid, ignored -> new Entry());
        // Only one child per parent: a second deployment fails until finishTermination clears the
        // first.
        if (entry.childUuid != null || childUuid == null) {
            return false;
        }
        entry.childUuid = childUuid;
        entry.deploymentOptionId = optionId == null ? "" : optionId;
        entry.deploymentCooldownTick = Math.max(0, cooldownTick);
        entry.cooldownStartedForChild = false;
        // The "deployed" lock makes selectOption fail for as long as the child stays linked.
        entry.lockReason = "deployed";
        entry.revision++;
        m_77762_();
        return true;
    }

    @Nullable
    public String getDeploymentOptionId(UUID parentUuid, UUID childUuid) {
        Entry entry = this.entries.get(parentUuid);
        return entry != null && childUuid.equals(entry.childUuid) ? entry.deploymentOptionId : null;
    }

    public boolean beginTermination(UUID parentUuid, UUID childUuid, String reason, long now) {
        Entry entry = this.entries.get(parentUuid);
        // The call returns true even when nothing changes, so repeating it for the same child is
        // harmless.
        if (entry == null || !childUuid.equals(entry.childUuid)) return false;
        String nextReason = reason == null || reason.isBlank() ? "terminating" : reason;
        boolean changed = false;
        if (!entry.cooldownStartedForChild) {
            // The cooldown only ever grows. With no earlier end, now at 1000 and a stored length
            // of 600 it ends at 1600; an existing end of 2000 stays 2000.
            entry.cooldownEndGameTime = Math.max(entry.cooldownEndGameTime, now + entry.deploymentCooldownTick);
            entry.cooldownStartedForChild = true;
            changed = true;
        }
        if (!nextReason.equals(entry.lockReason)) {
            entry.lockReason = nextReason;
            changed = true;
        }
        if (changed) {
            entry.revision++;
            m_77762_();
        }
        return true;
    }

    public boolean finishTermination(UUID parentUuid, UUID childUuid) {
        Entry entry = this.entries.get(parentUuid);
        // A return request that still names this child blocks cleanup, as readyTerminations also
        // requires.
        if (entry == null || !childUuid.equals(entry.childUuid) || hasPendingReturn(childUuid)) return false;
        // cooldownEndGameTime and cooldownStartedForChild are left as they are, so the cooldown
        // keeps running and startCooldown does nothing until recordDeployment resets the flag.
        entry.childUuid = null;
        entry.deploymentOptionId = "";
        entry.deploymentCooldownTick = 0;
        entry.lockReason = "";
        entry.revision++;
        m_77762_();
        return true;
    }

    private void startCooldown(UUID parentUuid, long now, int cooldownTick) {
        if (cooldownTick <= 0) {
            return;
        }
        Entry entry = this.entries.computeIfAbsent(parentUuid, ignored -> new Entry());
        // The flag is shared with beginTermination: once either has started the cooldown, the
        // other does not extend it again for the same child.
        if (entry.cooldownStartedForChild) {
            return;
        }
        entry.cooldownEndGameTime = Math.max(entry.cooldownEndGameTime, now + cooldownTick);
        entry.cooldownStartedForChild = true;
        entry.revision++;
        m_77762_();
    }
}
