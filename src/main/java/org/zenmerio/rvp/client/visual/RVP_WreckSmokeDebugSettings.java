/*
 * Holds the tunable values for wreck smoke: a long column and short near smoke, each split into
 * emission, shape, colour and flow groups. Each Parameter constant keeps its default, allowed
 * range, integer flag and an optional override in a mutable field, so the current values are
 * global state shared by every caller. Commands call set, a panel calls setFromPanel, and reset or
 * resetAll clear overrides. Readers go through the Values interface, either LIVE, which reads each
 * parameter's current value on every call, or a Snapshot, which copies every value once and keeps
 * it.
 */
package org.zenmerio.rvp.client.visual;

import java.math.BigDecimal;
import java.util.EnumMap;
import java.util.Map;
import java.util.OptionalDouble;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Forge's distribution marker keeps this class to the client side, so it holds only local visual
 * settings.
 */
@OnlyIn(Dist.CLIENT)
public final class RVP_WreckSmokeDebugSettings {
    /**
     * Each call goes through Parameter.value, so a later override or reset shows up on the next
     * read, unlike a Snapshot.
     */
    public static final Values LIVE = Parameter::value;
    /**
     * Built once from the declared defaults, ignoring overrides, so defaults() returns the same
     * unchanging snapshot however the live values are changed.
     */
    private static final Snapshot DEFAULTS = capture(true);

    private RVP_WreckSmokeDebugSettings() {
    }

    /**
     * The enum constant name also decides Parameter.near(), so a new short-smoke group must keep
     * the NEAR_ prefix.
     */
    public enum Group {
        LONG_EMISSION("long_emission", "击毁长烟 · 烟源与节奏"),
        LONG_SHAPE("long_shape", "击毁长烟 · 形状与消散"),
        LONG_COLOR("long_color", "击毁长烟 · 浓度与颜色"),
        LONG_FLOW("long_flow", "击毁长烟 · 上升与气流"),
        NEAR_EMISSION("near_emission", "击毁短烟 · 烟源与节奏"),
        NEAR_SHAPE("near_shape", "击毁短烟 · 形状与消散"),
        NEAR_COLOR("near_color", "击毁短烟 · 浓度与颜色"),
        NEAR_FLOW("near_flow", "击毁短烟 · 上浮与气流");

        public final String id;
        public final String title;

        Group(String id, String title) {
            this.id = id;
            this.title = title;
        }
    }

