/*
 * Builds a shockwave profile for a point by sampling the terrain around it. The ground height
 * below the centre picks a hit class and a fixed solidity. Each of eight compass directions gets a
 * reach shortened by rising ground and blocked columns. Unloaded chunks never stop sampling: their
 * height falls back to a given value and their block check is skipped.
 */
package org.zenmerio.rvp.server.visual;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.zenmerio.rvp.weapon.visual.api.RVP_ShockwaveProfile;

public final class RVP_ShockwaveProfileSampler {
    public static final ResourceLocation EFFECT_TYPE =
            ResourceLocation.fromNamespaceAndPath("rvp", "wilson_mach_shockwave");
    private static final int SAMPLES_PER_DIRECTION = 8;

    private RVP_ShockwaveProfileSampler() {}

    public static RVP_ShockwaveProfile sample(ServerLevel level, Vec3 center, float radius, float scale) {
        float visualRadius = RVP_ShockwaveProfile.visualRadius(radius, scale);
        // With the centre's chunk unloaded, groundY is the centre's own height, so the height
        // above ground passed to classify is 0.
        double groundY = height(level, Mth.m_14107_(center.f_82479_), Mth.m_14107_(center.f_82481_), center.f_82480_);
        RVP_ShockwaveProfile.HitClass hitClass = RVP_ShockwaveProfile.classify(center.f_82480_ - groundY);
        float solidity = switch (hitClass) {
            case AIR -> 0.10F;
            case GROUND -> 0.70F;
            case BURIED -> 1.00F;
        };
        List<Float> reach = new ArrayList<>(SAMPLES_PER_DIRECTION);
        // Eight directions; each is shortened by rising terrain and solid blocks along its path.
        for (int direction = 0; direction < SAMPLES_PER_DIRECTION; direction++) {
            // Angles step by 45 degrees, covering the full circle in eight samples.
            double angle = direction * Math.PI / 4.0D;
            double obstruction = 0.0D;
            for (int step = 1; step <= SAMPLES_PER_DIRECTION; step++) {
                double distance = visualRadius * step / SAMPLES_PER_DIRECTION;
                int x = Mth.m_14107_(center.f_82479_ + Math.cos(angle) * distance);
                int z = Mth.m_14107_(center.f_82481_ + Math.sin(angle) * distance);
                double y = height(level, x, z, groundY);
                // Rise above ground is divided by the larger of 2 and 30% of the distance, then
                // clamped to 0..1; at distance 10 a rise of 1.5 adds 0.5.
                obstruction += Mth.m_14008_((y - groundY) / Math.max(2.0D, distance * 0.30D), 0.0D, 1.0D);
                if (level.m_7232_(x >> 4, z >> 4)) {
                    // The probe sits one block above the higher of the centre and the ground, and
                    // adds a full point when the m_83281_ test on its shape is false.
                    BlockPos probe = BlockPos.m_274561_(x, Math.max(center.f_82480_, groundY) + 1.0D, z);
                    if (!level.m_8055_(probe).m_60812_(level, probe).m_83281_()) {
                        obstruction += 1.0D;
                    }
                }
            }
            // A direction can gather up to 16 points, but the ratio is capped at 1, so open runs
            // from 0 to 1 and reach from 65% to 100% of the visual radius; for example, radius 20
            // with 4 points gives open 0.5 and reach 16.5.
            float open = (float) (1.0D - Math.min(1.0D, obstruction / SAMPLES_PER_DIRECTION));
            reach.add(visualRadius * (0.65F + 0.35F * open));
        }
        return new RVP_ShockwaveProfile(hitClass, groundY, solidity, reach);
    }

    // Terrain height at the column, or the fallback when its chunk is not loaded.
    private static double height(ServerLevel level, int x, int z, double fallback) {
        return level.m_7232_(x >> 4, z >> 4)
                ? level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z)
                : fallback;
    }
}
