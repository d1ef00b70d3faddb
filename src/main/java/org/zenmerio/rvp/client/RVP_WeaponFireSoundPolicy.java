/*
 * Both fire-sound policy checks return false for every input, so callers never use the ground
 * rocket sound or the default sound on this basis.
 */
package org.zenmerio.rvp.client;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

final class RVP_WeaponFireSoundPolicy {
    private RVP_WeaponFireSoundPolicy() {}

    static boolean useGroundRocketSound(
            boolean ground,
            boolean rocket,
            @Nullable Float caliber,
            boolean resources,
            @Nullable Iterable<ResourceLocation> sounds
    ) {
        return false;
    }

    static boolean allowsDefaultSound(boolean resources, @Nullable Iterable<ResourceLocation> sounds) {
        return false;
    }
}
