/*
 * Describes one rocket plume sample as an immutable record. The convenience constructors default
 * transition to 1.0 and haloStrength to strength. The derived methods give the plume's midpoint, a
 * bounding radius, and a copy with a new strength.
 */
package org.zenmerio.rvp.client.light;

import net.minecraft.world.phys.Vec3;

/**
 * 屏幕空间火箭羽焰样本。
 * 位置是喷管端点，方向沿喷流；transition 默认为 1.0。
 */
public record RVP_RocketPlume(Vec3 position, Vec3 direction, float length,
    float radius, float haloRadius, float strength, float seed, float haloStrength,
    float transition) {
    public RVP_RocketPlume(Vec3 position, Vec3 direction, float length, float radius,
        float haloRadius, float strength, float seed, float haloStrength) {
        this(position, direction, length, radius, haloRadius, strength, seed, haloStrength, 1.0f);
    }

    public RVP_RocketPlume(Vec3 position, Vec3 direction, float length, float radius,
        float haloRadius, float strength, float seed) {
        this(position, direction, length, radius, haloRadius, strength, seed, strength);
    }

    /**
     * This is the midpoint of the plume only when direction has unit length.
     */
    public Vec3 center() {
        return position.m_82549_(direction.m_82490_(length * 0.5));
    }

    /**
     * Hypotenuse of the half-length and the radius; a length of 6 and a radius of 4 give 5.
     */
    public float boundRadius() {
        return (float) Math.hypot(length * 0.5, radius);
    }

    /**
     * Scales the halo in proportion to the strength; strength 2, halo 1 and value 4 give a halo of
     * 2. When the current strength is 0 or less, the halo takes the new value directly.
     */
    public RVP_RocketPlume withStrength(float value) {
        return new RVP_RocketPlume(position, direction, length, radius, haloRadius, value, seed,
            strength > 0f ? haloStrength * value / strength : value, transition);
    }
}
