package org.zenmerio.rvp.client.visual.vehicle;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.OptionalDouble;

import net.minecraft.util.RandomSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Registry of configurable delayed muzzle-smoke parameters.
 * <p>
 * Each parameter has a default value and a valid range; overrides replace the
 * default until they are reset.
 */
@OnlyIn(Dist.CLIENT)
public final class RVP_DelayedMuzzleSmokeSettings {
    /**
     * This map holds only explicit overrides. An absent key means the parameter uses its default,
     * and override() relies on that distinction.
     */
    private static final Map<Parameter, Double> OVERRIDES = new EnumMap<>(Parameter.class);

    private RVP_DelayedMuzzleSmokeSettings() {
    }

    /**
     * Parameter group with an id and a display title.
     */
    public enum Group {
        TIMING("timing", "时序与喷烟节奏"),
        EMISSION("emission", "生成范围与烟量"),
        MOTION("motion", "喷出、上浮与气流"),
        APPEARANCE("appearance", "大小、浓度与受光");

        public final String id;
        public final String title;

        Group(String id, String title) {
            this.id = id;
            this.title = title;
        }
    }

    /**
     * Every configurable smoke parameter.
     * <p>
     * Values are validated against each parameter's range, and paired min/max
     * parameters are kept from crossing each other.
     */
    public enum Parameter {
        // --- Timing, smoke rhythm, and particle lifetime ---
        DELAY_MIN(Group.TIMING, "delayMin", "最短开火延迟", "开火后最早何时开始出烟。", "刻（20刻=1秒）",
                10.0, 0.0, 600.0, true),
        DELAY_MAX(Group.TIMING, "delayMax", "最长开火延迟", "开火后最晚何时开始出烟。", "刻（20刻=1秒）",
                20.0, 0.0, 600.0, true),
        EMIT_DURATION_MIN(Group.TIMING, "emitDurationMin", "最短喷烟时间",
                "从第一缕烟开始计算的最短喷烟时长。", "刻（20刻=1秒）",
                15.0, 1.0, 600.0, true),
        EMIT_DURATION_MAX(Group.TIMING, "emitDurationMax", "最长喷烟时间",
                "从第一缕烟开始计算的最长喷烟时长。", "刻（20刻=1秒）",
                20.0, 1.0, 600.0, true),
        PARTICLE_LIFETIME_MIN(Group.TIMING, "particleLifetimeMin", "最短烟团寿命",
                "每枚烟团至少保留多久；逐枚随机，避免整批同时消失。", "刻（20刻=1秒）",
                40.0, 4.0, 1200.0, true),
        PARTICLE_LIFETIME_MAX(Group.TIMING, "particleLifetimeMax", "最长烟团寿命",
                "停止喷烟后已有烟仍继续漂散。", "刻（20刻=1秒）",
                60.0, 4.0, 1200.0, true),
        EMIT_ATTACK_TICKS(Group.TIMING, "emitAttackTicks", "起烟渐强时间",
                "喷烟由弱到强的时间；0立即达到最大烟量。", "刻（20刻=1秒）",
                0.0, 0.0, 40.0, true),
        EMIT_DECAY_POWER(Group.TIMING, "emitDecayPower", "后段泄劲强度",
                "0均匀喷烟；越大越早减弱，同时减少烟量、喷出速度和浓度。", "系数",
                0.0, 0.0, 6.0),
        EMIT_END_STRENGTH(Group.TIMING, "emitEndStrength", "收尾保留烟量",
                "启用泄劲时，结束前保留的相对强度；0收尽，1不减弱。", "比例",
                0.0, 0.0, 1.0),