    /**
     * Units are free text; panelScale and panelUnit compare against the exact per-tick distance
     * unit, so changing that string in one place breaks the per-second display.
     */
    public enum Parameter {
        EMIT_PERIOD(Group.LONG_EMISSION, "emitPeriod", "长烟生成间隔", "每轮生成一组深色核心和较浅外层，越小烟柱越连续。", "刻（20刻=1秒）", 10.0, 5.0, 100.0, true),
        LIFETIME(Group.LONG_EMISSION, "lifetime", "长烟单团寿命", "每枚长烟保留多久；不改变残骸持续出烟的总时长。", "刻（20刻=1秒）", 460.0, 60.0, 1200.0, true),
        HORIZONTAL_OFFSET(Group.LONG_EMISSION, "horizontalOffset", "烟源水平移动半径", "烟源围绕车体中心移动的半径；0固定在中心。", "格", 1.0, 0.0, 16.0),
        PHASE_PERIOD(Group.LONG_EMISSION, "phasePeriod", "烟源移动周期", "烟源完成一次水平循环的时间。", "刻（20刻=1秒）", 80.0, 10.0, 1200.0, true),
        Z_PHASE(Group.LONG_EMISSION, "zPhase", "烟源南北方向相位差", "东西和南北移动错开多少角度，决定烟源轨迹形状。", "度", 90.0, -360.0, 360.0),
        LONG_VERTICAL_OFFSET(Group.LONG_EMISSION, "longVerticalOffset", "长烟出生高度偏移", "在原车体取点上抬高或降低烟源；负值向下。", "格", 0.0, -8.0, 8.0),
        LONG_VERTICAL_JITTER(Group.LONG_EMISSION, "longVerticalJitter", "长烟出生高度随机范围", "在烟源基准高度上向上随机取点，避免完全重合。", "格", .25, 0.0, 4.0),
        LONG_OUTER_OFFSET_SCALE(Group.LONG_EMISSION, "longOuterOffsetScale", "外层烟错位范围", "缩放外层相对核心的水平和竖直错位；0完全同心。", "倍", 1.0, 0.0, 3.0),
        SIZE_SCALE(Group.LONG_SHAPE, "sizeScale", "长烟出生尺寸倍率", "缩放核心烟团，外层跟随；基础尺寸仍随车体变化。", "倍", 1.75, 0.1, 5.0),
        SIZE_GAIN(Group.LONG_SHAPE, "sizeGain", "每格高度膨胀比例", "每升高一格增加的出生半宽比例；0不膨胀。", "每格", .05, 0.0, 0.1),
        OUTER_SIZE_SCALE(Group.LONG_SHAPE, "outerSizeScale", "外层烟尺寸倍率", "只缩放外层轮廓，不改变深色核心大小。", "倍", 1.0, 0.1, 3.0),
        FORMATION_TICKS(Group.LONG_SHAPE, "formationTicks", "长烟成团时间", "使用现有贴图，从稀疏帧变为完整烟团；0立即成团。", "刻（20刻=1秒）", 48.0, 0.0, 200.0, true),
        FADE_START(Group.LONG_SHAPE, "fadeStart", "长烟开始淡出比例", "寿命经过多少比例后开始变透明。", "寿命比例", .85, 0.0, .98),
        LONG_FADE_IN_TICKS(Group.LONG_SHAPE, "longFadeInTicks", "长烟单团淡入时间", "每团从透明到正常浓度的时间；0立即显现。", "刻（20刻=1秒）", 0.0, 0.0, 120.0, true),
        LONG_EXPANSION_FADE(Group.LONG_SHAPE, "longExpansionFade", "长烟膨胀变薄强度", "烟团变大时额外降低浓度；0关闭，越大稀释越快。", "系数", 0.0, 0.0, 3.0),
        LONG_ROLL_SPEED(Group.LONG_SHAPE, "longRollSpeed", "长烟最大转动速度", "每片出生时随机正反转；只转动现有烟片。", "度/秒", 14.32394487827058, 0.0, 90.0),
        CORE_ALPHA_SCALE(Group.LONG_COLOR, "coreAlphaScale", "核心烟浓度倍率", "缩放核心单片不透明度；重叠的烟还会叠加增浓。", "倍", 1.0, 0.0, 2.0),
        OUTER_ALPHA_SCALE(Group.LONG_COLOR, "outerAlphaScale", "外层烟浓度倍率", "只调外层浓度，便于保留柔软轮廓。", "倍", 1.0, 0.0, 2.0),
        LONG_CORE_GREY(Group.LONG_COLOR, "longCoreGrey", "核心烟平均灰度", "0黑、1白；保留贴图细节及原有轻微冷色。", "灰度", .125, 0.0, 1.0),
        LONG_OUTER_GREY(Group.LONG_COLOR, "longOuterGrey", "外层烟平均灰度", "外层可比核心稍浅，避免整根烟柱成为纯黑块。", "灰度", .23, 0.0, 1.0),
        LONG_GREY_VARIATION(Group.LONG_COLOR, "longGreyVariation", "长烟随机明暗差异", "原有逐团明暗差异的倍率；0统一灰度。", "倍", 1.0, 0.0, 3.0),
        LONG_ALPHA_VARIATION(Group.LONG_COLOR, "longAlphaVariation", "长烟随机浓度差异", "原有逐团浓度差异的倍率；0统一浓度。", "倍", 1.0, 0.0, 3.0),
        LONG_ENVIRONMENT_LIGHT_MIX(Group.LONG_COLOR, "longEnvironmentLightMix", "长烟局部受光占比", "0保留固定天空光，1读取当地天空和方块光；保留RVP额外照亮。", "比例", 0.0, 0.0, 1.0),
        UPDRAFT(Group.LONG_FLOW, "updraft", "长烟目标上升速度", "烟团逐渐接近的世界向上速度。", "格/刻", .25, .01, 1.0),
        EAST_WIND(Group.LONG_FLOW, "eastWind", "长烟基础东向风速", "原长烟的向东视觉风；保留原指令的非负范围。", "格/刻", .057, 0.0, .5),
        WIND_GAIN(Group.LONG_FLOW, "windGain", "长烟高处增风比例", "每升高一格，东西和南北基础风增强多少比例。", "每格", .04, 0.0, .1),
        SWAY(Group.LONG_FLOW, "sway", "长烟微摆强度", "每团自身轻微左右摇摆，与连续整团翻卷分开。", "格/刻²", .0005, 0.0, .01),
        LONG_SOUTH_WIND(Group.LONG_FLOW, "longSouthWind", "长烟南北方向风速", "正值向南、负值向北；只改本地画面。", "格/刻", 0.0, -.5, .5),
        LONG_HORIZONTAL_DRAG(Group.LONG_FLOW, "longHorizontalDrag", "长烟随风响应", "每刻消除多少相对风速；0保留水平惯性，1立即跟风。", "每刻比例", .04, 0.0, 1.0),
        LONG_UPDRAFT_RESPONSE(Group.LONG_FLOW, "longUpdraftResponse", "长烟上升响应", "每刻向上升目标靠拢的比例；0保留出生竖直速度。", "每刻比例", .02, 0.0, 1.0),
        LONG_SWAY_PERIOD(Group.LONG_FLOW, "longSwayPeriod", "长烟微摆周期", "每团自身摇摆一周的时间，不控制烟源轨迹。", "刻（20刻=1秒）", 104.71975511965978, 4.0, 1200.0),
        LONG_INITIAL_SPREAD(Group.LONG_FLOW, "longInitialSpread", "长烟出生水平散速", "东西和南北各自在正负半范围内随机取速度。", "格/刻", .035, 0.0, .5),
        LONG_INITIAL_UPDRAFT_MIN(Group.LONG_FLOW, "longInitialUpdraftMin", "长烟最小向上初速", "刚出生时向上速度的下限，之后受目标上升速度接管。", "格/刻", .025, 0.0, 1.0),
        LONG_INITIAL_UPDRAFT_MAX(Group.LONG_FLOW, "longInitialUpdraftMax", "长烟最大向上初速", "逐团随机向上初速的上限。", "格/刻", .05, 0.0, 1.0),
        LONG_CURL_STRENGTH(Group.LONG_FLOW, "longCurlStrength", "长烟连续翻卷强度", "让邻近烟团随同一片空气翻卷；0关闭。", "格/刻²", 0.0, 0.0, .02),
        LONG_CURL_SCALE(Group.LONG_FLOW, "longCurlScale", "长烟翻卷尺度", "一轮翻卷的大致尺寸，越大越像整团翻滚；仅翻卷开启后生效。", "格", 6.0, .1, 32.0),
        LONG_CURL_RATE(Group.LONG_FLOW, "longCurlRate", "长烟翻卷变化速度", "0保留固定空间气流，烟仍会穿过气流。", "倍", 1.0, 0.0, 5.0),
        NEAR_EMIT_PERIOD(Group.NEAR_EMISSION, "nearEmitPeriod", "短烟生成间隔", "残骸两轮短烟之间的时间，独立于长烟。", "刻（20刻=1秒）", 5.0, 1.0, 100.0, true),
        NEAR_COUNT_SCALE(Group.NEAR_EMISSION, "nearCountScale", "短烟数量倍率", "基础数量仍随车体变化；小数数量按概率补足，0停止新短烟。", "倍", 1.0, 0.0, 3.0),
        NEAR_LIFETIME_MIN(Group.NEAR_EMISSION, "nearLifetimeMin", "短烟最短单团寿命", "逐团随机寿命的下限，不改变残骸持续出烟时间。", "刻（20刻=1秒）", 42.0, 16.0, 400.0, true),
        NEAR_LIFETIME_MAX(Group.NEAR_EMISSION, "nearLifetimeMax", "短烟最长单团寿命", "随机寿命上限，避免整批同时消失。", "刻（20刻=1秒）", 65.0, 16.0, 400.0, true),
        NEAR_SOURCE_SCALE(Group.NEAR_EMISSION, "nearSourceScale", "短烟出生范围倍率", "只缩放发动机内取点范围；0集中到中心。无发动机时缩放原车体取点范围。", "倍", 1.0, 0.0, 2.0),
        NEAR_VERTICAL_OFFSET(Group.NEAR_EMISSION, "nearVerticalOffset", "短烟出生高度偏移", "在发动机或车体取点上抬高、降低；不修改结构模型。", "格", 0.0, -4.0, 4.0),
        NEAR_SIZE_SCALE(Group.NEAR_SHAPE, "nearSizeScale", "短烟基准尺寸倍率", "缩放原有半宽；车体和发动机大小仍参与基础计算。", "倍", 1.0, 0.1, 4.0),
        NEAR_INITIAL_SIZE_FACTOR(Group.NEAR_SHAPE, "nearInitialSizeFactor", "短烟膨胀起点倍率", "从首次更新起计算，相对于出生基准半宽的起始倍率。", "倍", .75, 0.1, 2.0),
        NEAR_GROWTH_AMOUNT(Group.NEAR_SHAPE, "nearGrowthAmount", "短烟全寿命膨胀增量", "寿命末尾额外增加多少基准尺寸；0不按年龄膨胀。", "倍", 1.25, 0.0, 5.0),
        NEAR_FADE_IN_TICKS(Group.NEAR_SHAPE, "nearFadeInTicks", "短烟单团淡入时间", "每团从透明到正常浓度的时间；0立即显现。", "刻（20刻=1秒）", 0.0, 0.0, 100.0, true),
        NEAR_FADE_START(Group.NEAR_SHAPE, "nearFadeStart", "短烟开始淡出比例", "寿命经过多少比例后变淡；1到寿命末尾才移除。", "寿命比例", .6, 0.0, 1.0),
        NEAR_EXPANSION_FADE(Group.NEAR_SHAPE, "nearExpansionFade", "短烟膨胀变薄强度", "0关闭；2近似按烟片面积增长稀释浓度。", "系数", 0.0, 0.0, 3.0),
        NEAR_ANIMATION_RATE(Group.NEAR_SHAPE, "nearAnimationRate", "短烟轮廓动画速度", "复用现有16帧；0固定首帧，大于1提早播到末帧并保持。", "倍", 1.0, 0.0, 4.0),
        NEAR_ROLL_SPEED(Group.NEAR_SHAPE, "nearRollSpeed", "短烟最大转动速度", "每片出生时随机正反转，不增加动画资源。", "度/秒", 14.32394487827058, 0.0, 90.0),
        NEAR_ALPHA_SCALE(Group.NEAR_COLOR, "nearAlphaScale", "短烟浓度倍率", "缩放单片浓度，保留随机差异和贴图细节。", "倍", 1.0, 0.0, 2.0),
        NEAR_GREY(Group.NEAR_COLOR, "nearGrey", "短烟平均灰度", "0黑、1白；保留原有轻微冷色，不影响受损发动机烟。", "灰度", .125, 0.0, 1.0),
        NEAR_GREY_VARIATION(Group.NEAR_COLOR, "nearGreyVariation", "短烟随机明暗差异", "0统一灰度，1保留原有逐团差异。", "倍", 1.0, 0.0, 3.0),
        NEAR_ALPHA_VARIATION(Group.NEAR_COLOR, "nearAlphaVariation", "短烟随机浓度差异", "0统一浓度，1保留原有逐团差异。", "倍", 1.0, 0.0, 3.0),
        NEAR_ENVIRONMENT_LIGHT_MIX(Group.NEAR_COLOR, "nearEnvironmentLightMix", "短烟局部受光占比", "0保留固定天空光，1读取当地天空和方块光；不生成新光源。", "比例", 0.0, 0.0, 1.0),
        NEAR_INITIAL_SPREAD(Group.NEAR_FLOW, "nearInitialSpread", "短烟出生水平散速", "东西和南北分别在正负半范围内随机取速度。", "格/刻", .035, 0.0, .5),
        NEAR_INITIAL_UPDRAFT_MIN(Group.NEAR_FLOW, "nearInitialUpdraftMin", "短烟最小向上初速", "逐团随机向上初速的下限。", "格/刻", .025, 0.0, 1.0),
        NEAR_INITIAL_UPDRAFT_MAX(Group.NEAR_FLOW, "nearInitialUpdraftMax", "短烟最大向上初速", "逐团随机向上初速的上限。", "格/刻", .05, 0.0, 1.0),
        NEAR_UPDRAFT(Group.NEAR_FLOW, "nearUpdraft", "短烟目标上浮速度", "烟逐渐接近的世界向上速度，默认等价于原有运动公式。", "格/刻", .075, 0.0, .5),
        NEAR_UPDRAFT_RESPONSE(Group.NEAR_FLOW, "nearUpdraftResponse", "短烟上浮响应", "每刻向上浮目标靠拢的比例；0保留竖直惯性。", "每刻比例", .02, 0.0, 1.0),
        NEAR_EAST_WIND(Group.NEAR_FLOW, "nearEastWind", "短烟东西方向风速", "正值向东、负值向西；不改弹道或受损发动机烟。", "格/刻", .057, -.5, .5),
        NEAR_SOUTH_WIND(Group.NEAR_FLOW, "nearSouthWind", "短烟南北方向风速", "正值向南、负值向北。", "格/刻", 0.0, -.5, .5),
        NEAR_HORIZONTAL_DRAG(Group.NEAR_FLOW, "nearHorizontalDrag", "短烟随风响应", "每刻消除多少相对风速；0保留水平惯性。", "每刻比例", .04, 0.0, 1.0),
        NEAR_SWAY(Group.NEAR_FLOW, "nearSway", "短烟微摆强度", "每团独立的轻微左右摇摆；0关闭。", "格/刻²", .0005, 0.0, .01),
        NEAR_SWAY_PERIOD(Group.NEAR_FLOW, "nearSwayPeriod", "短烟微摆周期", "每团左右摇摆一周的时间。", "刻（20刻=1秒）", 104.71975511965978, 4.0, 1200.0),
        NEAR_CURL_STRENGTH(Group.NEAR_FLOW, "nearCurlStrength", "短烟连续翻卷强度", "让相邻烟团在同一片气流中一起翻卷；0关闭。", "格/刻²", 0.0, 0.0, .02),
        NEAR_CURL_SCALE(Group.NEAR_FLOW, "nearCurlScale", "短烟翻卷尺度", "一轮翻卷的大致尺寸；仅连续翻卷开启后生效。", "格", 2.0, .1, 16.0),
        NEAR_CURL_RATE(Group.NEAR_FLOW, "nearCurlRate", "短烟翻卷变化速度", "0保留固定空间气流，只影响本地画面。", "倍", 1.0, 0.0, 5.0);

