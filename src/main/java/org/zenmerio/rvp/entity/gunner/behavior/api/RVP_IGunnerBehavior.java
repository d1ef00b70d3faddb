/*
 * The contract the brain calls on each behaviour per tick: isApplicable() and the enter/exit hooks
 * for lifecycle, then plan() once for each declared stage. Behaviours must not act in plan(); they
 * only submit intents to the sink, and the runner applies them before the next stage plans.
 */
package org.zenmerio.rvp.entity.gunner.behavior.api;

import java.util.Set;

import org.zenmerio.rvp.entity.gunner.GunnerEntity;

/**
 * One gunner behaviour. Each tick the brain plans the stages in order, TARGET, SUPPORT, TACTICS,
 * and runs the intents a stage submits before the next stage plans, so later stages see the
 * chosen target and the results of earlier ones.
 */
public interface RVP_IGunnerBehavior {
    /**
     * Planned in declaration order.
     */
    enum Stage {
        TARGET,
        SUPPORT,
        TACTICS
    }

    /**
     * Names the behaviour in intents and can serve as its runtime state key.
     */
    String id();

    /** Behaviours of one stage plan in falling priority. */
    int priority();

    /**
     * Only the stages listed here get a plan() call.
     */
    Set<Stage> stages();

    /**
     * Applicable on every tick unless a behaviour overrides it.
     */
    default boolean isApplicable(RVP_GunnerBehaviorContext context) {
        return true;
    }

    /** Called on the first tick the behaviour is applicable after it was not. */
    default void onEnter(RVP_GunnerBehaviorContext context, RVP_GunnerBehaviorRuntime runtime) {
    }

    /** Submits intents only; the actions run after the stage is planned. */
    void plan(Stage stage, RVP_GunnerBehaviorContext context, RVP_GunnerBehaviorRuntime runtime, RVP_GunnerIntentSink sink);

    /** Called when the behaviour stops being applicable, or its gunner leaves the vehicle. */
    default void onExit(GunnerEntity gunner, RVP_GunnerBehaviorRuntime runtime) {
    }
}