        // --- Generation range and density ---
        // Multiple particles may be emitted in one tick; fractional rates carry
        // over instead of being discarded.
        PARTICLES_PER_TICK(Group.EMISSION, "particlesPerTick", "峰值每刻烟团数",
                "小数跨刻累积，不直接舍弃；0停止生成新烟。", "枚/刻",
                8.0, 0.0, 16.0),
        SOURCE_LENGTH(Group.EMISSION, "sourceLength", "炮口前方生成长度",
                "烟出生时直接覆盖的长度；0只在炮口附近出生，再自行前进。", "格",
                3.0, 0.0, 8.0),
        SOURCE_RADIUS(Group.EMISSION, "sourceRadius", "炮口横向散布半宽",
                "烟出生点在炮管两条横向轴上的偏移上限。", "格",
                0.20, 0.0, 2.0),
        CALIBER_INFLUENCE(Group.EMISSION, "caliberInfluence", "口径对尺寸的影响",
                "以120毫米为基准，缩放烟团和出生范围。0各口径相同，1按口径比例缩放。", "比例",
                1.0, 0.0, 1.0),
        MAX_PARTICLES_PER_MUZZLE(Group.EMISSION, "maxParticlesPerMuzzle", "同炮口存活烟团上限",
                "连续开火共用预算；达到上限后跳过新烟，已有烟正常消散。", "枚",
                256.0, 16.0, 512.0, true),
        FAR_DENSITY(Group.EMISSION, "farDensity", "远处烟量保留比例",
                "64格内完整；64至256格逐渐减量，最远端保留此比例；1不减量。", "比例",
                1.0, 0.0, 1.0),

        // --- Initial direction, speed, wind, roll, and turbulence ---
        // Speeds are shown as 格/秒 in the panel; commands and storage keep 格/刻.
        AXIAL_SPEED_MIN(Group.MOTION, "axialSpeedMin", "最小向前初速",
                "沿当前炮管方向的最小初速度；面板显示格/秒，指令仍用格/刻。", "格/刻",
                0.12, 0.0, 0.20),
        AXIAL_SPEED_MAX(Group.MOTION, "axialSpeedMax", "最大向前初速",
                "沿当前炮管方向的最大初速度；随后受空气阻力影响。", "格/刻",
                0.15, 0.0, 0.20),
        // Vertical floating is a separate world-Y velocity target and ignores the
        // gun elevation angle entirely.
        UPDRAFT(Group.MOTION, "updraft", "目标上浮速度",
                "烟逐渐接近的世界竖直速度，与炮管仰角无关。", "格/刻",
                0.08, 0.0, 0.20),
        // 0 preserves each particle's spawn-time vertical velocity; 1 snaps to the
        // target immediately.
        UPDRAFT_RESPONSE(Group.MOTION, "updraftResponse", "上浮接管速度",
                "每刻消除多少竖直速度差；0保留出生竖直速度，1立即使用上浮目标。", "每刻比例",
                0.02, 0.0, 1.0),
        // 0 preserves current horizontal momentum; 1 snaps to the configured wind
        // velocity immediately.
        HORIZONTAL_DRAG(Group.MOTION, "horizontalDrag", "水平空气阻力",
                "每刻消除多少水平相对风速；0保留惯性，1立即跟随设定风速。", "每刻比例",
                0.035, 0.0, 1.0),
        SPREAD(Group.MOTION, "spread", "细微水平摆动",
                "小幅左右摆动的速度增量；可设0，单独观察连续旋涡。", "格/刻²",
                0.003, 0.0, 0.05),
        // 0 disables continuous vortices; excessive strength can disperse the
        // cloud quickly.
        CURL_STRENGTH(Group.MOTION, "curlStrength", "连续旋涡强度",
                "让同一片空气中的烟一起翻卷；0关闭，过大会快速散乱。", "格/刻²",
                0.0, 0.0, 0.05),
        CURL_SCALE(Group.MOTION, "curlScale", "烟卷空间尺度",
                "一轮旋涡的大致尺寸；越大越像整团翻卷，越小越细碎。", "格",
                2.0, 0.1, 10.0),
        CURL_RATE(Group.MOTION, "curlRate", "烟卷变化速度",
                "旋涡方向随时间变化的速度；0形成固定气流，烟仍会穿过气流。", "倍",
                1.0, 0.0, 5.0),
        // 0 inherits nothing; 1 makes the smoke inherit the muzzle's movement and
        // turning velocity.
        VELOCITY_INHERITANCE(Group.MOTION, "velocityInheritance", "继承炮口运动速度",
                "0不继承，1带上炮口移动及转动速度；出生后不再绑在炮管上。", "比例", 0.0, 0.0, 1.0),
        WIND_X(Group.MOTION, "windX", "东西方向风速",
                "正值向东（+X），负值向西；仅影响本地白烟，不改弹道。", "格/刻",
                0.0, -0.20, 0.20),
        WIND_Z(Group.MOTION, "windZ", "南北方向风速",
                "正值向南（+Z），负值向北；通过水平空气阻力逐渐接管。", "格/刻",
                0.0, -0.20, 0.20),
        ROLL_SPEED(Group.MOTION, "rollSpeed", "烟片最大转动速度",
                "每片随机正转或反转；只转动现有贴图，不增加动画帧。", "度/秒",
                14.323944878, 0.0, 90.0),

