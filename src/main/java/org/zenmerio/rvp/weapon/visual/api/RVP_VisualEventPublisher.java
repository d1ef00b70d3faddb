/*
 * Lambda-compatible callback that publishes a visual event within a given server level.
 */
package org.zenmerio.rvp.weapon.visual.api;

import net.minecraft.server.level.ServerLevel;

@FunctionalInterface
public interface RVP_VisualEventPublisher {
    void publish(ServerLevel level, RVP_VisualEffectEvent event);
}
