/*
 * Runs a client-side infrared seeker for each (root weapon unit, weapon id) pair, keeping its
 * phase (OFF, SEARCH, TRACKING, ARMED), candidate, dwell and armed ids in RVP_IrSeekerStateTable.
 * tickFor searches for a target itself, while feedHmdCandidate takes a caller-chosen candidate.
 * Both count dwell ticks while the candidate stays in view and arm once dwell reaches the weapon's
 * lock dwell. Arming writes the root's station lock and sends C2SIrSeekerArmed to the server. tick
 * clears all state when the local player has no root unit with a vehicle, resets everything when
 * the seeker is off, and unarms armed targets that vanish, lose their weapon or stay outside hold
 * limits past the hold grace. LAST_SCAN_TICK lets only the first of tickFor and feedHmdCandidate
 * act for a pair in a given game tick.
 */
package org.zenmerio.rvp.client.state;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.rvp.client.debug.RVP_DebugStateLogs;
import org.zenmerio.rvp.guidance.RVP_EnumGuidanceType;
import org.zenmerio.rvp.guidance.RVP_IrLockHelper;
import org.zenmerio.rvp.guidance.runtime.RVP_AirSeekerRelaySupport;
import org.zenmerio.rvp.network.C2SIrSeekerArmed;
import org.zenmerio.rvp.network.RVP_Network;
import org.zenmerio.rvp.radar.RVP_ExternalRadarLinkHelper;
import org.zenmerio.rvp.radar.RVP_RadarRoleHelper;
import org.zenmerio.rvp.util.RVP_WeaponResolveHelper;
import org.zenmerio.rvp.weapon.core.RVP_WeaponBase;
import org.zenmerio.rvp.weapon.data.RVP_GuidanceDataIR;
import org.zenmerio.rvp.weapon.data.RVP_WeaponData;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.vehicle.LocalVehiclePlayer;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;
import org.zenmerio.vehicle.vehicle.weapon.AbstractVehicleWeapon;

public final class RVP_IrSeekerTracker {

    private RVP_IrSeekerTracker() {}

    // Last game tick a (root unit, weapon) pair was scanned, to scan at most once per tick.
    private static final Map<String, Long> LAST_SCAN_TICK = new HashMap<>();

    /**
     * Per-tick driver. The operator is the local player's weapon unit only while on a vehicle, and
     * state is read and reset through its root unit.
     */
    public static void tick(Minecraft mc) {
        WeaponUnit operator = LocalVehiclePlayer.instance.onVehicle()
                ? LocalVehiclePlayer.instance.getWeaponUnit()
                : null;
        WeaponUnit root = rootOf(operator);
        if (root == null || root.getVehicle() == null) {
            // Armed entries are unarmed before the table is cleared, so the server receives an
            // armed=false update and any station lock this tracker wrote is released.
            if (!RVP_IrSeekerStateTable.isAllEmpty()) {
                forEachArmed((u, state) -> unarm(u, state, "vehicle-left"));
                RVP_IrSeekerStateTable.clearAll();
            }
            // Scan marks are dropped together with the state, so a new vehicle starts with none.
            LAST_SCAN_TICK.clear();
            return;
        }

        // The context check runs first, so a seeker that was switched off unarms and resets its
        // states before maintainArmed re-validates armed targets.
        resetIfContextBroken(root, operator != null ? operator : root);
        maintainArmed(root);
    }

