/*
 * Holds live, adjustable tuning for three shockwave visuals (an expanding sphere, a ground ring
 * and a mach wall) and turns it into per-frame radius, opacity, thickness and timing values. Each
 * Parameter carries a range and one default per group, with NaN marking the groups it doesn't
 * apply to. set stores only overrides, in a shared map guarded by the class lock. snapshot merges
 * those overrides over the defaults into an immutable Snapshot, which forExplosion rebinds to an
 * explosion radius and visual scale. Snapshot methods first convert a standard age into group
 * ticks through age, then derive expansion, fade and sizes from it, partly through
 * RVP_ShockwaveReference.
 */
package org.zenmerio.rvp.weapon.visual;

import java.util.EnumMap;
import java.util.Map;
import java.util.OptionalDouble;

public final class RVP_ShockwaveRuntimeTuning {
    /**
     * Order matters: ordinal indexes each Parameter's defaults array, so these constants must stay
     * in the same order as the sphere, ring, mach constructor arguments.
     */
    public enum Group {
        sphere,
        ring,
        mach
    }

    public enum Parameter {
        speed("整体速度倍率", 0.05F, 100.0F, 1.2F, 1.2F, 1.2F),
        expansionSpeed("仅扩张速度倍率", 0.05F, 100.0F, 1.0F, 1.0F, 1.0F),
        radiusScale("范围系数（球体对应 meshSize；上限2048格）", 0.0F, 20.0F, 1.5F, 1.0F, 1.0F),
        expansionTicks("扩张基准时间（tick；球体另按尺寸缩放）", 1.0F, 1200.0F, 12.0F, 15.0F, 15.0F),
        lifetime("基准寿命（tick；球体另按尺寸缩放）", 1.0F, 2400.0F, 12.0F, 15.0F, 15.0F),
        fadeInTicks("淡入时间（tick）", 0.0F, 2400.0F, 0.0F, 0.0F, 0.46153846F),
        fadeStartTicks("开始淡出时刻（tick）", 0.0F, 2400.0F, 0.0F, 0.0F, 0.0F),
        fadePower("淡出指数（球/环越大越晚变淡；墙越大越早变淡）", 0.1F, 10.0F, 2.0F, 3.0F, 1.0F),
        opacity("可见强度倍率", 0.0F, 1.0F, 1.0F, 1.0F, 1.0F),
        brightness("空气层凝结白雾强度", 0.0F, 2.0F, 0.2F, Float.NaN, Float.NaN),
        thickness("空气层相对厚度基数", 0.02F, 1.0F, 1.0F, Float.NaN, Float.NaN),
        initialThicknessRatio("初始厚度倍率", 0.0F, 2.0F, 1.0F, Float.NaN, Float.NaN),
        finalThicknessRatio("末期厚度倍率", 0.0F, 2.0F, 0.25F, Float.NaN, Float.NaN),
        compressionPower("厚度压缩曲线指数", 0.05F, 4.0F, 1.0F, Float.NaN, Float.NaN),
        refraction("空气折射强度（背景扭曲）", 0.0F, 1.5F, 1.0F, Float.NaN, Float.NaN),
        pressureStrength("透明压力波前力度（0关闭加力层）", 0.0F, 3.0F, 1.0F, Float.NaN, Float.NaN),
        dispersion("折射色散（边缘颜色分离）", 0.0F, 0.2F, 0.06F, Float.NaN, Float.NaN),
        initialRadius("起始半径（格）", 0.0F, 64.0F, 0.0F, Float.NaN, Float.NaN),
        expansionPower("球体扩张曲线指数（1匀速）", 0.05F, 4.0F, 1.0F, Float.NaN, Float.NaN),
        particleSpeedScale("尘环平均初速度倍率", 0.0F, 10.0F, Float.NaN, 1.5F, 1.5F),
        damping("每tick保留速度比例（1不减速）", 0.0F, 1.0F, Float.NaN, 0.8F, 0.8F),
        sampledBlocks("采样方块数覆盖（0按半球体积估算）", 0.0F, 1_000_000.0F, Float.NaN, 0.0F, 0.0F),
        width("地爆环宽占半径比例", 0.0F, 1.0F, Float.NaN, 0.09F, Float.NaN),
        buriedWidth("埋爆环宽占半径比例", 0.0F, 1.0F, Float.NaN, 0.25F, Float.NaN),
        heightScale("墙高倍率", 0.0F, 16.0F, Float.NaN, Float.NaN, 1.0F),
        minHeight("墙高下限（格）", 0.0F, 256.0F, Float.NaN, Float.NaN, 2.0F),
        maxHeight("墙高上限（格）", 0.0F, 256.0F, Float.NaN, Float.NaN, 24.0F),
        riseDelayTicks("开始升墙的时刻（tick）", 0.0F, 2400.0F, Float.NaN, Float.NaN, 0.9230769F),
        riseTicks("升墙耗时（tick）", 0.0F, 2400.0F, Float.NaN, Float.NaN, 1.3846154F),
        outerScale("墙底半径比例", 0.0F, 1.0F, Float.NaN, Float.NaN, 0.94F),
        topScale("墙顶半径比例", 0.0F, 1.0F, Float.NaN, Float.NaN, 0.92F);

