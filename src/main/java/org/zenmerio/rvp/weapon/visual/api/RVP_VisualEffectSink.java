/*
 * Single-method callback that receives visual events and can be a lambda target.
 */
package org.zenmerio.rvp.weapon.visual.api;

@FunctionalInterface
public interface RVP_VisualEffectSink {
    void accept(RVP_VisualEffectEvent event);
}