        // --- Size, lifecycle fade, and image variation ---
        PARTICLE_SIZE(Group.APPEARANCE, "particleSize", "烟团基准半尺寸",
                "面向相机的烟片半宽；还会乘出生倍率、膨胀及可选口径比例。", "格",
                0.65, 0.10, 3.0),
        INITIAL_SIZE_FACTOR(Group.APPEARANCE, "initialSizeFactor", "出生尺寸倍率",
                "烟出生时的尺寸相对于基准尺寸的倍数。", "倍",
                0.70, 0.10, 2.0),
        GROWTH_AMOUNT(Group.APPEARANCE, "growthAmount", "全寿命膨胀增量",
                "寿命末尾额外增加多少基准尺寸；0不膨胀。", "倍",
                1.0, 0.0, 4.0),
        ALPHA(Group.APPEARANCE, "alpha", "单片峰值浓度",
                "0透明，1最浓；重叠仍会增浓，并受渐强、泄劲和扩散变淡影响。", "比例",
                0.60, 0.0, 1.0),
        // Each emitted puff fades in to its normal density over this duration.
        FADE_IN_TICKS(Group.APPEARANCE, "fadeInTicks", "单团淡入时间",
                "单枚烟团从透明到正常浓度的时间；0立即显现。", "刻（20刻=1秒）",
                0.0, 0.0, 40.0, true),
        // Fade starts at this age ratio and completes by the configured lifetime.
        // Setting it to 1.0 keeps the smoke visible until its normal despawn.
        FADE_START(Group.APPEARANCE, "fadeStart", "开始淡出的寿命比例",
                "0.58表示寿命走过58%后淡出；1仅在寿命结束时移除。", "比例",
                0.58, 0.0, 1.0),
        // 0 disables thinning on expansion; 2 approximates dilution by the growth
        // of the smoke puff's area.
        EXPANSION_FADE(Group.APPEARANCE, "expansionFade", "膨胀时变薄强度",
                "一变大就逐渐变薄；0关闭，2近似按烟片面积增长稀释。", "系数",
                0.0, 0.0, 3.0),
        VARIATION(Group.APPEARANCE, "variation", "烟团随机差异",
                "逐枚随机改变尺寸、浓度和灰度；0一致，0.15表示上下浮动15%。", "比例",
                0.15, 0.0, 0.8),
        GREY(Group.APPEARANCE, "grey", "烟团灰白底色",
                "0黑、1白；保留贴图内部细节及RVP烟雾受光。", "灰度",
                1.0, 0.0, 1.0),
        // 0 retains the original fixed sky brightness. 1 samples the smoke
        // position's sky and block light.
        ENVIRONMENT_LIGHT_MIX(Group.APPEARANCE, "environmentLightMix", "局部环境光照占比",
                "0保留原固定天空亮度，1读取烟所在地天空和方块光；RVP额外照亮仍保留。", "比例",
                0.0, 0.0, 1.0);

        public final Group group;
        public final String commandName;
        public final String title;
        public final String description;
        public final String unit;
        public final double defaultValue;
        public final double minValue;
        public final double maxValue;
        public final boolean integer;

        Parameter(Group group, String commandName, String title, String description, String unit,
                  double defaultValue, double minValue, double maxValue) {
            // This constructor is for parameters that accept fractional values.
            this(group, commandName, title, description, unit, defaultValue, minValue, maxValue, false);
        }

        Parameter(Group group, String commandName, String title, String description, String unit,
                  double defaultValue, double minValue, double maxValue, boolean integer) {
            this.group = group;
            this.commandName = commandName;
            this.title = title;
            this.description = description;
            this.unit = unit;
            this.defaultValue = defaultValue;
            this.minValue = minValue;
            this.maxValue = maxValue;
            this.integer = integer;
        }

