/*
 * Client-side controller for choosing a vehicle's deployable UAV option in the workshop. It holds
 * a fixed copy of the parent vehicle's options and polls the server for state. It adopts each new
 * snapshot that appears in the client state cache, and sends a selection tagged with the snapshot
 * revision it was based on. A choice is first queued by choose and sent only when a snapshot is
 * known and no earlier selection is pending. tick then waits for a snapshot that confirms or
 * rejects the selection, or gives up after REQUEST_TIMEOUT_TICKS. enter should be called when the
 * panel opens and tick on every client tick. status and the index getters turn the current fields
 * into display text and highlight positions.
 */
package org.zenmerio.rvp.client.screen;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.world.phys.Vec3;

import org.zenmerio.rvp.client.state.RVP_DeployableUavClientStateCache;
import org.zenmerio.rvp.config.RVP_DeployableUavCatalog;
import org.zenmerio.rvp.config.RVP_DeployableUavConfigCache;
import org.zenmerio.rvp.network.C2SRequestDeployableUavState;
import org.zenmerio.rvp.network.C2SSelectDeployableUavOption;
import org.zenmerio.rvp.network.RVP_Network;
import org.zenmerio.vehicle.custom.CommonAssetsManager;
import org.zenmerio.vehicle.custom.vehicle.BaseVehicleData;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;

final class RVP_WorkshopAuxiliary {
    /**
     * Minimum level ticks between unforced state requests.
     */
    private static final long STATE_POLL_TICKS = 20L;
    /**
     * Level ticks after sending a selection, or after queueing one, before it is dropped as timed
     * out.
     */
    private static final long REQUEST_TIMEOUT_TICKS = 100L;

    private final AbstractVehicle parentVehicle;
    final List<RVP_DeployableUavCatalog.Option> options;
    private RVP_DeployableUavClientStateCache.StateSnapshot state;
    /**
     * Last cache snapshot object seen. A snapshot is treated as new only when the cache returns a
     * different object, compared by reference and not by content.
     */
    private RVP_DeployableUavClientStateCache.StateSnapshot stateBaseline;
    private long lastRequestTick;
    private long stateReceivedTick;
    private long selectSentTick;
    private long requestedRevision;
    private boolean selectPending;
    private boolean cooldownRefreshRequested;
    private String requestedOptionId;
    private String feedbackText;
    /**
     * Index chosen but not yet sent; -1 means none queued.
     */
    private int queuedIndex = -1;
    private int requestedIndex = -1;
    private long queuedTick;
    int focusedIndex = -1;
    AbstractVehicle previewVehicle;

    RVP_WorkshopAuxiliary(AbstractVehicle parentVehicle) {
        this.parentVehicle = parentVehicle;
        // The option list is copied once at construction, so later config changes do not alter
        // indices while this object lives.
        options = List.copyOf(
                RVP_DeployableUavConfigCache.getOptions(parentVehicle.getVehicleId()));
    }

    void enter() {
        // While a selection is pending, the current state and feedback are kept. Otherwise the
        // snapshot already in the cache becomes the baseline and state is cleared, so the panel
        // shows syncing until a fresh snapshot arrives rather than trusting an older one.
        if (!selectPending) {
            state = null;
            stateBaseline = RVP_DeployableUavClientStateCache.get(
                    parentVehicle.m_20148_());
            feedbackText = null;
        }
        requestState(true);
    }