        public final Group group;
        public final String commandName;
        public final String title;
        public final String description;
        public final String unit;
        public final double defaultValue;
        public final double minValue;
        public final double maxValue;
        public final boolean integer;
        /**
         * Null means no override, so value() falls back to defaultValue; it is the only field in
         * the enum that changes after construction.
         */
        private Double overrideValue;

        Parameter(Group group, String name, String title, String description, String unit, double value, double min, double max) {
            this(group, name, title, description, unit, value, min, max, false);
        }

        Parameter(Group group, String name, String title, String description, String unit, double value, double min, double max, boolean integer) {
            this.group = group;
            this.commandName = name;
            this.title = title;
            this.description = description;
            this.unit = unit;
            this.defaultValue = value;
            this.minValue = min;
            this.maxValue = max;
            this.integer = integer;
        }

        public String commandName() {
            return commandName;
        }

        public double value() {
            return overrideValue == null ? defaultValue : overrideValue;
        }

        /**
         * The cast truncates; for parameters marked integer the stored value is always whole,
         * because validate rejects fractions and the panel path rounds first.
         */
        public int intValue() {
            return (int) value();
        }

        public float floatValue() {
            return (float) value();
        }

        public String unit() {
            return unit;
        }

        /**
         * Speeds stored per tick are shown per second at 20 ticks a second, so the default updraft
         * of 0.25 appears on the panel as 5.
         */
        public double panelScale() {
            return unit.equals("格/刻") ? 20.0 : 1.0;
        }

