/*
 * Builds the effect for one effect type; the dispatcher looks factories up by type and drops the
 * event when create returns empty.
 */
package org.zenmerio.rvp.client.visual;

import java.util.Optional;

import net.minecraft.client.multiplayer.ClientLevel;

import org.zenmerio.rvp.weapon.visual.api.RVP_VisualEffectEvent;

/**
 * Builds the client effect for one effect type; empty when the event shows nothing here.
 */
public interface RVP_ClientVisualEffectFactory {
    Optional<RVP_ClientVisualEffect> create(ClientLevel level, RVP_VisualEffectEvent event);
}
