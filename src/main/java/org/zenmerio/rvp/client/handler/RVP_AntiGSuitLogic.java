/*
 * Pure stateless arithmetic that raises the pilot's stamina under G load according to the anti-G
 * enchantment level, bounded by the scaled capacity.
 */
package org.zenmerio.rvp.client.handler;

/**
 * The anti-G chest enchantment gives back part of the overload the pilot suffers: each tick, per
 * level, STAMINA_PER_G for every G above 1, up to the stamina capacity.
 */
public final class RVP_AntiGSuitLogic {
    /** The vehicle mod's stamina capacity before its capacity multiplier. */
    public static final float BASE_CAPACITY = 100.0F;
    /** Stamina returned per tick, per level and per G above 1. */
    public static final float STAMINA_PER_G = 0.25F;

    private RVP_AntiGSuitLogic() {
    }

    /** Non-finite input or level 0 leaves the stamina as it was. At 1 G or less nothing is added. */
    public static float compensate(float stamina, float currentG, int level, float capacityMultiplier) {
        if (level <= 0 || !Float.isFinite(stamina) || !Float.isFinite(currentG) || !Float.isFinite(capacityMultiplier)) {
            return stamina;
        }
        // A negative multiplier counts as 0, which leaves no capacity and so no gain.
        float capacity = BASE_CAPACITY * Math.max(0.0F, capacityMultiplier);
        if (currentG <= 1.0F || stamina >= capacity) return stamina;
        // Level 2 at 5 G with 50 stamina and multiplier 1 gives 50 + 2 * 0.25 * 4 = 52. Stamina
        // already at or over capacity is left as it is, not cut.
        return Math.min(capacity, stamina + level * STAMINA_PER_G * (currentG - 1.0F));
    }
}