        public String panelUnit() {
            return unit.equals("格/刻") ? "格/秒" : unit;
        }

        public OptionalDouble override() {
            return overrideValue == null ? OptionalDouble.empty() : OptionalDouble.of(overrideValue);
        }

        public boolean near() {
            return group.name().startsWith("NEAR_");
        }

        /**
         * Because && binds tighter than ||, this is true for the LONG_FLOW entries other than the
         * three initial spread and updraft ones, plus six named shape and colour entries. Every
         * short-smoke parameter gives false.
         */
        public boolean liveForExisting() {
            return !near() && (group == Group.LONG_FLOW && this != LONG_INITIAL_SPREAD && this != LONG_INITIAL_UPDRAFT_MIN && this != LONG_INITIAL_UPDRAFT_MAX
                || this == SIZE_GAIN || this == FORMATION_TICKS || this == FADE_START || this == LONG_FADE_IN_TICKS || this == LONG_EXPANSION_FADE || this == LONG_ENVIRONMENT_LIGHT_MIX);
        }

        /**
         * Strict path: an out-of-range, non-finite or fractional integer value throws, and so does
         * a value that would pass its paired bound. With NEAR_LIFETIME_MAX at 65, setting
         * NEAR_LIFETIME_MIN to 80 throws and leaves both unchanged. Equal values are allowed.
         */
        public void set(double next) {
            validate(next);
            Parameter peer = peer();
            if (peer != null && crosses(next, peer.value())) {
                throw new IllegalArgumentException(title + "不能越过配对值 " + format(peer.value()) + " " + unit);
            }
            overrideValue = next;
        }

