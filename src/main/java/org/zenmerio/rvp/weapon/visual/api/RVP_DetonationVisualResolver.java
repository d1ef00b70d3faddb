/*
 * Contract for resolvers that turn detonation context and effect data into visual events.
 */
package org.zenmerio.rvp.weapon.visual.api;

import java.util.Optional;

import org.zenmerio.rvp.weapon.data.RVP_VisualEffectData;

public interface RVP_DetonationVisualResolver {
    boolean supports(RVP_VisualEffectData data);

    /**
     * An empty result means no event is produced.
     */
    Optional<RVP_VisualEffectEvent> resolve(RVP_DetonationVisualContext context, RVP_VisualEffectData data);
}