        public final String description;
        public final float min;
        public final float max;
        private final float[] defaults;

        Parameter(String description, float min, float max, float sphere, float ring, float mach) {
            this.description = description;
            this.min = min;
            this.max = max;
            this.defaults = new float[] {sphere, ring, mach};
        }

        public float defaultValue(Group group) {
            return defaults[group.ordinal()];
        }

        // A NaN default marks a parameter that does not apply to the group.
        public boolean supports(Group group) {
            return Float.isFinite(defaultValue(group));
        }
    }

    /**
     * These flags gate enabled(); while both are false, frontDuration counts only the sphere.
     */
    private static final boolean GROUND_RING_ENABLED = false;
    private static final boolean MACH_STEM_ENABLED = false;

    /**
     * Holds only overrides, keyed by group then parameter, and every access goes through a
     * synchronized static method. A group with no overrides has no entry, which reset(group,
     * parameter) keeps true by removing emptied maps.
     */
    private static final Map<Group, Map<Parameter, Float>> VALUES = new EnumMap<>(Group.class);

    private RVP_ShockwaveRuntimeTuning() {}

    public static boolean enabled(Group group) {
        return switch (group) {
            case sphere -> true;
            case ring -> GROUND_RING_ENABLED;
            case mach -> MACH_STEM_ENABLED;
        };
    }

    /**
     * Rejects parameters the group doesn't support, non-finite values and values outside [min,
     * max]. For the mach wall height bounds it then compares against the other bound's effective
     * value, override or default. With defaults 2 and 24, setting minHeight to 30 fails until
     * maxHeight is raised first.
     */
    public static synchronized void set(Group group, Parameter parameter, float value) {
        if (!parameter.supports(group) || !Float.isFinite(value) || value < parameter.min
                || value > parameter.max) {
            throw new IllegalArgumentException("参数不适用或数值越界：" + parameter + "，允许 "
                    + parameter.min + "～" + parameter.max);
        }
        Snapshot current = snapshot();
        if (parameter == Parameter.minHeight && value > current.get(group, Parameter.maxHeight)
                || parameter == Parameter.maxHeight
                        && value < current.get(group, Parameter.minHeight)) {
            throw new IllegalArgumentException("墙高下限不能大于上限；请先调整另一端。");
        }
        VALUES.computeIfAbsent(group, ignored -> new EnumMap<>(Parameter.class)).put(parameter, value);
    }

    public static synchronized void reset() {
        VALUES.clear();
    }

    public static synchronized void reset(Group group) {
        VALUES.remove(group);
    }

    public static synchronized void reset(Group group, Parameter parameter) {
        Map<Parameter, Float> values = VALUES.get(group);
        if (values != null) {
            values.remove(parameter);
            if (values.isEmpty()) VALUES.remove(group);
        }
    }