    /**
     * Returns false when an own or external radar lock is usable for relay, so the radar keeps
     * priority. Otherwise it runs tickFor and returns true if the armed target is within hold
     * limits, copying that target to the root's station lock. Failing that, it returns whether a
     * TRACKING candidate is still within dwell grace.
     */
    public static boolean tickAirBeforeRadar(WeaponUnit unit, RVP_WeaponBase weapon) {
        // A usable radar lock (own or external link) takes precedence over the IR seeker.
        Entity hard = RVP_RadarRoleHelper.getLockedRadarEntity(unit);
        if (hard != null && RVP_AirSeekerRelaySupport.isAvailable(unit, hard)) {
            return false;
        }
        Entity external = RVP_ExternalRadarLinkHelper.getClientLockedEntity(unit.getVehicle(),
                unit.getVehicle().m_9236_().m_46472_().m_135782_());
        if (external != null && RVP_AirSeekerRelaySupport.isAvailable(unit, external)) {
            return false;
        }
        // tickFor may return without scanning, for example when the pair was already handled this
        // tick. The checks below then read whatever state already exists.
        tickFor(unit, weapon);
        Entity armed = RVP_IrSeekerStateTable.getArmedEntity(unit, ((RVP_WeaponData) weapon.getData()).getWeaponId());
        WeaponUnit geo = weapon.getWeaponUnit() == null ? unit : weapon.getWeaponUnit();
        if (armed != null && RVP_IrLockHelper.isTargetWithinHoldLimits(geo, armed,
                (RVP_WeaponData) weapon.getData())) {
            WeaponUnit root = rootOf(unit);
            // setLockedEntity is called only when the lock actually changes.
            if (root.getLockedEntity() != armed) {
                root.setLockedEntity(armed);
            }
            return true;
        }
        return getTrackingCandidate(unit, ((RVP_WeaponData) weapon.getData()).getWeaponId()) != null;
    }

    /**
     * Handles at most one scan per pair per game tick. An armed target inside hold limits is kept.
     * Otherwise the sticky candidate is kept or a new search is run, and dwell then advances until
     * it reaches the weapon's lock dwell and the target is armed.
     */
    public static void tickFor(WeaponUnit unit, RVP_WeaponBase rvpWeapon) {
        RVP_WeaponData data = (RVP_WeaponData) rvpWeapon.getData();
        // HMD-enabled weapons whose guidance type is not AIR are never scanned here.
        if (data.isEnableIrHmd() && data.getGuidanceData().getGuidanceType() != RVP_EnumGuidanceType.AIR) {
            return;
        }
        // Geometry checks use the weapon's own unit when it has one, but state and scan marks are
        // keyed by that unit's root.
        WeaponUnit geo = rvpWeapon.getWeaponUnit() != null ? rvpWeapon.getWeaponUnit() : unit;
        if (geo == null || geo.getVehicle() == null) {
            return;
        }
        WeaponUnit root = rootOf(geo);
        ResourceLocation weaponId = data.getWeaponId();
        if (alreadyScannedThisTick(root, weaponId)) {
            return;
        }
        long gameTime = geo.getVehicle().m_9236_().m_46467_();
        // The mark is set before any early return below, so a second call in the same tick,
        // including feedHmdCandidate, is skipped even when nothing is found.
        markScannedThisTick(root, weaponId, gameTime);

        RVP_IrSeekerStateTable.State st = RVP_IrSeekerStateTable.stateFor(root, weaponId);
        int dwell = RVP_GuidanceDataIR.resolveLockDwellTick(data.getGuidanceData());
        int grace = RVP_GuidanceDataIR.resolveDwellGraceTick(data.getGuidanceData());

        // An armed target still inside hold limits refreshes lastArmedInEnvelopeTick, which
        // maintainArmed compares against the hold grace.
        Entity armed = RVP_IrSeekerStateTable.getArmedEntity(root, weaponId);
        if (armed != null && RVP_IrLockHelper.isTargetWithinHoldLimits(geo, armed, data)) {
            st.phase = RVP_IrSeekerStateTable.Phase.ARMED;
            st.lastArmedInEnvelopeTick = gameTime;
            return;
        }

        // Keep the current candidate while it stays acquirable, otherwise search anew.
        Entity sticky = st.candidateId == -1 ? null
                : RVP_ClientWeaponTargets.resolve((ClientLevel) geo.getVehicle().m_9236_(), st.candidateId);
        Entity best;
        // The sticky candidate must still pass the m_6084_ check and the acquire limits. If it
        // fails either, a full search replaces it.
        if (sticky != null && sticky.m_6084_() && RVP_IrLockHelper.isTargetWithinAcquireLimits(geo, sticky, data)) {
            best = sticky;
        } else {
            // The first pass uses half of the launch seeker's full FOV. The retry adds 6.0 to that
            // half-angle, so a half-angle of 10 retries at 16; both passes must also pass the
            // acquire limits.
            float acquireHalfAngle = RVP_IrLockHelper.halfAngleFromFull(data.resolveLaunchSeekerFullFov());
            best = RVP_ClientWeaponTargets.findInfraredTarget(geo, data, acquireHalfAngle);
            if (best != null && !RVP_IrLockHelper.isTargetWithinAcquireLimits(geo, best, data)) best = null;
            if (best == null) {
                // Retry with a slightly widened cone.
                Entity outlineBest = RVP_ClientWeaponTargets.findInfraredTarget(geo, data, acquireHalfAngle + 6.0F);
                if (outlineBest != null && RVP_IrLockHelper.isTargetWithinAcquireLimits(geo, outlineBest, data)) {
                    best = outlineBest;
                }
            }
        }

        // With no target, an armed state is left for maintainArmed to handle. Otherwise the
        // candidate survives gaps up to grace ticks: with grace 3 and the last in-envelope tick at
        // 100, nothing changes at 103, and at 104 dwell and candidate are reset to SEARCH.
        if (best == null) {
            if (st.armedId != -1) return;
            if (gameTime - st.lastInEnvelopeTick > grace) {
                st.dwellTicks = 0;
                st.candidateId = -1;
                st.phase = RVP_IrSeekerStateTable.Phase.SEARCH;
            } else if (st.phase == RVP_IrSeekerStateTable.Phase.OFF) {
                st.phase = RVP_IrSeekerStateTable.Phase.SEARCH;
            }
            return;
        }

        // A different candidate restarts dwell. Setting lastInEnvelopeTick to 0 makes advanceDwell
        // count this first tick as 1.
        if (best.m_19879_() != st.candidateId) {
            st.candidateId = best.m_19879_();
            st.dwellTicks = 0;
            st.lastInEnvelopeTick = 0L;
        }
        advanceDwell(st, gameTime);
        st.phase = RVP_IrSeekerStateTable.Phase.TRACKING;
        // The armedId check means arming happens once per state until unarm clears it.
        if (st.dwellTicks >= dwell && st.armedId == -1) {
            arm(root, geo, data, best, st);
        }
    }