        public String commandName() {
            return commandName;
        }

        public double doubleValue() {
            // The override, when present, replaces the default, even if both are equal.
            return OVERRIDES.getOrDefault(this, defaultValue);
        }

        public int intValue() {
            // The cast truncates toward zero. Integer parameters are validated as whole numbers,
            // so for them the result is exact.
            return (int) doubleValue();
        }

        /**
         * Slider scale; displayed speed values multiply storage 格/刻 by 20 to yield 格/秒.
         */
        public double panelScale() {
            // The match is on the exact unit string, so only 格/刻 is scaled (0.15 格/刻 shows as 3.0
            // 格/秒). SPREAD and CURL_STRENGTH use 格/刻² and stay unscaled.
            return unit.equals("格/刻") ? 20.0 : 1.0;
        }

        /**
         * Unit shown in the panel; storage and commands remain 格/刻.
         */
        public String panelUnit() {
            return unit.equals("格/刻") ? "格/秒" : unit;
        }

        public String describe() {
            // Locale.ROOT keeps the decimal point independent of the client locale, e.g.
            // "delayMin=10.0000".
            return commandName + "=" + String.format(Locale.ROOT, "%.4f", doubleValue()) + " " + unit
                + "（默认 " + defaultValue + "）";
        }

        /**
         * The lookup is an exact, case-sensitive match on commandName and returns null for unknown
         * names.
         */
        public static Parameter find(String commandName) {
            for (Parameter parameter : values()) {
                if (parameter.commandName.equals(commandName)) {
                    return parameter;
                }
            }
            return null;
        }

        /**
         * Only these four pairs are kept ordered. All other parameters return null and are never
         * checked against another value.
         */
        private Parameter peer() {
            return switch (this) {
                case DELAY_MIN -> DELAY_MAX;
                case DELAY_MAX -> DELAY_MIN;
                case EMIT_DURATION_MIN -> EMIT_DURATION_MAX;
                case EMIT_DURATION_MAX -> EMIT_DURATION_MIN;
                case PARTICLE_LIFETIME_MIN -> PARTICLE_LIFETIME_MAX;
                case PARTICLE_LIFETIME_MAX -> PARTICLE_LIFETIME_MIN;
                case AXIAL_SPEED_MIN -> AXIAL_SPEED_MAX;
                case AXIAL_SPEED_MAX -> AXIAL_SPEED_MIN;
                default -> null;
            };
        }

        private boolean isMinimum() {
            // Min/max roles come only from the enum constant name, so renaming a paired constant
            // changes which direction counts as crossing.
            return name().endsWith("_MIN");
        }

        private void validate(double value) {
            // The isFinite test is required because NaN fails both range comparisons and would
            // otherwise pass. For integer parameters a value like 10.5 is rejected because it
            // differs from its rint.
            if (!Double.isFinite(value) || value < minValue || value > maxValue
                || (integer && value != Math.rint(value))) {
                throw new IllegalArgumentException(title + "需要"
                    + (integer ? "整数 " : "数值 ") + minValue + "～" + maxValue + " " + unit);
            }
        }
    }

    /**
     * Sets a parameter after range validation, rejecting values that would cross
     * the paired min/max parameter.
     */
    public static void set(Parameter parameter, double value) {
        // Null is rejected here, while reset ignores it.
        if (parameter == null) {
            throw new IllegalArgumentException("参数不能为空");
        }
        parameter.validate(value);
        Parameter peer = parameter.peer();
        // Comparisons are strict, so min may equal max. The check uses the peer's current value,
        // whether that is an override or the default.
        if (peer != null
            && (parameter.isMinimum() ? value > peer.doubleValue() : value < peer.doubleValue())) {
            throw new IllegalArgumentException(parameter.commandName + "不能越过配对值 "
                + peer.doubleValue() + " " + parameter.unit);
        }
        OVERRIDES.put(parameter, value);
    }