        /**
         * Lenient path for the panel: a pair is kept ordered by dragging the peer along rather
         * than by failing. Each peer pair shares the same range and integer flag, so the copied
         * value is always valid for the peer too.
         */
        public void setFromPanel(double next) {
            // Range is checked before rounding. For EMIT_PERIOD (5 to 100), an input of 100.4
            // would round to 100 and pass, but it is rejected here first. An input of 12.6 passes
            // this check and is stored as 13.
            if (!Double.isFinite(next) || next < minValue || next > maxValue) {
                validate(next);
            }
            double rounded = integer ? Math.round(next) : next;
            validate(rounded);
            Parameter peer = peer();
            if (peer != null && crosses(rounded, peer.value())) {
                // Writes the peer field directly and skips its validation, because a value that is
                // valid here is valid for the peer.
                peer.overrideValue = rounded;
            }
            overrideValue = rounded;
        }

        /**
         * Clears this override and then compares the default with the peer's current value. If
         * they are now out of order, the peer's override is dropped too, so the pair falls back to
         * the defaults together.
         */
        public void reset() {
            overrideValue = null;
            Parameter peer = peer();
            if (peer != null && crosses(value(), peer.value())) {
                peer.overrideValue = null;
            }
        }

        /**
         * Produces a line such as emitPeriod=10 followed by the unit and the default in brackets,
         * using format to drop trailing zeros.
         */
        public String describe() {
            return commandName + "=" + format(value()) + " " + unit + "（默认 " + format(defaultValue) + "）";
        }