    /**
     * HMD counterpart of tickFor. The caller's candidate is used as given, with no acquire-limit
     * check. It shares the once-per-tick mark, dwell counting and arming, and returns true only on
     * the call that arms.
     */
    public static boolean feedHmdCandidate(WeaponUnit unit, RVP_WeaponData data, Entity candidate, double effectiveAngleDeg) {
        if (unit == null || unit.getVehicle() == null || data == null) return false;
        WeaponUnit root = rootOf(unit);
        ResourceLocation weaponId = data.getWeaponId();
        // Returns false when tickFor or an earlier feed already handled this pair in the current
        // tick.
        if (alreadyScannedThisTick(root, weaponId)) return false;
        long gameTime = unit.getVehicle().m_9236_().m_46467_();
        markScannedThisTick(root, weaponId, gameTime);
        RVP_IrSeekerStateTable.State st = RVP_IrSeekerStateTable.stateFor(root, weaponId);
        int dwell = RVP_GuidanceDataIR.resolveLockDwellTick(data.getGuidanceData());
        int grace = RVP_GuidanceDataIR.resolveDwellGraceTick(data.getGuidanceData());
        // A missing candidate, or one failing the m_6084_ check, resets the state to SEARCH only
        // when nothing is armed and the dwell grace has run out.
        if (candidate == null || !candidate.m_6084_()) {
            if (st.armedId == -1 && gameTime - st.lastInEnvelopeTick > grace) {
                st.dwellTicks = 0;
                st.candidateId = -1;
                st.phase = RVP_IrSeekerStateTable.Phase.SEARCH;
            }
            return false;
        }
        if (st.candidateId != candidate.m_19879_()) {
            st.candidateId = candidate.m_19879_();
            st.dwellTicks = 0;
            st.lastInEnvelopeTick = 0L;
        }
        advanceDwell(st, gameTime);
        st.phase = RVP_IrSeekerStateTable.Phase.TRACKING;
        if (st.dwellTicks >= dwell && st.armedId == -1) {
            arm(root, unit, data, candidate, st);
            return true;
        }
        return false;
    }

    // Adds the ticks elapsed since the last in-envelope tick, clamped to 1..5.
    private static void advanceDwell(RVP_IrSeekerStateTable.State st, long gameTime) {
        // Example with the last in-envelope tick at 100: a call at 101 adds 1, at 103 adds 3, and
        // at 110 adds 5. A call with lastInEnvelopeTick 0 adds 1.
        int delta = st.lastInEnvelopeTick <= 0L ? 1
                : (int) Math.max(1L, Math.min(gameTime - st.lastInEnvelopeTick, 5L));
        st.dwellTicks += delta;
        st.lastInEnvelopeTick = gameTime;
    }

