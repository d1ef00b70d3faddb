/*
 * Keeps runtime overrides for rocket plume rendering parameters in one static map, and falls back
 * to each parameter's built-in default when no override is set. Each Parameter constant carries
 * its group, id, title, description, unit, default and inclusive range, and value() reads the
 * current override or the default. set() is the only path that adds entries, and it rejects null,
 * non-finite or out-of-range input, so every stored value lies in its range. reset(parameter)
 * drops one override and reset() drops all of them, so later value() calls return defaults again;
 * nothing is persisted.
 */
package org.zenmerio.rvp.light;

import java.util.Map;
import java.util.OptionalDouble;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 尾焰运行时微调参数；未设置覆盖值时使用各参数的默认值。
 */
public final class RVP_RocketPlumeRuntimeTuning {
    /**
     * Keyed by enum constant, and a missing key means the default applies. Because
     * ConcurrentHashMap is used, value() can read while another thread calls set() or reset()
     * without extra locking.
     */
    private static final Map<Parameter, Double> OVERRIDES = new ConcurrentHashMap<>();

    private RVP_RocketPlumeRuntimeTuning() {
    }

    /**
     * Groups parameters into categories; id is a short Latin key and title a readable Chinese
     * label.
     */
    public enum Group {
        SHAPE("shape", "长宽与喷流轮廓"),
        LAYERS("layers", "核心与外焰层次"),
        COLOR("color", "核心、外焰与光晕配色"),
        MOTION("motion", "流动波纹与喷流亮节"),
        TRANSITION("transition", "点火展开与燃尽收束"),
        HALO("halo", "广域光晕的柔和程度");

        public final String id;
        public final String title;

        Group(final String id, final String title) {
            this.id = id;
            this.title = title;
        }
    }

    /**
     * Each constant's default lies inside its own [min, max], so falling back to the default never
     * yields a value that set() would reject.
     */
    public enum Parameter {
        LENGTH_SCALE(Group.SHAPE, "lengthScale", "喷焰长度倍率", "只拉长或缩短尾焰；仍以武器原有flame_scale为基础。", "倍", 1.0D, 0.05D, 5.0D),
        WIDTH_SCALE(Group.SHAPE, "widthScale", "喷焰粗细倍率", "只改变尾焰粗细，不改变长度、口径或照亮范围。", "倍", 1.0D, 0.05D, 5.0D),
        AXIAL_OFFSET(Group.SHAPE, "axialOffset", "喷焰沿尾轴偏移", "正值远离弹体，负值朝弹体内移；只移动喷焰画面。", "格", 0.0D, -4.0D, 4.0D),
        NOZZLE_WIDTH(Group.SHAPE, "nozzleWidth", "喷口根部粗细比例", "根部相对整条喷流最大半径的比例；增大后根部更饱满。", "比例", 0.22D, 0.01D, 1.0D),
        EXPANSION_POWER(Group.SHAPE, "expansionPower", "喷流鼓起位置", "增大后最鼓的位置向尾端移动；减小后更靠近喷口。", "曲线系数", 0.5D, 0.1D, 3.0D),
        TIP_POWER(Group.SHAPE, "tipPower", "尾端收尖强度", "越大越早变细，越小尾端越饱满；始终限制在真实喷流范围内。", "曲线系数", 0.45D, 0.1D, 4.0D),
        AXIAL_FADE(Group.SHAPE, "axialFade", "沿喷流亮度衰减", "越大越集中在喷口附近，越小亮焰延伸得越远。", "曲线系数", 0.65D, 0.1D, 4.0D),
        ROOT_FADE(Group.SHAPE, "rootFade", "根部柔和过渡长度", "从喷口开始逐渐显亮的长度占比；增大后根部过渡更长。", "全长比例", 0.025D, 0.001D, 0.5D),