        /**
         * Linear, case-sensitive match on commandName rather than the enum name; returns null for
         * an unknown name instead of throwing.
         */
        public static Parameter find(String name) {
            for (Parameter parameter : values()) {
                if (parameter.commandName.equals(name)) return parameter;
            }
            return null;
        }

        /**
         * Only the three min/max pairs have peers; every other parameter returns null, so set,
         * setFromPanel and reset skip the pair check for them.
         */
        private Parameter peer() {
            return switch (this) {
                case LONG_INITIAL_UPDRAFT_MIN -> LONG_INITIAL_UPDRAFT_MAX;
                case LONG_INITIAL_UPDRAFT_MAX -> LONG_INITIAL_UPDRAFT_MIN;
                case NEAR_LIFETIME_MIN -> NEAR_LIFETIME_MAX;
                case NEAR_LIFETIME_MAX -> NEAR_LIFETIME_MIN;
                case NEAR_INITIAL_UPDRAFT_MIN -> NEAR_INITIAL_UPDRAFT_MAX;
                case NEAR_INITIAL_UPDRAFT_MAX -> NEAR_INITIAL_UPDRAFT_MIN;
                default -> null;
            };
        }

        /**
         * The direction comes from the constant's own name: a _MIN entry crosses when it goes
         * above its peer, and a _MAX entry when it goes below.
         */
        private boolean crosses(double next, double peer) {
            return name().endsWith("_MIN") ? next > peer : next < peer;
        }