    /**
     * Returns only an explicit override, and is empty when the parameter falls back to its
     * default. Going through Float.toString keeps the float's shortest decimal, so 0.1F comes back
     * as 0.1 rather than the widened 0.10000000149011612.
     */
    public static synchronized OptionalDouble override(Group group, Parameter parameter) {
        Float value = VALUES.getOrDefault(group, Map.of()).get(parameter);
        return value == null ? OptionalDouble.empty()
                : OptionalDouble.of(Double.parseDouble(Float.toString(value)));
    }

    /**
     * Builds fresh immutable maps holding every supported parameter of every group, using the
     * override if present and the default otherwise; unsupported parameters get no entry. The
     * result uses explosion radius 24 and visual scale 1 until forExplosion replaces them.
     */
    public static synchronized Snapshot snapshot() {
        Map<Group, Map<Parameter, Float>> copy = new EnumMap<>(Group.class);
        for (Group group : Group.values()) {
            Map<Parameter, Float> parameters = new EnumMap<>(Parameter.class);
            for (Parameter parameter : Parameter.values()) {
                if (!parameter.supports(group)) continue;
                parameters.put(parameter, VALUES.getOrDefault(group, Map.of())
                        .getOrDefault(parameter, parameter.defaultValue(group)));
            }
            copy.put(group, Map.copyOf(parameters));
        }
        return new Snapshot(Map.copyOf(copy), 24.0F, 1.0F);
    }

    private static float clamp(float value) {
        return Math.max(0.0F, Math.min(1.0F, value));
    }

    /**
     * Immutable view of the tuning at one moment; later set or reset calls don't change it.
     */
    public static final class Snapshot {
        private final Map<Group, Map<Parameter, Float>> values;
        private final float explosionRadius;
        private final float visualScale;

        private Snapshot(Map<Group, Map<Parameter, Float>> values, float explosionRadius, float visualScale) {
            this.values = values;
            this.explosionRadius = explosionRadius;
            this.visualScale = visualScale;
        }

        /**
         * Shares the same value maps and swaps only radius and scale; zero is allowed for both.
         */
        public Snapshot forExplosion(float radius, float scale) {
            if (!Float.isFinite(radius) || radius < 0 || !Float.isFinite(scale) || scale < 0) {
                throw new IllegalArgumentException("爆炸半径和视觉倍率必须是非负有限值");
            }
            return new Snapshot(values, radius, scale);
        }

        /**
         * Only supported parameters are present; asking for any other one unboxes a null and
         * throws NullPointerException.
         */
        public float get(Group group, Parameter parameter) {
            return values.get(group).get(parameter);
        }

        /**
         * Converts a caller's standard age into group ticks by multiplying by speed and, for the
         * sphere only, dividing by a size-dependent time scale. For the ring, speed 1.2 turns
         * standard age 10 into 12 ticks.
         */
        public float age(Group group, float standardAge) {
            return standardAge * get(group, Parameter.speed) / timeScale(group);
        }

        private float timeScale(Group group) {
            return group == Group.sphere ? RVP_ShockwaveReference.sphereTimeScale(
                    RVP_ShockwaveReference.sphereRadius(explosionRadius, get(group, Parameter.radiusScale)))
                    : 1.0F;
        }

        /**
         * Measures progress as group ticks over expansionTicks. The sphere applies an ease-out, 1
         * − (1 − p)^power, so p = 0.5 with power 2 gives 0.75. The other groups divide ring travel
         * after clamp(p)·15 ticks by travel after 15 ticks, so progress at or past 1 yields
         * exactly 1.
         */
        public float expansion(Group group, float standardAge) {
            float progress = age(group, standardAge) * get(group, Parameter.expansionSpeed)
                    / get(group, Parameter.expansionTicks);
            if (group == Group.sphere) {
                return 1.0F - (float) Math.pow(1.0F - clamp(progress),
                        get(group, Parameter.expansionPower));
            }
            float damping = get(group, Parameter.damping);
            return RVP_ShockwaveReference.ringDistance(1.0F, damping,
                    clamp(progress) * 15.0F)
                    / RVP_ShockwaveReference.ringDistance(1.0F, damping, 15.0F);
        }