    /**
     * Marks the target as armed and writes it as the root's station lock. Its id is stored in
     * lastWrittenStationLockId so unarm clears only a lock this tracker set. An armed=true update
     * is then sent for the weapon.
     */
    private static void arm(WeaponUnit root, WeaponUnit geo, RVP_WeaponData data, Entity target,
                            RVP_IrSeekerStateTable.State st) {
        st.armedId = target.m_19879_();
        st.lastArmedInEnvelopeTick = root.getVehicle().m_9236_().m_46467_();
        st.phase = RVP_IrSeekerStateTable.Phase.ARMED;
        root.setLockedEntity(target);
        st.lastWrittenStationLockId = target.m_19879_();
        // Only HMD-enabled weapons notify the HMD state of the arm.
        if (data.isEnableIrHmd()) {
            RVP_ClientHmdState.getInstance().noteTrackerIrArm(target);
        }
        sendArmedUpdate(root, data.getWeaponId(), target.m_19879_(), true);
    }

    private static void unarm(WeaponUnit root, RVP_IrSeekerStateTable.State st, String reason) {
        // Only clear the station lock if it is still the one this tracker wrote.
        if (root != null && st.lastWrittenStationLockId != -1) {
            Entity stationLock = root.getLockedEntity();
            if (stationLock != null && stationLock.m_19879_() == st.lastWrittenStationLockId) {
                root.setLockedEntity(null);
            }
            st.lastWrittenStationLockId = -1;
        }
        // The server update, HMD note and log happen only if something was armed. The fields below
        // are reset in every case, leaving the state OFF with no candidate.
        if (st.armedId != -1) {
            sendArmedUpdate(root, st.weaponId, -1, false);
            RVP_ClientHmdState.getInstance().noteTrackerIrUnarm(st.armedId);
            RVP_DebugStateLogs.logIrHms("ir-seeker unarm reason=" + reason + " target=" + st.armedId);
        }
        st.armedId = -1;
        st.candidateId = -1;
        st.dwellTicks = 0;
        st.lastInEnvelopeTick = 0L;
        st.phase = RVP_IrSeekerStateTable.Phase.OFF;
    }

    /**
     * broken depends only on seekerOwner, not on the entry, so either every state of the root is
     * unarmed and reset, or none is.
     */
    private static void resetIfContextBroken(WeaponUnit root, WeaponUnit seekerOwner) {
        for (Map.Entry<ResourceLocation, RVP_IrSeekerStateTable.State> entry
                : RVP_IrSeekerStateTable.snapshot(root).entrySet()) {
            RVP_IrSeekerStateTable.State st = entry.getValue();
            boolean broken = seekerOwner == null || !seekerOwner.isSeekerOn();
            if (broken && st.armedId != -1) unarm(root, st, "context-broken");
            if (broken) RVP_IrSeekerStateTable.reset(root, entry.getKey());
        }
    }

    /**
     * For each armed state, in order: unarm if the target no longer resolves or fails the m_6084_
     * check; re-point the station lock at the resolved instance; unarm if the weapon is gone from
     * the root and its sub-units; otherwise unarm only after the target has been outside hold
     * limits for longer than the hold grace.
     */
    private static void maintainArmed(WeaponUnit root) {
        if (root == null || root.getVehicle() == null) return;
        for (Map.Entry<ResourceLocation, RVP_IrSeekerStateTable.State> entry
                : RVP_IrSeekerStateTable.snapshot(root).entrySet()) {
            RVP_IrSeekerStateTable.State st = entry.getValue();
            if (st.armedId == -1) continue;
            Entity target = RVP_ClientWeaponTargets.resolve(
                    (ClientLevel) root.getVehicle().m_9236_(), st.armedId);
            if (target == null || !target.m_6084_()) {
                unarm(root, st, "target-gone");
                continue;
            }
            Entity stationLock = root.getLockedEntity();
            // The lock holds the same id but a different object, so it is replaced with the
            // instance resolved now.
            if (stationLock != null && stationLock.m_19879_() == st.armedId && stationLock != target) {
                root.setLockedEntity(target);
            }
            RVP_WeaponBase rvpWeapon = resolveRvpWeapon(root, entry.getKey());
            if (rvpWeapon == null) {
                unarm(root, st, "weapon-gone");
                continue;
            }
            RVP_WeaponData data = (RVP_WeaponData) rvpWeapon.getData();
            WeaponUnit geo = rvpWeapon.getWeaponUnit() != null ? rvpWeapon.getWeaponUnit() : root;
            if (RVP_IrLockHelper.isTargetWithinHoldLimits(geo, target, data)) {
                st.lastArmedInEnvelopeTick = root.getVehicle().m_9236_().m_46467_();
                continue;
            }
            long gameTime = root.getVehicle().m_9236_().m_46467_();
            // Example with hold grace 10 and the last in-envelope tick at 200: the target stays
            // armed through tick 210 and unarms at 211.
            if (gameTime - st.lastArmedInEnvelopeTick
                    > RVP_GuidanceDataIR.resolveHoldGraceTick(data.getGuidanceData())) {
                unarm(root, st, "hold-expired");
            }
        }
    }

