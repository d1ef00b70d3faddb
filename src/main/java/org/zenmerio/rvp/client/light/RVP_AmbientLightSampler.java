/*
 * Caches per-frame world brightness samples at arbitrary positions by blending the eight
 * surrounding block positions with trilinear weights. beginFrame clears the cache and installs a
 * brightness lookup, either built from a client level or passed in directly. sample then memoizes
 * interpolate results per position until the next beginFrame or clear. Missing data yields
 * UNAVAILABLE (-1) instead of a brightness, so callers must test for a negative result.
 */
package org.zenmerio.rvp.client.light;

import java.util.HashMap;
import java.util.Map;
import java.util.function.ToDoubleFunction;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;

import org.zenmerio.rvp.light.RVP_LightRuntimeTuning;

/**
 * 短命的世界光采样缓存，只在单帧内使用。
 */
final class RVP_AmbientLightSampler {
    /**
     * Sentinel below the valid 0..1 range; any negative return from this class means no usable
     * brightness.
     */
    static final float UNAVAILABLE = -1.0f;
    private static final ToDoubleFunction<BlockPos> NO_WORLD = pos -> UNAVAILABLE;

    /**
     * Keyed by the Vec3 itself and emptied on every beginFrame or clear, so results never outlive
     * the lookup that produced them.
     */
    private final Map<Vec3, Float> samples = new HashMap<>();
    private ToDoubleFunction<BlockPos> brightness = NO_WORLD;

    void beginFrame(ClientLevel level, float partialTick) {
        if (level == null) {
            clear();
            return;
        }
        // Day factor is pinned to 1 whenever the first level query is positive, otherwise taken
        // for this partial tick; it scales only the sky channel.
        float dayBrightness = level.m_104819_() > 0
                ? 1.0f
                : level.m_104805_(partialTick);
        boolean hasSkyLight = level.m_6042_().f_223549_();
        beginFrame(pos -> {
            // A position failing the level's check returns the sentinel, which makes interpolate
            // abandon the whole sample.
            if (!level.m_46805_(pos)) {
                return UNAVAILABLE;
            }
            // 没有天空光的维度仍然采样方块光。
            int blockLight = level.m_45517_(LightLayer.BLOCK, pos);
            int skyLight = hasSkyLight
                    ? level.m_45517_(LightLayer.SKY, pos)
                    : 0;
            float blockBrightness = LightTexture.m_234316_(level.m_6042_(), blockLight);
            float skyBrightness = hasSkyLight
                    ? LightTexture.m_234316_(level.m_6042_(), skyLight) * dayBrightness
                    : 0.0f;
            // The brighter channel wins; e.g. block 0.3 against sky 0.8 scaled by a day factor of
            // 0.5 gives max(0.3, 0.4) = 0.4.
            return Math.max(blockBrightness, skyBrightness);
        });
    }

    /**
     * A null lookup falls back to NO_WORLD, so later samples report UNAVAILABLE instead of
     * throwing.
     */
    void beginFrame(ToDoubleFunction<BlockPos> brightnessLookup) {
        samples.clear();
        brightness = brightnessLookup == null
                ? NO_WORLD
                : brightnessLookup;
    }

    float sample(Vec3 position) {
        // Ambient switched off (below 0.5) or a non-positive world weight returns before the
        // cache, so disabled results are never stored.
        if (RVP_LightRuntimeTuning.get(
                RVP_LightRuntimeTuning.Group.global,
                RVP_LightRuntimeTuning.Parameter.ambientEnabled) < 0.5f
                || RVP_LightRuntimeTuning.get(
                RVP_LightRuntimeTuning.Group.global,
                RVP_LightRuntimeTuning.Parameter.ambientWorldWeight) <= 0.0f) {
            return UNAVAILABLE;
        }
        return samples.computeIfAbsent(position, p -> interpolate(p, brightness));
    }

    /**
     * Shifts by half a block so corners sit at block centres; each corner's weight is the product
     * of per-axis weights (1-f or f). For sampleX 3.25 with x0 3, fx is 0.25, giving x weights
     * 0.75 and 0.25.
     */
    static float interpolate(Vec3 position, ToDoubleFunction<BlockPos> brightnessLookup) {
        if (position == null || !Double.isFinite(position.f_82479_)
                || !Double.isFinite(position.f_82480_) || !Double.isFinite(position.f_82481_)) {
            return UNAVAILABLE;
        }
        double sampleX = position.f_82479_ - 0.5D;
        double sampleY = position.f_82480_ - 0.5D;
        double sampleZ = position.f_82481_ - 0.5D;
        int x0 = Mth.m_14107_(sampleX);
        int y0 = Mth.m_14107_(sampleY);
        int z0 = Mth.m_14107_(sampleZ);
        double fx = sampleX - x0;
        double fy = sampleY - y0;
        double fz = sampleZ - z0;
        double result = 0.0D;
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        for (int dx = 0; dx < 2; dx++) {
            for (int dy = 0; dy < 2; dy++) {
                for (int dz = 0; dz < 2; dz++) {
                    double weight = (dx == 0 ? 1.0D - fx : fx)
                            * (dy == 0 ? 1.0D - fy : fy)
                            * (dz == 0 ? 1.0D - fz : fz);
                    // Zero-weight corners skip the lookup, so an unavailable neighbour only
                    // matters when it contributes.
                    if (weight <= 0.0D) {
                        continue;
                    }
                    double value = brightnessLookup.applyAsDouble(
                            mutable.m_122178_(x0 + dx, y0 + dy, z0 + dz));
                    // One bad or negative corner voids the whole blend instead of biasing it
                    // toward zero; values above 1 are clamped.
                    if (!Double.isFinite(value) || value < 0.0D) {
                        return UNAVAILABLE;
                    }
                    result += Math.min(1.0D, value) * weight;
                }
            }
        }
        return (float) result;
    }

    void clear() {
        samples.clear();
        brightness = NO_WORLD;
    }
}