        CORE_WIDTH_SCALE(Group.LAYERS, "coreWidthScale", "白热核心粗细倍率", "只改变内部亮芯粗细；需要配合原有核心亮度观察。", "倍", 1.0D, 0.1D, 2.5D),
        CORE_EDGE_POWER(Group.LAYERS, "coreEdgePower", "核心边缘集中程度", "越大亮芯越集中、边缘越快变暗；不增加环境照明。", "曲线系数", 4.0D, 0.25D, 12.0D),
        CORE_FILL(Group.LAYERS, "coreFill", "核心白热饱满程度", "增大后更多核心区域达到峰值；峰值亮度仍在原发动机分组调节。", "倍", 3.0D, 0.1D, 8.0D),
        OUTER_EDGE_POWER(Group.LAYERS, "outerEdgePower", "外焰边缘集中程度", "越大外焰边缘越快变暗，越小外层更饱满。", "曲线系数", 2.0D, 0.25D, 8.0D),

        CORE_RED(Group.COLOR, "coreRed", "核心红色分量", "仅控制核心；高亮会趋白，调色时可先降低原有核心亮度。", "颜色分量", 1.0D, 0.0D, 1.0D),
        CORE_GREEN(Group.COLOR, "coreGreen", "核心绿色分量", "与核心红、蓝共同配色；仅影响喷焰自身。", "颜色分量", 0.38D, 0.0D, 1.0D),
        CORE_BLUE(Group.COLOR, "coreBlue", "核心蓝色分量", "与核心红、绿共同配色；高亮时颜色会趋白。", "颜色分量", 0.07D, 0.0D, 1.0D),
        OUTER_RED(Group.COLOR, "outerRed", "外焰红色分量", "只调核心之外的外焰，不联动核心及环境照明。", "颜色分量", 1.0D, 0.0D, 1.0D),
        OUTER_GREEN(Group.COLOR, "outerGreen", "外焰绿色分量", "与外焰红、蓝共同配色；光晕模糊输入会继承可见焰色。", "颜色分量", 0.38D, 0.0D, 1.0D),
        OUTER_BLUE(Group.COLOR, "outerBlue", "外焰蓝色分量", "与外焰红、绿共同配色；不修改尾烟颜色。", "颜色分量", 0.07D, 0.0D, 1.0D),
        HALO_RED(Group.COLOR, "haloRed", "广域光晕红色分量", "只改变喷焰周围的大范围柔光；受原广域光晕开关控制。", "颜色分量", 1.0D, 0.0D, 1.0D),
        HALO_GREEN(Group.COLOR, "haloGreen", "广域光晕绿色分量", "只改变大范围柔光，不联动方块、实体的环境照明颜色。", "颜色分量", 0.38D, 0.0D, 1.0D),
        HALO_BLUE(Group.COLOR, "haloBlue", "广域光晕蓝色分量", "与广域光晕红、绿共同配色；不修改光晕半径。", "颜色分量", 0.07D, 0.0D, 1.0D),

        ANIMATION_SPEED(Group.MOTION, "animationSpeed", "喷流流动速度", "同时控制轮廓波纹和亮节的流动快慢；0冻结动画，暂停游戏也会冻结。", "速度系数", 13.0D, 0.0D, 60.0D),
        WAVE_STRENGTH(Group.MOTION, "waveStrength", "轮廓起伏强度", "越大轮廓的粗细变化越明显；0取消波纹，不扩大最大半径。", "比例", 0.06D, 0.0D, 0.5D),
        WAVE_DENSITY(Group.MOTION, "waveDensity", "轮廓波纹密度", "越大同一长度内的粗细起伏越多；只调外轮廓。", "密度系数", 31.0D, 0.0D, 100.0D),
        SHOCK_DENSITY(Group.MOTION, "shockDensity", "喷流亮节密度", "亮节是喷流沿轴向交替的亮暗结节，也叫激波纹；越大结节越密。", "密度系数", 43.0D, 0.0D, 120.0D),
        SHOCK_CONTRAST(Group.MOTION, "shockContrast", "喷流亮节明暗对比", "0变为连续亮焰；增大后亮暗结节更明显，不改变推进力。", "比例", 1.0D, 0.0D, 1.0D),
        SHOCK_SHARPNESS(Group.MOTION, "shockSharpness", "喷流亮节集中程度", "越大亮节越窄越集中，越小明暗变化越柔和。", "曲线系数", 6.0D, 0.25D, 16.0D),
        SHOCK_DRIFT(Group.MOTION, "shockDrift", "亮节相对流动速度", "只调亮暗结节移动速度；轮廓波纹仍使用总流动速度，0固定结节。", "倍", 0.22D, 0.0D, 2.0D),