        /**
         * Returns zero outside [0, lifetime). Fade progress starts at fadeStartTicks and is
         * renormalised over the rest of the lifetime; sphere progress first passes through the
         * same ease-out as its expansion. Sphere and ring use 1 − f^power, so higher powers fade
         * later, while mach uses (1 − f)^power, so higher powers fade sooner: at f = 0.5 with
         * power 3 these give 0.875 versus 0.125. A nonzero fadeInTicks adds a linear ramp, and
         * opacity scales the result.
         */
        public float alpha(Group group, float standardAge) {
            float age = age(group, standardAge);
            float lifetime = get(group, Parameter.lifetime);
            if (age < 0 || age >= lifetime) return 0;
            float fadeIn = get(group, Parameter.fadeInTicks);
            float start = get(group, Parameter.fadeStartTicks);
            float progress = group == Group.sphere
                    ? 1.0F - (float) Math.pow(
                            1.0F - clamp(age / lifetime),
                            get(group, Parameter.expansionPower))
                    : age / lifetime;
            float startRatio = start / lifetime;
            float fadeProgress = progress <= startRatio
                    ? 0.0F : clamp((progress - startRatio) / (1.0F - startRatio));
            float power = get(group, Parameter.fadePower);
            float fade = group == Group.mach ? (float) Math.pow(1.0F - fadeProgress, power)
                    : 1.0F - (float) Math.pow(fadeProgress, power);
            return (fadeIn == 0 ? 1.0F : clamp(age / fadeIn)) * fade
                    * get(group, Parameter.opacity);
        }

        /**
         * Meant for ring and mach, since the sphere has no sampledBlocks entry. An override of 0
         * means the block count is estimated from the explosion radius; any other value is
         * rounded. The full travel at 15 ticks is scaled by expansion, radiusScale and
         * visualScale, then capped at 2048 blocks.
         */
        public float groundRadius(Group group, float standardAge) {
            float override = get(group, Parameter.sampledBlocks);
            int blocks = override == 0 ? RVP_ShockwaveReference.estimateBlocks(explosionRadius)
                    : Math.round(override);
            float initialSpeed = RVP_ShockwaveReference.ringSpeed(blocks,
                    get(group, Parameter.particleSpeedScale));
            float distance = RVP_ShockwaveReference.ringDistance(initialSpeed,
                    get(group, Parameter.damping), 15.0F) * expansion(group, standardAge);
            return Math.min(2048.0F,
                    distance * get(group, Parameter.radiusScale) * visualScale);
        }

        /**
         * initialRadius is added unscaled, outside both visualScale and expansion, and the sum is
         * capped at 2048.
         */
        public float sphereRadius(float standardAge) {
            float radius = RVP_ShockwaveReference.sphereRadius(explosionRadius,
                    get(Group.sphere, Parameter.radiusScale));
            return Math.min(2048.0F,
                    get(Group.sphere, Parameter.initialRadius)
                    + radius * visualScale * expansion(Group.sphere, standardAge));
        }

        /**
         * Gives radius growth per unit of standard age before easing: radius·visualScale times the
         * progress gained per standard tick. It equals the sphere's actual growth rate only when
         * expansionPower is 1 and progress is below 1.
         */
        public double sphereBaseExpansionSpeed() {
            float radius = RVP_ShockwaveReference.sphereRadius(explosionRadius,
                    get(Group.sphere, Parameter.radiusScale));
            return (double) radius * visualScale * age(Group.sphere, 1) * get(Group.sphere, Parameter.expansionSpeed)
                    / get(Group.sphere, Parameter.expansionTicks);
        }

        /**
         * Interpolates from initialThicknessRatio to finalThicknessRatio along
         * progress^compressionPower, then multiplies by thickness and clamps the result to [0,
         * 0.6]. With defaults at half lifetime the ratio is 0.625, so thickness 1 gives 0.625,
         * which is cut to 0.6.
         */
        public float sphereThickness(float standardAge) {
            float progress = clamp(age(Group.sphere, standardAge)
                    / get(Group.sphere, Parameter.lifetime));
            float initial = get(Group.sphere, Parameter.initialThicknessRatio);
            float end = get(Group.sphere, Parameter.finalThicknessRatio);
            float ratio = initial + (end - initial) * (float) Math.pow(progress,
                    get(Group.sphere, Parameter.compressionPower));
            return Math.max(0.0F, Math.min(0.6F,
                    get(Group.sphere, Parameter.thickness) * ratio));
        }