    /**
     * True if any weapon on the root is armed and still present, or is TRACKING a candidate whose
     * last in-envelope tick is within its dwell grace.
     */
    public static boolean isIrLockActive(@Nullable WeaponUnit unit) {
        WeaponUnit root = rootOf(unit);
        if (root == null || root.getVehicle() == null) return false;
        long gameTime = root.getVehicle().m_9236_().m_46467_();
        for (Map.Entry<ResourceLocation, RVP_IrSeekerStateTable.State> entry
                : RVP_IrSeekerStateTable.snapshot(root).entrySet()) {
            RVP_IrSeekerStateTable.State st = entry.getValue();
            if (st.armedId != -1) {
                if (resolveRvpWeapon(root, entry.getKey()) != null) return true;
                continue;
            }
            if (st.phase == RVP_IrSeekerStateTable.Phase.TRACKING
                    && st.candidateId != -1
                    && gameTime - st.lastInEnvelopeTick <= resolveDwellGrace(root, entry.getKey())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the candidate only while the state is unarmed and TRACKING, the weapon is still
     * present, the dwell grace has not run out, and the candidate resolves and passes the m_6084_
     * check.
     */
    @Nullable
    public static Entity getTrackingCandidate(@Nullable WeaponUnit unit, @Nullable ResourceLocation weaponId) {
        WeaponUnit root = rootOf(unit);
        if (root == null || root.getVehicle() == null || weaponId == null) return null;
        RVP_IrSeekerStateTable.State st = RVP_IrSeekerStateTable.find(root, weaponId);
        if (st == null || st.armedId != -1
                || st.phase != RVP_IrSeekerStateTable.Phase.TRACKING
                || st.candidateId == -1) return null;
        RVP_WeaponBase rvpWeapon = resolveRvpWeapon(root, weaponId);
        if (rvpWeapon == null) return null;
        long gameTime = root.getVehicle().m_9236_().m_46467_();
        if (gameTime - st.lastInEnvelopeTick
                > RVP_GuidanceDataIR.resolveDwellGraceTick(((RVP_WeaponData) rvpWeapon.getData()).getGuidanceData())) {
            return null;
        }
        Entity candidate = RVP_ClientWeaponTargets.resolve((ClientLevel) root.getVehicle().m_9236_(), st.candidateId);
        return candidate != null && candidate.m_6084_() ? candidate : null;
    }

    private static int resolveDwellGrace(WeaponUnit root, ResourceLocation weaponId) {
        RVP_WeaponBase rvpWeapon = resolveRvpWeapon(root, weaponId);
        // Falls back to 3 ticks when the weapon cannot be found on the root or its sub-units.
        return rvpWeapon == null
                ? 3
                : RVP_GuidanceDataIR.resolveDwellGraceTick(((RVP_WeaponData) rvpWeapon.getData()).getGuidanceData());
    }

    /**
     * Searches the root's own indexed weapons first, then each sub-unit in order, and returns the
     * first RVP weapon whose id matches.
     */
    private static RVP_WeaponBase resolveRvpWeapon(WeaponUnit root, ResourceLocation weaponId) {
        RVP_WeaponBase found = findOn(root, weaponId);
        if (found != null) return found;
        for (WeaponUnit sub : root.getSubWeaponUnits()) {
            found = findOn(sub, weaponId);
            if (found != null) return found;
        }
        return null;
    }

    @Nullable
    private static RVP_WeaponBase findOn(WeaponUnit unit, ResourceLocation weaponId) {
        if (unit == null || weaponId == null) return null;
        for (AbstractVehicleWeapon<?> raw : unit.getIndexedWeapons()) {
            // Wrapped weapons are unwrapped before the type and id check, so a match can sit
            // inside a wrapper.
            AbstractVehicleWeapon<?> resolved = RVP_WeaponResolveHelper.unwrap(raw);
            if (resolved instanceof RVP_WeaponBase rvp
                    && weaponId.equals(((RVP_WeaponData) rvp.getData()).getWeaponId())) {
                return rvp;
            }
        }
        return null;
    }

    /**
     * A unit with no root parent is its own root, and null stays null, which the callers treat as
     * "no context".
     */
    private static WeaponUnit rootOf(WeaponUnit unit) {
        if (unit == null) {
            return null;
        }
        WeaponUnit root = unit.getRootParentWeaponUnit();
        return root != null ? root : unit;
    }

    private static boolean alreadyScannedThisTick(WeaponUnit root, ResourceLocation weaponId) {
        if (root == null) return false;
        Long last = LAST_SCAN_TICK.get(scanKey(root, weaponId));
        // A mark counts only when it equals the current game tick. A missing mark means not
        // scanned.
        long now = root.getVehicle() != null ? root.getVehicle().m_9236_().m_46467_() : Long.MIN_VALUE;
        return last != null && last == now;
    }

    private static void markScannedThisTick(WeaponUnit root, ResourceLocation weaponId, long gameTime) {
        if (root != null) LAST_SCAN_TICK.put(scanKey(root, weaponId), gameTime);
    }

    private static String scanKey(WeaponUnit root, ResourceLocation weaponId) {
        // Marks are keyed by the root's string form joined with the weapon id.
        return root + "@" + weaponId;
    }

    /**
     * Sends the m_19879_ value of the vehicle, the root's index among the vehicle's part units,
     * the weapon id, the target id (-1 when unarming) and the armed flag. Nothing is sent if the
     * root is not one of the part units.
     */
    private static void sendArmedUpdate(WeaponUnit unit, ResourceLocation weaponId, int entityId, boolean armed) {
        WeaponUnit root = rootOf(unit);
        if (root == null || root.getVehicle() == null || weaponId == null) {
            return;
        }
        int stationIndex = stationIndexOf(root.getVehicle(), root);
        if (stationIndex < 0) {
            return;
        }
        RVP_Network.CHANNEL.sendToServer(
                new C2SIrSeekerArmed(root.getVehicle().m_19879_(), stationIndex, weaponId, entityId, armed));
    }

    private static int stationIndexOf(AbstractVehicle vehicle, WeaponUnit unit) {
        if (vehicle == null || unit == null) {
            return -1;
        }
        // Matches part units by reference, not equals, and returns the first index found.
        for (int i = 0; i < vehicle.getPartUnits().size(); i++) {
            if (vehicle.getPartUnits().get(i) == unit) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Walks the states of every root in the whole table, not just the current vehicle, and passes
     * only the armed ones to the visitor.
     */
    private static void forEachArmed(ArmedVisitor visitor) {
        forEachState((unit, weaponId, state) -> {
            if (state.armedId != -1) {
                visitor.visit(unit, state);
            }
        });
    }

    private static void forEachState(StateVisitor visitor) {
        for (Map.Entry<WeaponUnit, Map<ResourceLocation, RVP_IrSeekerStateTable.State>> byWeapon
                : RVP_IrSeekerStateTable.snapshotAll().entrySet()) {
            for (Map.Entry<ResourceLocation, RVP_IrSeekerStateTable.State> entry : byWeapon.getValue().entrySet()) {
                visitor.visit(byWeapon.getKey(), entry.getKey(), entry.getValue());
            }
        }
    }

    private interface ArmedVisitor {
        void visit(WeaponUnit unit, RVP_IrSeekerStateTable.State state);
    }

    private interface StateVisitor {
        void visit(WeaponUnit unit, ResourceLocation weaponId, RVP_IrSeekerStateTable.State state);
    }
}
