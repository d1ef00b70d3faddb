/*
 * Immutable per-frame description of one light for rendering: its position, colour, lighting and
 * halo reach, sky scattering, optional engine emission, remaining life and identity. The two
 * shorter constructors set sky intensity to 0, sky spread to 1 and emission to null, and differ
 * only in whether a hemisphere axis is supplied. `visibleRadius` gives the screen-light budget the
 * reach it uses both to cull empty lights and to widen their distance allowance.
 */
package org.zenmerio.rvp.client.light;

import java.util.UUID;

import net.minecraft.world.phys.Vec3;

import org.zenmerio.rvp.light.RVP_LightParameters;

public record RVP_ScreenLight(
        Vec3 position, float red, float green, float blue,
        float radius, float haloRadius,
        float intensity, float haloIntensity,
        float skyIntensity, float skySpread,
        RVP_LightParameters.EngineEmission emission,
        float remainingTicks, RVP_LightSourceType type,
        UUID persistentKey, float surfaceWeight, boolean bloom,
        float volumetricStrength, Vec3 hemisphereAxis) {
    /**
     * Used when no hemisphere axis is supplied, so the axis is null as well.
     */
    public RVP_ScreenLight(Vec3 position, float red, float green, float blue,
                           float radius, float haloRadius, float intensity, float haloIntensity,
                           float remainingTicks, RVP_LightSourceType type, UUID persistentKey,
                           float surfaceWeight, boolean bloom, float volumetricStrength) {
        this(position, red, green, blue, radius, haloRadius, intensity,
                haloIntensity, 0.0f, 1.0f, null, remainingTicks, type,
                persistentKey, surfaceWeight, bloom, volumetricStrength, null);
    }

    /**
     * Same defaults as the constructor above, but the hemisphere axis is passed through unchanged.
     */
    public RVP_ScreenLight(Vec3 position, float red, float green, float blue,
                           float radius, float haloRadius, float intensity, float haloIntensity,
                           float remainingTicks, RVP_LightSourceType type, UUID persistentKey,
                           float surfaceWeight, boolean bloom, float volumetricStrength, Vec3 hemisphereAxis) {
        this(position, red, green, blue, radius, haloRadius, intensity,
                haloIntensity, 0.0f, 1.0f, null, remainingTicks, type,
                persistentKey, surfaceWeight, bloom, volumetricStrength, hemisphereAxis);
    }

    /**
     * Each radius counts only while its own intensity exceeds 0.001, and the widest one wins; for
     * example radius 6 at intensity 1 and halo radius 10 at halo intensity 0 with no emission
     * gives 6. The result is 0 when nothing contributes.
     */
    public float visibleRadius() {
        float emissionRadius = emission == null ? 0.0f : Math.max(
                emission.coreIntensity() > 0.001f ? emission.coreRadius() : 0.0f,
                emission.haloIntensity() > 0.001f ? emission.haloRadius() : 0.0f);
        return Math.max(emissionRadius, Math.max(
                intensity > 0.001f ? radius : 0.0f,
                haloIntensity > 0.001f ? haloRadius : 0.0f
        ));
    }
}
