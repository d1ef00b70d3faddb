/*
 * Carries one fire-support call as plain data. The stored profile revision is what gets compared
 * with the current data revision, and the nonce names the call.
 */
package org.zenmerio.rvp.firesupport.data;

import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;

/**
 * One call for fire: the profile (and the profile revision it was made against), the munition,
 * fire mode and pattern chosen in it, the target column, the pattern's rotation and the inbound
 * heading (degrees, 0 = north, 90 = east), the pattern parameters, a nonce naming the call and
 * where it came from.
 */
public record RVP_FireSupportRequest(
        long profileRevision,
        InteractionHand hand,
        ResourceLocation profileId,
        String munitionId,
        String fireModeId,
        String patternId,
        double targetX,
        double targetZ,
        double patternRotationDegrees,
        double inboundHeadingDegrees,
        Map<String, Double> parameters,
        UUID nonce,
        Source source) {

    /** Where a request came from; a targeting pod's profiles live in RVP_PodFireSupportRegistry. */
    public enum Source {
        /**
         * POD is the only source.
         */
        POD
    }
}