        IGNITION_TICKS(Group.TRANSITION, "ignitionTicks", "点火展开时间", "从真实点火开始渐显；0立即出现，不提前点火。", "刻（20刻=1秒）", 3.0D, 0.0D, 100.0D),
        BURNOUT_TICKS(Group.TRANSITION, "burnoutTicks", "燃尽前收束时间", "在真实燃尽之前渐隐；0保持到燃尽，绝不延长发动机燃烧期。", "刻（20刻=1秒）", 6.0D, 0.0D, 100.0D),
        LENGTH_RESPONSE(Group.TRANSITION, "lengthResponse", "启停长度收束曲线", "越大展开越慢、收束越早；只影响启停时的长度。", "曲线系数", 1.0D, 0.1D, 4.0D),
        WIDTH_RESPONSE(Group.TRANSITION, "widthResponse", "启停粗细收束曲线", "越大启停时越细，越小越饱满；不改变稳态粗细。", "曲线系数", 0.5D, 0.1D, 4.0D),
        BRIGHTNESS_RESPONSE(Group.TRANSITION, "brightnessResponse", "启停明暗过渡曲线", "越大渐显越慢、渐隐越早；在亮度映射之后生效，白热核心也能淡出。", "曲线系数", 1.0D, 0.1D, 4.0D),

        HALO_FALLOFF(Group.HALO, "haloFalloff", "光晕中心集中程度", "越大光越集中在中心，越小越铺开；不改变世界半径。", "曲线系数", 6.0D, 0.1D, 20.0D),
        HALO_EDGE_POWER(Group.HALO, "haloEdgePower", "光晕边缘收软程度", "越大边缘越早变暗；光晕仍在原有世界半径处完全归零。", "曲线系数", 2.0D, 0.25D, 8.0D);

        public final Group group;
        public final String id;
        public final String title;
        public final String description;
        public final String unit;
        public final double defaultValue;
        public final double min;
        public final double max;

        Parameter(
            final Group group,
            final String id,
            final String title,
            final String description,
            final String unit,
            final double defaultValue,
            final double min,
            final double max
        ) {
            this.group = group;
            this.id = id;
            this.title = title;
            this.description = description;
            this.unit = unit;
            this.defaultValue = defaultValue;
            this.min = min;
            this.max = max;
        }

        /**
         * Reads the live map on each call, so a change takes effect at once; for example,
         * CORE_GREEN gives 0.38f with no override and 0.5f after set(CORE_GREEN, 0.5), narrowed
         * from double to float.
         */
        public float value() {
            return OVERRIDES.getOrDefault(this, this.defaultValue).floatValue();
        }
    }

    public static void set(final Parameter parameter, final double value) {
        // Bounds are inclusive, so for WIDTH_SCALE both 0.05 and 5.0 pass while 5.01 throws. The
        // isFinite check must come first because NaN fails every comparison and would otherwise
        // slip past both range checks.
        if (parameter == null || !Double.isFinite(value) || value < parameter.min || value > parameter.max) {
            // The message joins title, range and unit; for LENGTH_SCALE it reads 喷焰长度倍率需要0.05～5.0
            // 倍.
            throw new IllegalArgumentException(parameter == null ? "尾焰参数不能为空"
                : parameter.title + "需要" + parameter.min + "～" + parameter.max + " " + parameter.unit);
        }
        // Replaces any earlier override for the same parameter.
        OVERRIDES.put(parameter, value);
    }

    /**
     * Tells an explicit override apart from the default: the result is empty only when no override
     * exists, even if an override equals the default. A null key makes ConcurrentHashMap.get throw
     * NullPointerException.
     */
    public static OptionalDouble override(final Parameter parameter) {
        final Double value = OVERRIDES.get(parameter);
        return value == null ? OptionalDouble.empty() : OptionalDouble.of(value);
    }

    public static void reset(final Parameter parameter) {
        OVERRIDES.remove(parameter);
    }

    /**
     * Clears every override, so all parameters return to their defaults.
     */
    public static void reset() {
        OVERRIDES.clear();
    }
}
