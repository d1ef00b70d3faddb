/*
 * The single entry point through which a behaviour's plan() hands over each intent it submits.
 */
package org.zenmerio.rvp.entity.gunner.behavior.api;

/**
 * Where a behaviour puts the intents it plans.
 */
@FunctionalInterface
public interface RVP_GunnerIntentSink {
    void submit(RVP_GunnerBehaviorIntent intent);
}
