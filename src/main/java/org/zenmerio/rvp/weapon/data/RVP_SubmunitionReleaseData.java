/*
 * Gson-bound settings for one release entry. Keys left out keep the field initializers, and the
 * getters replace a JSON null with an empty or default value and hold the tick counts to their
 * lower bounds.
 */
package org.zenmerio.rvp.weapon.data;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import com.google.gson.annotations.SerializedName;

/**
 * One entry of submunition_data.releases: when it fires, how many release events it has and how
 * they are spaced (a batch of per_tick events every interval_tick + 1 ticks after delay_tick; an
 * interval of 0 releases them all at once), what happens to the parent, what it spawns, and the
 * cloud the payloads are spread over.
 */
public class RVP_SubmunitionReleaseData {
    /**
     * An absent key fires on impact only; an explicit null reads as an empty set, so the release
     * never fires from any trigger.
     */
    @SerializedName("triggers") private Set<RVP_EnumSubmunitionTrigger> triggers = EnumSet.of(RVP_EnumSubmunitionTrigger.ON_IMPACT);
    @SerializedName("release_events") private int releaseEvents = 1;
    @SerializedName("delay_tick") private int delayTick;
    @SerializedName("interval_tick") private int intervalTick;
    @SerializedName("per_tick") private int perTick = 1;
    @SerializedName("parent_action") private RVP_EnumSubmunitionParentAction parentAction = RVP_EnumSubmunitionParentAction.CONTINUE;
    @SerializedName("payloads") private List<RVP_SubmunitionPayloadData> payloads = new ArrayList<>();
    @SerializedName("cloud_radius") private RVP_SubmunitionReleaseCloudRadiusData cloudRadius = new RVP_SubmunitionReleaseCloudRadiusData();

    public Set<RVP_EnumSubmunitionTrigger> getTriggers() {
        return triggers == null ? Set.of() : triggers;
    }

    /**
     * Negative counts become 0 release events, and a per_tick of 0 or below still releases one
     * event per batch; for example, per_tick -3 gives 1.
     */
    public int resolveReleaseEvents() { return Math.max(0, releaseEvents); }
    public int getDelayTick() { return Math.max(0, delayTick); }
    public int getIntervalTick() { return Math.max(0, intervalTick); }
    public int getPerTick() { return Math.max(1, perTick); }

    public RVP_EnumSubmunitionParentAction getParentAction() {
        return parentAction == null ? RVP_EnumSubmunitionParentAction.CONTINUE : parentAction;
    }

    public List<RVP_SubmunitionPayloadData> getPayloads() {
        return payloads == null ? List.of() : payloads;
    }

    public RVP_SubmunitionReleaseCloudRadiusData getCloudRadius() {
        // A fresh default is built on each call while the field is unset, so changes made to it
        // are not kept.
        return cloudRadius == null ? new RVP_SubmunitionReleaseCloudRadiusData() : cloudRadius;
    }
}
