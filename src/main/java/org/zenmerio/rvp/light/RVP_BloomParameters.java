/*
 * Holds the fixed bloom mip-chain settings: size() gives a scene dimension at one of four
 * downsampled levels, and weight() scales each level's fixed share by a near or far control
 * weight.
 */
package org.zenmerio.rvp.light;

/** 集中光晕层级参数。 */
public final class RVP_BloomParameters {
    public static final int LEVELS = 4;
    private static final float[] WEIGHTS = {0.40F, 0.30F, 0.20F, 0.10F};

    private RVP_BloomParameters() {
        // 该类只有静态参数，禁止实例化。
    }

    /** 计算每个降采样层级的有效尺寸。 */
    public static int size(int sceneSize, int level) {
        checkLevel(level);
        if (sceneSize <= 1) {
            return 1;
        }
        // Level 0 divides by 2 and level 3 by 16, rounding up: 1080 at level 1 gives 1 + 1079 / 4
        // = 270.
        int coarseBlocks = 1 << (level + 1);
        return 1 + (sceneSize - 1) / coarseBlocks;
    }

    /** 前两层受近层权重控制，后两层受远层权重控制。 */
    public static float weight(int level, float nearWeight, float farWeight) {
        checkLevel(level);
        float controlWeight = level < 2 ? nearWeight : farWeight;
        return WEIGHTS[level] * controlWeight;
    }

    private static void checkLevel(int level) {
        if (level < 0 || level >= LEVELS) {
            throw new IllegalArgumentException("无效光晕层号：" + level);
        }
    }
}