        private void validate(double next) {
            // Math.rint exposes a fraction, so 10.5 for an integer parameter fails while 10.0
            // passes. The NaN and infinity checks come first because those values would otherwise
            // slip past the comparisons.
            if (!Double.isFinite(next) || next < minValue || next > maxValue || integer && next != Math.rint(next)) {
                throw new IllegalArgumentException(title + "需要" + (integer ? "整数 " : "数值 ") + format(minValue) + "～" + format(maxValue) + " " + unit);
            }
        }

        /**
         * BigDecimal.valueOf uses the double's shortest decimal text, so 0.25 prints as 0.25, and
         * stripping zeros before toPlainString turns 460.0 into 460 without exponent notation.
         */
        private static String format(double number) {
            return BigDecimal.valueOf(number).stripTrailingZeros().toPlainString();
        }
    }

    /**
     * Lets smoke code read parameters the same way whether it holds the live view or a frozen
     * snapshot.
     */
    public interface Values {
        double value(Parameter parameter);

        /**
         * Truncates like Parameter.intValue, but reads through this view, so a snapshot gives the
         * value captured at the time it was taken.
         */
        default int integer(Parameter parameter) {
            return (int) value(parameter);
        }
    }

    public record Snapshot(Map<Parameter, Double> values) implements Values {
        public Snapshot {
            // Map.copyOf makes an unmodifiable copy that rejects null keys or values, so changes
            // to the caller's map after construction cannot reach the snapshot.
            values = Map.copyOf(values);
        }

        @Override
        public double value(Parameter parameter) {
            return values.get(parameter);
        }
    }

    /**
     * Captures the current values, overrides included, at this moment; later set or reset calls do
     * not change the returned object.
     */
    public static Snapshot snapshot() {
        return capture(false);
    }

    public static Snapshot defaults() {
        return DEFAULTS;
    }

    /**
     * Iterates every constant into an EnumMap, so a snapshot built here has an entry for each
     * parameter.
     */
    private static Snapshot capture(boolean defaults) {
        Map<Parameter, Double> values = new EnumMap<>(Parameter.class);
        for (Parameter parameter : Parameter.values()) {
            values.put(parameter, defaults ? parameter.defaultValue : parameter.value());
        }
        return new Snapshot(values);
    }

    /**
     * Clears fields directly instead of calling reset, so no peer check runs; with every override
     * gone each pair returns to its default values.
     */
    public static void resetAll() {
        for (Parameter parameter : Parameter.values()) parameter.overrideValue = null;
    }
}
