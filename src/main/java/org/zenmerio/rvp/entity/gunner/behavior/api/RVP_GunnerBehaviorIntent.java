/*
 * Carries one planned action from a behaviour to the runner, with its channel, kind, winning keys
 * and callback. Instances are immutable: of() builds one without an action profile, and
 * withActionProfile() returns a copy that carries one. After the action runs, or after the intent
 * loses its key, report() hands the result back to the submitting behaviour.
 */
package org.zenmerio.rvp.entity.gunner.behavior.api;

import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.rvp.countermeasure.RVP_EnumCountermeasureType;
import org.zenmerio.rvp.entity.gunner.ai.profile.GunnerProfile;
import org.zenmerio.rvp.entity.gunner.behavior.action.RVP_GunnerActionResult;
import org.zenmerio.rvp.entity.gunner.behavior.action.RVP_GunnerMovementActions;

/**
 * What a behaviour wants done this tick. Of the intents a stage submits on one channel and resource
 * key, the highest priority wins (the earlier plan order on a tie); the winners run in plan order
 * and each hears its result.
 */
public final class RVP_GunnerBehaviorIntent {
    /**
     * The action family the intent competes in; winners are picked per channel and resource key.
     */
    public enum Channel {
        TARGET,
        SUPPLY,
        COUNTERMEASURE,
        ECM,
        RADAR_LOCK,
        GUIDANCE_MAINTAIN,
        MOVEMENT,
        FIRE,
        SYNC
    }

    /**
     * The concrete action to run; several kinds share one channel, such as FIRE_HOLD and
     * FIRE_ENGAGEMENT.
     */
    public enum Kind {
        TARGET,
        SUPPLY_MAINTAIN,
        SUPPLY_CLEAR,
        BASE_COUNTERMEASURE,
        RVP_COUNTERMEASURE,
        ACTIVE_ECM,
        LOCAL_RADAR,
        EXTERNAL_RADAR,
        GUIDANCE_MAINTAIN,
        MOVEMENT,
        FIRE_HOLD,
        FIRE_ENGAGEMENT,
        FIRE_ANTI_RADIATION,
        CLEAR_CONTROLLED_WEAPON
    }

    /** Told the action's result; an intent that lost its key hears GATED. */
    @FunctionalInterface
    public interface ResultHandler {
        void accept(RVP_GunnerActionResult result);
    }

    /**
     * The submitting behaviour's id.
     */
    private final String behaviorId;
    /**
     * The resource key: together with the channel, it decides which intents compete.
     */
    private final String resourceKey;
    /**
     * Breaks priority ties (earlier wins) and sets the running order of the winners.
     */
    private final int planOrder;
    /**
     * Higher wins within one channel and key.
     */
    private final int priority;
    private final Channel channel;
    private final Kind kind;
    @Nullable
    private final Entity target;
    @Nullable
    private final RVP_GunnerMovementActions.Command movement;
    @Nullable
    private final RVP_EnumCountermeasureType countermeasureType;
    /**
     * Whether the intent was planned with driver AI in effect.
     */
    private final boolean driverAi;
    /**
     * Never null: a null given to the constructor becomes "", so readers can compare it without a
     * null check.
     */
    private final String transactionId;
    @Nullable
    private final ResultHandler resultHandler;
    @Nullable
    private final GunnerProfile actionProfile;

    private RVP_GunnerBehaviorIntent(String behaviorId, String resourceKey, int planOrder, int priority, Channel channel,
            Kind kind, @Nullable Entity target, @Nullable RVP_GunnerMovementActions.Command movement,
            @Nullable RVP_EnumCountermeasureType countermeasureType, boolean driverAi, String transactionId,
            @Nullable ResultHandler resultHandler, @Nullable GunnerProfile actionProfile) {
        this.behaviorId = behaviorId;
        this.resourceKey = resourceKey;
        this.planOrder = planOrder;
        this.priority = priority;
        this.channel = channel;
        this.kind = kind;
        this.target = target;
        this.movement = movement;
        this.countermeasureType = countermeasureType;
        this.driverAi = driverAi;
        this.transactionId = transactionId == null ? "" : transactionId;
        this.resultHandler = resultHandler;
        this.actionProfile = actionProfile;
    }

    /**
     * The only public way to build an intent; the action profile is always null here.
     */
    public static RVP_GunnerBehaviorIntent of(String behaviorId, String resourceKey, int planOrder, int priority,
            Channel channel, Kind kind, @Nullable Entity target, @Nullable RVP_GunnerMovementActions.Command movement,
            @Nullable RVP_EnumCountermeasureType countermeasureType, boolean driverAi, String transactionId,
            @Nullable ResultHandler resultHandler) {
        return new RVP_GunnerBehaviorIntent(behaviorId, resourceKey, planOrder, priority, channel, kind, target,
                movement, countermeasureType, driverAi, transactionId, resultHandler, null);
    }

    /** The same intent carrying the profile its action reads (the behaviour's own config). */
    public RVP_GunnerBehaviorIntent withActionProfile(GunnerProfile profile) {
        // Copies every field and shares the same result handler, so the copy reports to the same
        // behaviour.
        return new RVP_GunnerBehaviorIntent(this.behaviorId, this.resourceKey, this.planOrder, this.priority,
                this.channel, this.kind, this.target, this.movement, this.countermeasureType, this.driverAi,
                this.transactionId, this.resultHandler, profile);
    }

    public String behaviorId() {
        return this.behaviorId;
    }

    public String resourceKey() {
        return this.resourceKey;
    }

    public int planOrder() {
        return this.planOrder;
    }

    public int priority() {
        return this.priority;
    }

    public Channel channel() {
        return this.channel;
    }

    public Kind kind() {
        return this.kind;
    }

    @Nullable
    public Entity target() {
        return this.target;
    }

    @Nullable
    public RVP_GunnerMovementActions.Command movement() {
        return this.movement;
    }

    @Nullable
    public RVP_EnumCountermeasureType countermeasureType() {
        return this.countermeasureType;
    }

    public boolean driverAi() {
        return this.driverAi;
    }

    public String transactionId() {
        return this.transactionId;
    }

    @Nullable
    public GunnerProfile actionProfile() {
        return this.actionProfile;
    }

    /** Hands the result to the submitting behaviour, if it asked for it. */
    public void report(RVP_GunnerActionResult result) {
        // The result is dropped when no handler was given.
        if (this.resultHandler != null) {
            this.resultHandler.accept(result);
        }
    }
}