    /**
     * Position of the server's selected option in the local list, or -1 when no snapshot is known
     * or the id is not in the list.
     */
    int appliedIndex() {
        if (state == null) {
            return -1;
        }
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).id().equals(state.selectedOptionId())) {
                return i;
            }
        }
        return -1;
    }

    String appliedName() {
        int index = appliedIndex();
        if (index >= 0) {
            return resolveOptionName(options.get(index));
        }
        // No snapshot yet reads as syncing; a snapshot whose selection is not in the list reads as
        // none.
        return I18n.m_118938_(state == null
                ? "gui.ywzj_rvp.auxiliary.syncing"
                : "gui.ywzj_rvp.auxiliary.none");
    }

    static String resolveRoleLabel(String role) {
        if (role == null || role.isBlank()) {
            return "";
        }
        // For a role "Scout" the key is "gui.ywzj_rvp.auxiliary.role.scout"; the raw role is shown
        // when that key has no translation.
        String key = "gui.ywzj_rvp.auxiliary.role."
                + role.toLowerCase(Locale.ROOT);
        return I18n.m_118936_(key) ? I18n.m_118938_(key) : role;
    }

    static String resolveOptionName(RVP_DeployableUavCatalog.Option option) {
        // Name lookup order: the configured name used as a translation key, then the entity key of
        // the option's vehicle id (vehicle id "ns:drone" gives "entity.ns.drone"), then the
        // configured name as plain text, then the vehicle id itself.
        String configuredName = option.name();
        if (configuredName != null && !configuredName.isBlank()
                && I18n.m_118936_(configuredName)) {
            return I18n.m_118938_(configuredName);
        }
        String vehicleNameKey = "entity." + option.vehicleId().m_135827_()
                + "." + option.vehicleId().m_135815_();
        if (I18n.m_118936_(vehicleNameKey)) {
            return I18n.m_118938_(vehicleNameKey);
        }
        return configuredName == null || configuredName.isBlank()
                ? option.vehicleId().toString()
                : configuredName;
    }

    String deploymentDescription() {
        // Needs focusedIndex to be set to a valid index by focus first.
        RVP_DeployableUavCatalog.Option option = options.get(focusedIndex);
        String direction = I18n.m_118938_(
                "parent".equalsIgnoreCase(option.spawnYawMode())
                        ? "gui.ywzj_rvp.auxiliary.deploy_follow"
                        : "gui.ywzj_rvp.auxiliary.deploy_fixed");
        // A speed of zero or less shows only the direction; otherwise the speed is added with one
        // decimal, so 2.5F is shown as "2.5".
        return option.initialSpeed() <= 0.0F ? direction
                : I18n.m_118938_("gui.ywzj_rvp.auxiliary.deploy_speed",
                direction,
                String.format(Locale.ROOT, "%.1f", option.initialSpeed()));
    }

    void focus(int index) {
        if (index == focusedIndex) {
            return;
        }
        focusedIndex = index;
        // The preview is cleared before the rebuild, so any early return or failure leaves no
        // preview instead of the previous option's model.
        previewVehicle = null;
        ClientLevel level =
                Minecraft.m_91087_().f_91073_;
        if (level == null) {
            return;
        }
        BaseVehicleData data = CommonAssetsManager.vehicleDataManager()
                .getVehicleData(options.get(index).vehicleId()).orElse(null);
        if (data == null) {
            return;
        }
        try {
            // The preview is built at the origin with zero rotation, and any runtime failure while
            // building or initialising it leaves no preview.
            AbstractVehicle model =
                    data.construct(level, Vec3.f_82478_,
                            0.0F, 0.0F);
            model.initData();
            model.initDisplayData();
            previewVehicle = model;
        } catch (RuntimeException unavailable) {
            previewVehicle = null;
        }
    }

    private void requestState(boolean force) {
        if (Minecraft.m_91087_().f_91073_ == null) {
            return;
        }
        long now = Minecraft.m_91087_().f_91073_.m_46467_();
        // Unforced requests are throttled to one per STATE_POLL_TICKS; a forced request still
        // restarts the throttle window.
        if (!force && now - lastRequestTick < STATE_POLL_TICKS) {
            return;
        }
        lastRequestTick = now;
        RVP_Network.CHANNEL.sendToServer(new C2SRequestDeployableUavState(
                parentVehicle.m_19879_(), parentVehicle.m_20148_()));
    }

    /**
     * Highlight order: a queued choice, then the option awaiting confirmation, then the option the
     * server reports.
     */
    int selectedIndex() {
        if (queuedIndex >= 0) {
            return queuedIndex;
        }
        return selectPending ? requestedIndex : appliedIndex();
    }

    void choose(int index) {
        if (Minecraft.m_91087_().f_91073_ == null) {
            return;
        }
        queuedIndex = index;
        // The queue time starts the timeout, so a choice that cannot be sent is dropped after
        // REQUEST_TIMEOUT_TICKS.
        queuedTick = Minecraft.m_91087_().f_91073_.m_46467_();
        submitQueued();
    }

    private void submitQueued() {
        // Sending waits for a known snapshot and for any earlier selection to resolve; the queued
        // index stays until then.
        if (queuedIndex < 0 || state == null || selectPending) {
            return;
        }
        int index = queuedIndex;
        // The queue is cleared before the checks below, so a choice that is already applied, or is
        // blocked by deployment, cooldown or a lock reason, is dropped without feedback.
        queuedIndex = -1;
        RVP_DeployableUavCatalog.Option option = options.get(index);
        if (option.id().equals(state.selectedOptionId()) || state.deployed()
                || state.remainingCooldownTick() > 0
                || state.lockedReason() != null && !state.lockedReason().isBlank()) {
            return;
        }
        requestedIndex = index;
        requestedOptionId = option.id();
        // The selection carries the revision of the snapshot it was based on; tick compares later
        // revisions against it.
        requestedRevision = state.revision();
        feedbackText = null;
        RVP_Network.CHANNEL.sendToServer(new C2SSelectDeployableUavOption(
                parentVehicle.m_19879_(), parentVehicle.m_20148_(),
                requestedOptionId, requestedRevision));
        selectPending = true;
        selectSentTick = Minecraft.m_91087_().f_91073_ == null
                ? 0L : Minecraft.m_91087_().f_91073_.m_46467_();
    }

    void tick(boolean visible) {
        // When hidden and idle with a known snapshot, nothing is done; a pending or queued
        // selection keeps ticking while hidden.
        if (!visible && !selectPending && queuedIndex < 0 && state != null) {
            return;
        }
        if (Minecraft.m_91087_().f_91073_ == null) {
            return;
        }
        long now = Minecraft.m_91087_().f_91073_.m_46467_();
        // Polling only runs while the panel is shown or a selection is in flight.
        if (visible || selectPending || queuedIndex >= 0) {
            requestState(false);
        }
        RVP_DeployableUavClientStateCache.StateSnapshot latest =
                RVP_DeployableUavClientStateCache.get(parentVehicle.m_20148_());
        if (latest != null && latest != stateBaseline) {
            state = latest;
            stateBaseline = latest;
            stateReceivedTick = now;
            // Each new snapshot re-arms the one-shot cooldown refresh below.
            cooldownRefreshRequested = false;
            if (selectPending) {
                // Confirmed when the snapshot shows the requested id at the sent revision or
                // later. Rejected when the revision moved past the sent one without that id, or a
                // lock reason appears. Otherwise the selection stays pending, for example for a
                // snapshot at the same revision with no lock reason.
                if (requestedOptionId != null
                        && requestedOptionId.equals(latest.selectedOptionId())
                        && latest.revision() >= requestedRevision) {
                    selectPending = false;
                    feedbackText = I18n.m_118938_(
                            "gui.ywzj_rvp.auxiliary.selected");
                } else if (latest.revision() > requestedRevision
                        || latest.lockedReason() != null
                        && !latest.lockedReason().isBlank()) {
                    selectPending = false;
                    String reason = latest.lockedReason();
                    feedbackText = I18n.m_118938_(
                            "gui.ywzj_rvp.auxiliary.rejected",
                            reason == null || reason.isBlank()
                                    ? I18n.m_118938_(
                                    "gui.ywzj_rvp.auxiliary.state_changed")
                                    : translateReason(reason));
                }
            } else {
                // Without a pending selection, a new snapshot clears old feedback.
                feedbackText = null;
            }
        }
        // When the local countdown reaches zero but the snapshot still reports cooldown, one
        // forced request fetches fresh state; the flag stops a request every tick until the next
        // snapshot arrives.
        if (state != null && state.remainingCooldownTick() > 0
                && remainingCooldownSeconds() == 0L
                && !cooldownRefreshRequested) {
            cooldownRefreshRequested = true;
            requestState(true);
        }
        // The && checks bind before ||, so either a pending selection or a queued choice older
        // than REQUEST_TIMEOUT_TICKS triggers the timeout, which drops both and forces a fresh
        // request.
        if (selectPending && now - selectSentTick >= REQUEST_TIMEOUT_TICKS
                || queuedIndex >= 0 && now - queuedTick >= REQUEST_TIMEOUT_TICKS) {
            queuedIndex = -1;
            selectPending = false;
            feedbackText = I18n.m_118938_(
                    "gui.ywzj_rvp.auxiliary.timeout");
            requestState(true);
        } else {
            submitQueued();
        }
    }

    String status() {
        // Text order: waiting, then feedback from the last result, then syncing, deployed,
        // cooldown, lock reason, and finally the current option.
        if (selectPending) {
            return I18n.m_118938_("gui.ywzj_rvp.auxiliary.waiting");
        }
        if (feedbackText != null) {
            return feedbackText;
        }
        if (state == null) {
            return I18n.m_118938_("gui.ywzj_rvp.auxiliary.syncing");
        }
        if (state.deployed()) {
            return I18n.m_118938_("ui.ywzj_rvp.uav.option_deployed");
        }
        String reason = state.lockedReason();
        long cooldown = remainingCooldownSeconds();
        if (cooldown > 0L || "cooldown".equals(reason)) {
            return I18n.m_118938_("ui.ywzj_rvp.uav.option_cooldown", cooldown);
        }
        if (reason != null && !reason.isBlank()) {
            return I18n.m_118938_("ui.ywzj_rvp.uav.option_locked",
                    translateReason(reason));
        }
        return I18n.m_118938_("ui.ywzj_rvp.uav.option_current", appliedName());
    }

    private String translateReason(String reason) {
        return switch (reason) {
            case "tool_required" -> I18n.m_118938_(
                    "gui.ywzj_rvp.auxiliary.reason.tool_required");
            case "too_far" -> I18n.m_118938_(
                    "gui.ywzj_rvp.auxiliary.reason.too_far");
            case "modification_locked" -> I18n.m_118938_(
                    "gui.ywzj_rvp.auxiliary.reason.modification_locked");
            case "stale_revision" -> I18n.m_118938_(
                    "gui.ywzj_rvp.auxiliary.reason.stale_revision");
            case "parent_unavailable" -> I18n.m_118938_(
                    "gui.ywzj_rvp.auxiliary.reason.parent_unavailable");
            case "deployed" -> I18n.m_118938_(
                    "gui.ywzj_rvp.auxiliary.reason.deployed");
            case "returning" -> I18n.m_118938_(
                    "gui.ywzj_rvp.auxiliary.reason.returning");
            case "terminating" -> I18n.m_118938_(
                    "gui.ywzj_rvp.auxiliary.reason.terminating");
            case "option_invalid" -> I18n.m_118938_(
                    "gui.ywzj_rvp.auxiliary.reason.option_invalid");
            case "option_unavailable" -> I18n.m_118938_(
                    "ui.ywzj_rvp.uav.option_unavailable");
            case "cooldown" -> I18n.m_118938_(
                    "ui.ywzj_rvp.uav.option_cooldown",
                    remainingCooldownSeconds());
            // Unknown reason codes are shown as they are.
            default -> reason;
        };
    }

    private long remainingCooldownSeconds() {
        if (state == null || Minecraft.m_91087_().f_91073_ == null) {
            return 0L;
        }
        // The remaining cooldown is counted down locally from the tick the snapshot arrived. For
        // example, 45 ticks remaining and 10 ticks elapsed leave 35 ticks, and (35 + 19) / 20 = 2
        // seconds. Rounding up shows 1 second for any leftover tick and 0 only at zero.
        long elapsed = Math.max(0L,
                Minecraft.m_91087_().f_91073_.m_46467_() - stateReceivedTick);
        long ticks = Math.max(0L, state.remainingCooldownTick() - elapsed);
        return (ticks + 19L) / 20L;
    }
}