    /**
     * GUI slider equivalent of {@link #set}. Integer parameters are rounded, and a
     * value crossing the paired parameter moves that parameter along with it.
     */
    public static void setFromPanel(Parameter parameter, double value) {
        // The range check must run before rounding: 600.4 for a 0–600 integer parameter would
        // otherwise round to 600 and pass, and NaN would round to 0 and pass. In-range fractions
        // are left to rounding, so 10.4 becomes 10.
        if (!Double.isFinite(value) || value < parameter.minValue || value > parameter.maxValue) {
            // Reject out-of-range values before rounding.
            parameter.validate(value);
        }
        // Math.round yields a long, which widens back to a whole double here.
        double adjusted = parameter.integer ? Math.round(value) : value;
        parameter.validate(adjusted);
        Parameter peer = parameter.peer();
        if (peer != null
            && (parameter.isMinimum() ? adjusted > peer.doubleValue() : adjusted < peer.doubleValue())) {
            // Push the opposite endpoint out of the way instead of rejecting an
            // otherwise valid slider position.
            OVERRIDES.put(peer, adjusted);
        }
        OVERRIDES.put(parameter, adjusted);
    }

    /**
     * Returns the explicit override, or empty when the default should be used.
     */
    public static OptionalDouble override(Parameter parameter) {
        Double value = OVERRIDES.get(parameter);
        // The result is empty only when no override exists, even if the default was set explicitly
        // to the same value.
        return value == null ? OptionalDouble.empty() : OptionalDouble.of(value);
    }

    /**
     * Removes one override, and also the paired parameter's override when the
     * restored value would otherwise cross it.
     */
    public static void reset(Parameter parameter) {
        // A null parameter is ignored rather than rejected.
        if (parameter == null) {
            return;
        }
        OVERRIDES.remove(parameter);
        Parameter peer = parameter.peer();
        // After the override is dropped, the restored default can cross the peer's override. For
        // example, with DELAY_MIN at 3 and DELAY_MAX at 5, resetting DELAY_MIN gives 10 > 5, so
        // DELAY_MAX also returns to its default of 20. The paired defaults never cross each other.
        if (peer != null
            && (parameter.isMinimum()
                ? parameter.doubleValue() > peer.doubleValue()
                : parameter.doubleValue() < peer.doubleValue())) {
            OVERRIDES.remove(peer);
        }
    }

    /**
     * Returns all parameters to their defaults.
     */
    public static void resetAll() {
        OVERRIDES.clear();
    }

    public static int randomInclusive(Parameter min, Parameter max, RandomSource random) {
        // The bound is the count of integers from min to max, e.g. 10 and 20 give 11, or 1 when
        // they are equal. This relies on set keeping min ≤ max.
        return min.intValue() + random.m_188503_(max.intValue() - min.intValue() + 1);
    }

    public static double randomDoubleInclusive(Parameter min, Parameter max, RandomSource random) {
        // The offset scales the gap between the paired values, so equal values always yield min.
        return min.doubleValue() + random.m_188500_() * (max.doubleValue() - min.doubleValue());
    }

    /**
     * Captures all current parameter values; overrides changed later don't
     * affect an existing snapshot.
     */
    public static Snapshot snapshot() {
        Map<Parameter, Double> values = new EnumMap<>(Parameter.class);
        for (Parameter parameter : Parameter.values()) {
            values.put(parameter, parameter.doubleValue());
        }
        return new Snapshot(values);
    }

    public record Snapshot(Map<Parameter, Double> values) {
        public Snapshot {
            // The copy is unmodifiable, so later override changes cannot alter an existing
            // snapshot.
            values = Map.copyOf(values);
        }

        public double value(Parameter parameter) {
            // Unboxing throws if the parameter is absent. snapshot() always fills every parameter,
            // but a Snapshot built directly from a partial map does not.
            return values.get(parameter);
        }

        public int integer(Parameter parameter) {
            return (int) value(parameter);
        }

        public int randomInt(Parameter min, Parameter max, RandomSource random) {
            // The bound has the same form as randomInclusive, but it is applied to the frozen
            // values.
            return integer(min) + random.m_188503_(integer(max) - integer(min) + 1);
        }

        public double randomDouble(Parameter min, Parameter max, RandomSource random) {
            return value(min) + random.m_188500_() * (value(max) - value(min));
        }
    }
}
