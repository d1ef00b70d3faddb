/*
 * Builds a submunition's starting velocity from two independent pieces.
 * resolveParentHorizontalVelocity keeps only the parent's X and Z motion, scaled by the payload's
 * velocity scale. applyConfiguredImpulse adds the payload's impulse to a given base, optionally
 * scaled by a random factor.
 */
package org.zenmerio.rvp.weapon.submunition;

import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.zenmerio.rvp.weapon.data.RVP_SubmunitionPayloadData;

/**
 * 子弹药初速度合成：父水平速度 + Data 定义冲量（冲量可按系数随机缩放）。
 */
public final class RVP_SubmunitionVelocityUtil {

    /**
     * Squared-length threshold below which the configured impulse counts as zero, so the base is
     * returned untouched.
     */
    private static final double ZERO_VECTOR_LENGTH_SQR = 1.0E-16;

    private RVP_SubmunitionVelocityUtil() {
    }

    /**
     * 父速度仅取水平分量并乘以配置缩放，Y 强制为 0；未启用继承或参数为 null 时返回零向量。
     *
     * @param parentWorldVelocity 父实体速度
     */
    public static Vec3 resolveParentHorizontalVelocity(Vec3 parentWorldVelocity, RVP_SubmunitionPayloadData cfg) {
        if (parentWorldVelocity == null || cfg == null || !cfg.isInheritParentHorizontalVelocity()) {
            return Vec3.f_82478_;
        }
        // Example: parent (2, -5, 4) with scale 0.5 gives (1, 0, 2); the vertical part is always
        // dropped.
        double s = cfg.getVelocityScale();
        return new Vec3(parentWorldVelocity.f_82479_ * s, 0.0, parentWorldVelocity.f_82481_ * s);
    }

    /**
     * 在继承速度之上叠加配置的冲量：冲量乘以 1 ± 随机值 × 速度系数。
     */
    public static Vec3 applyConfiguredImpulse(Vec3 base, RVP_SubmunitionPayloadData cfg, RandomSource random) {
        // Unlike the method above, this one has no null guard for cfg, so cfg must be non-null.
        Vec3 impulse = cfg.getPayloadsVelocity();
        if (impulse.m_82556_() <= ZERO_VECTOR_LENGTH_SQR) {
            return base;
        }
        float vf = cfg.getPayloadsVelocityFactor();
        double scale = 1.0;
        // Jitter applies only when the factor is positive and a random source is given; otherwise
        // the impulse is added at exactly its configured size.
        if (vf > 0.0F && random != null) {
            // Example: vf 0.2 and a draw of 0.75 give 1 + (1.5 - 1) × 0.2 = 1.1, so the impulse is
            // stretched by 10%.
            scale += (random.m_188500_() * 2.0 - 1.0) * vf;
        }
        return base.m_82549_(impulse.m_82490_(scale));
    }
}
