/*
 * Supplies the built-in point pattern as a Pattern lambda. The lambda turns a mission's resolved
 * parameters and a random source into one horizontal offset per round, and the mission applies
 * rotation and dispersion afterwards.
 */
package org.zenmerio.rvp.firesupport.pattern;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/** Aim patterns: where each round of a mission falls around the target column. */
public final class RVP_FireSupportPatternTypes {
    /** Every round aimed at the target, scattered evenly over a disc of radius_m metres. */
    public static final ResourceLocation POINT = new ResourceLocation("rvp", "point");

    /** Gives a round's horizontal offset (x, 0, z) in metres from the target. */
    @FunctionalInterface
    public interface Pattern {
        Vec3 offset(int round, int rounds, Map<String, Double> parameters, RandomSource random);
    }

    private RVP_FireSupportPatternTypes() {
    }

    public static Pattern createBuiltInPoint() {
        return (round, rounds, parameters, random) -> {
            // A missing or negative radius_m becomes 0, which puts every round exactly on the
            // target. This pattern ignores round and rounds.
            double radius = Math.max(0.0D, parameters.getOrDefault("radius_m", 0.0D));
            // The square root spreads the rounds evenly over the disc instead of bunching them at
            // its centre.
            double distance = radius * Math.sqrt(random.m_188500_());
            // Each round takes two separate draws, one for distance and one for angle, so the
            // angle covers a full turn independently of the distance.
            double angle = random.m_188500_() * Math.PI * 2.0D;
            // The y of the offset is always 0. Example: distance 3 and angle π/2 give roughly (0,
            // 0, 3).
            return new Vec3(Math.cos(angle) * distance, 0.0D, Math.sin(angle) * distance);
        };
    }
}