        /**
         * Returns zero at or beyond either end of the lifetime. The release factor starts at 4 and
         * settles toward 1.35. At progress 0.04, attack 0.5 and release about 3.59 give roughly
         * 1.8 with default refraction and strength.
         */
        public float pressureRefraction(float standardAge) {
            float progress = age(Group.sphere, standardAge) / get(Group.sphere, Parameter.lifetime);
            if (progress <= 0 || progress >= 1) {
                return 0.0F;
            }
            // Smoothstep attack over the first 8% of the lifetime, then an exponential release.
            float attack = clamp(progress / 0.08F);
            attack = attack * attack * (3.0F - 2.0F * attack);
            float release = 1.35F + 2.65F * (float) Math.exp(-progress / 0.24F);
            return get(Group.sphere, Parameter.refraction)
                    * get(Group.sphere, Parameter.pressureStrength) * attack * release;
        }

        /**
         * Returns a thin layer at 22% of the body thickness, held within [0.035, 0.14] but never
         * thicker than the body. Body 0.6 gives 0.132, body 0.1 gives 0.035, and body 0.02 stays
         * 0.02.
         */
        public float pressureThickness(float standardAge) {
            float body = sphereThickness(standardAge);
            return Math.min(body, Math.max(0.035F, Math.min(0.14F, body * 0.22F)));
        }

        /**
         * Target height grows with solidity from 15% to 80% of baseRadius times heightScale, then
         * clamps to [minHeight, maxHeight]; radius 20 with solidity 1 gives 16. Height stays 0
         * before riseDelayTicks, ramps linearly over riseTicks (instantly when that is 0), and is
         * multiplied by alpha over opacity. That ratio makes the wall follow the fade curve
         * without shrinking when opacity is lowered, and opacity 0 gives 0 instead of dividing by
         * zero.
         */
        public float wallHeight(float baseRadius, float solidity, float standardAge) {
            float height = baseRadius * (0.15F + 0.65F * solidity) * get(Group.mach, Parameter.heightScale);
            height = Math.max(get(Group.mach, Parameter.minHeight), Math.min(get(Group.mach, Parameter.maxHeight), height));
            float elapsed = age(Group.mach, standardAge) - get(Group.mach, Parameter.riseDelayTicks);
            float rise = get(Group.mach, Parameter.riseTicks);
            float opacity = get(Group.mach, Parameter.opacity);
            return height * (elapsed < 0 ? 0.0F : (rise == 0 ? 1.0F : clamp(elapsed / rise)))
                    * (opacity == 0 ? 0.0F : alpha(Group.mach, standardAge) / opacity);
        }

        /**
         * Inverts age: lifetime·timeScale/speed is the standard age at which the group's lifetime
         * ends. That value is scaled by baseDuration/220, rounded up and kept between 1 and
         * Integer.MAX_VALUE. For the ring with baseDuration 220, 15·1/1.2 = 12.5 becomes 13.
         */
        public int duration(Group group, int baseDuration) {
            return (int) Math.min(Integer.MAX_VALUE,
                    Math.max(1, Math.ceil((double) get(group, Parameter.lifetime)
                    * timeScale(group) / get(group, Parameter.speed)
                    * baseDuration / 220.0)));
        }

        /**
         * Never shorter than baseDuration, even when every enabled front ends earlier.
         */
        public int totalDuration(int baseDuration) {
            return Math.max(baseDuration, frontDuration(baseDuration));
        }

        /**
         * Longest duration among enabled groups, or 0 if none were enabled.
         */
        public int frontDuration(int baseDuration) {
            int duration = 0;
            for (Group group : Group.values()) {
                if (enabled(group)) duration = Math.max(duration, duration(group, baseDuration));
            }
            return duration;
        }
    }
}
