/*
 * Keeps a process-wide table of tunable numeric parameters, each declared with its group, command
 * name, labels, unit, default and allowed range, and stores only the values that differ from their
 * defaults in one shared static map. Callers change values through set, which validates the input,
 * rounds whole-number parameters and keeps each min/max pair ordered by moving the partner value.
 * The reset methods remove overrides, and the single-parameter reset also undoes a partner
 * override when the pair would otherwise be inverted. Readers either ask a Parameter for its
 * current value, which falls back to the default, or take a Snapshot that copies every current
 * value at once.
 */
package org.zenmerio.rvp.client.visual.cookoff;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;
import java.util.OptionalDouble;

/**
 * Static holder only; the private constructor keeps it from being instantiated, and all state
 * lives in OVERRIDES.
 */
public final class RVP_WreckCookoffSettings {
    private RVP_WreckCookoffSettings() {
    }

    /**
     * Groups sort the parameters into sections; each one carries a short id and a display title.
     */
    public enum Group {
        SHAPE("shape", "喷焰形状与消散"),
        COLOR("color", "喷焰配色与亮度"),
        RHYTHM("rhythm", "烟量与喷发节奏"),
        FLOW("flow", "上浮、翻卷与风"),
        SPARK_LOOK("spark_look", "火星外形与冷却"),
        SPARK_MOTION("spark_motion", "火星抛射与弹跳"),
        SPARK_TYPES("spark_types", "轻重火星比例"),
        MUZZLE("muzzle", "殉燃炮口灰烟");

        public final String id;
        public final String title;

        Group(String id, String title) {
            this.id = id;
            this.title = title;
        }
    }

    /**
     * Each constant's arguments are, in order: group, command name, title, description, unit,
     * default, minimum, maximum, a whole-number flag and a 0/1-switch flag. Declaration order
     * gives the ordinal that Snapshot uses as its array index.
     */
    public enum Parameter {
        HEIGHT(Group.SHAPE, "height", "喷焰峰值高度", "车顶喷焰的最高目标；压力起伏只会降低当前高度。", "格", 9.0, 1.0, 16.0, false, false),
        GROWTH_TICKS(Group.SHAPE, "grow", "整体渐强时间", "殉燃开始时由弱到强的时长。", "刻", 10.0, 1.0, 120.0, true, false),
        SHRINK_TICKS(Group.SHAPE, "shrink", "整体收尾时间", "殉燃结束前的收缩时间；包含在原有殉燃总时长内。", "刻", 20.0, 1.0, 120.0, true, false),
        ROOF_SPEED_MIN(Group.SHAPE, "roof_speed_min", "最小轴向初速", "沿舱盖自身朝外方向的最小喷出速度。", "格/刻", 0.8, 0.05, 20.0, false, false),
        ROOF_SPEED_MAX(Group.SHAPE, "roof_speed_max", "最大轴向初速", "沿舱盖自身朝外方向的最大喷出速度。", "格/刻", 1.0, 0.05, 20.0, false, false),
        ROOF_CONE_BASE(Group.SHAPE, "roof_cone_base", "根部展开半径", "喷焰根部半径相对于出口基础宽度的比例。", "倍", 0.12, 0.02, 1.5, false, false),
        ROOF_CONE_TIP(Group.SHAPE, "roof_cone_tip", "末端展开半径", "喷焰远端半径相对于出口基础宽度的比例。", "倍", 0.95, 0.02, 2.5, false, false),
        ROOF_OUTWARD(Group.SHAPE, "roof_outward", "远端向外扩散速度", "离喷口越远，横向展开越明显；0关闭。", "格/刻", 0.11, 0.0, 0.5, false, false),
        ROOF_SCALE_MIN(Group.SHAPE, "roof_scale_min", "最小火焰贴图倍率", "随机选择单片火焰大小的下限。", "倍", 1.0, 0.1, 3.0, false, false),
        ROOF_SCALE_MAX(Group.SHAPE, "roof_scale_max", "最大火焰贴图倍率", "随机选择单片火焰大小的上限。", "倍", 3.0, 0.1, 3.0, false, false),
        ROOF_VERTICAL_OFFSET(Group.SHAPE, "roof_vertical_offset", "喷口朝外偏置", "沿载具自身上方移动火焰出生点；负值向舱内。", "格", -0.5, -4.0, 4.0, false, false),
        FLAME_ALPHA(Group.SHAPE, "flame_alpha", "火焰单片浓度", "单片平均不透明度，逐片仍有小幅随机差异。", "比例", 0.7, 0.0, 1.0, false, false),
        FLAME_LIFETIME_MIN(Group.SHAPE, "flame_lifetime_min", "最短火焰粒子寿命", "单片火焰最短可见时长；不是整车燃烧时间。", "刻", 8.0, 4.0, 120.0, true, false),
        FLAME_LIFETIME_MAX(Group.SHAPE, "flame_lifetime_max", "最长火焰粒子寿命", "单片火焰最长可见时长。", "刻", 16.0, 4.0, 120.0, true, false),
        FLAME_FADE_START(Group.SHAPE, "flame_fade_start", "火焰开始淡出比例", "单片寿命经过多少比例后开始变淡；1寿命结束时移除。", "比例", 0.58, 0.0, 1.0, false, false),
        /**
         * This is the only entry declared with the toggle flag set, so validate accepts nothing
         * but 0.0 or 1.0 for it.
         */
        NATURAL_TAIL(Group.SHAPE, "natural_tail", "末端自然消散", "开启后到达目标高度便消散；关闭保留原有柱内循环。", "开关", 0.0, 0.0, 1.0, false, true),
        TIP_FADE_START(Group.SHAPE, "tip_fade_start", "末端消散起点", "仅开启末端自然消散时生效；按距喷口的轴向进度开始变淡。", "比例", 0.7, 0.0, 0.99, false, false),
        FLAME_GRADIENT(Group.COLOR, "flame_gradient", "火焰分层配色占比", "0保留原橙黄随机色；1完全采用根部、中段、末端配色。", "比例", 0.0, 0.0, 1.0, false, false),
        FLAME_BRIGHTNESS(Group.COLOR, "flame_brightness", "火焰自身亮度", "缩放火焰本身的颜色亮度，不改变环境照亮。", "倍", 1.0, 0.0, 1.0, false, false),
        ROOT_GREEN(Group.COLOR, "root_green", "根部绿色分量", "红色固定为1；与蓝色共同调根部色，分层配色开启后生效。", "色彩分量", 0.85, 0.0, 1.0, false, false),
        ROOT_BLUE(Group.COLOR, "root_blue", "根部蓝色分量", "红色固定为1；绿色与蓝色越高，颜色越接近淡黄白。", "色彩分量", 0.3, 0.0, 1.0, false, false),
        MID_GREEN(Group.COLOR, "mid_green", "中段绿色分量", "分层配色中段的绿色；红色固定为1。", "色彩分量", 0.5, 0.0, 1.0, false, false),
        MID_BLUE(Group.COLOR, "mid_blue", "中段蓝色分量", "分层配色中段的蓝色；红色固定为1。", "色彩分量", 0.065, 0.0, 1.0, false, false),
        TIP_GREEN(Group.COLOR, "tip_green", "末端绿色分量", "分层配色末端的绿色；随位置和年龄逐渐过渡。", "色彩分量", 0.17, 0.0, 1.0, false, false),
        TIP_BLUE(Group.COLOR, "tip_blue", "末端蓝色分量", "分层配色末端的蓝色；红色固定为1。", "色彩分量", 0.01, 0.0, 1.0, false, false),
        DENSITY(Group.RHYTHM, "density", "殉燃总粒子倍率", "共同控制火焰、火星和炮口烟；仍受原有单车和全局预算约束。", "倍", 1.0, 0.0, 2.0, false, false),
        FLAME_DENSITY(Group.RHYTHM, "flame_density", "车顶火焰数量倍率", "只调车顶火焰，不增加炮口烟或接缝火星。", "倍", 1.0, 0.0, 2.0, false, false),
        SPARK_DENSITY(Group.RHYTHM, "spark_density", "火星数量倍率", "只调舱盖和接缝火星；0停止生成新火星。", "倍", 1.0, 0.0, 2.0, false, false),
        PULSE_STRENGTH(Group.RHYTHM, "pulse_strength", "间歇喷发强度", "0均匀喷发；增加后联动改变喷焰高度、初速、浓度及火星数量。", "比例", 0.0, 0.0, 1.0, false, false),
        PULSE_PERIOD(Group.RHYTHM, "pulse_period", "喷发基本间隔", "一轮强弱变化的大致时间；仅启用间歇喷发后生效。", "刻", 30.0, 2.0, 200.0, false, false),
        PULSE_SHARPNESS(Group.RHYTHM, "pulse_sharpness", "强喷持续集中程度", "越大，强喷越短促；1较平缓，出口之间自动错开。", "系数", 2.0, 1.0, 8.0, false, false),
        PULSE_IRREGULARITY(Group.RHYTHM, "pulse_irregularity", "喷发节奏不规则程度", "连续扰动喷发节奏；0严格周期，增大后间隔不再整齐。", "比例", 0.35, 0.0, 1.0, false, false),
        FLAME_BUOYANCY(Group.FLOW, "flame_buoyancy", "火焰上浮加速度", "持续抬升火焰的速度增量。", "格/刻²", 0.0025, 0.0, 0.05, false, false),
        WORLD_UP_MIX(Group.FLOW, "world_up_mix", "远端世界向上占比", "0全程服从喷口朝向；增大后离口越远越向天空抬升，侧翻时也生效。", "比例", 0.0, 0.0, 1.0, false, false),
        CURL_STRENGTH(Group.FLOW, "curl_strength", "连续翻卷强度", "让邻近火焰在同一片气流中一起翻卷；0关闭。", "格/刻²", 0.0, 0.0, 0.05, false, false),
        CURL_SCALE(Group.FLOW, "curl_scale", "火焰翻卷尺度", "一轮翻卷的大致空间大小，越大越像整团运动。", "格", 2.0, 0.1, 10.0, false, false),
        CURL_RATE(Group.FLOW, "curl_rate", "火焰翻卷变化速度", "气流随时间变化的倍率；0保留固定空间气流。", "倍", 1.0, 0.0, 5.0, false, false),
        WIND_X(Group.FLOW, "wind_x", "东西方向视觉风速", "正值向东、负值向西；只影响殉燃火焰和火星，不改弹道。", "格/刻", 0.0, -0.3, 0.3, false, false),
        WIND_Z(Group.FLOW, "wind_z", "南北方向视觉风速", "正值向南、负值向北；火星通过空气阻力逐渐跟随。", "格/刻", 0.0, -0.3, 0.3, false, false),
        SPARK_SIZE(Group.SPARK_LOOK, "spark_size", "火星基准半宽", "中等火星的面片半宽；仍复用现有光斑贴图。", "格", 0.16, 0.01, 0.5, false, false),
        SPARK_SIZE_VARIATION(Group.SPARK_LOOK, "spark_size_variation", "火星尺寸随机差异", "每颗出生时固定大小差异；0完全一致。", "比例", 0.0, 0.0, 0.8, false, false),
        SPARK_BRIGHTNESS(Group.SPARK_LOOK, "spark_brightness", "火星自身亮度", "缩放火星发光颜色，不增加环境灯。", "倍", 1.0, 0.0, 1.0, false, false),
        SPARK_HOT_GREEN(Group.SPARK_LOOK, "spark_hot_green", "新生火星绿色分量", "新生火星的绿色；红色固定为1。", "色彩分量", 0.9, 0.0, 1.0, false, false),
        SPARK_HOT_BLUE(Group.SPARK_LOOK, "spark_hot_blue", "新生火星蓝色分量", "新生火星的蓝色；绿色和蓝色越高越偏黄白。", "色彩分量", 0.6, 0.0, 1.0, false, false),
        SPARK_COLD_GREEN(Group.SPARK_LOOK, "spark_cold_green", "冷却火星绿色分量", "启用冷却后的目标绿色分量，较低时偏暗红。", "色彩分量", 0.08, 0.0, 1.0, false, false),
        SPARK_COLD_BLUE(Group.SPARK_LOOK, "spark_cold_blue", "冷却火星蓝色分量", "启用冷却后的目标蓝色分量。", "色彩分量", 0.01, 0.0, 1.0, false, false),
        SPARK_COOLING(Group.SPARK_LOOK, "spark_cooling", "火星冷却强度", "0保留原固定颜色；1随年龄变色并将亮度逐渐降到15%。", "比例", 0.0, 0.0, 1.0, false, false),
        SPARK_COOLING_POWER(Group.SPARK_LOOK, "spark_cooling_power", "火星冷却曲线", "小于1较早变红；大于1保亮更久，末段冷却更快。", "系数", 1.0, 0.1, 5.0, false, false),
        SPARK_FADE_START(Group.SPARK_LOOK, "spark_fade_start", "火星开始淡出比例", "到此寿命比例后缩小并淡出；冷却配色可从出生后即开始。", "比例", 0.75, 0.0, 1.0, false, false),
        SPARK_TRAIL_TIME(Group.SPARK_LOOK, "spark_trail_time", "火星拖影时间", "按画面内速度拉伸现有贴图；0关闭，减速后拖影自动缩短。", "秒", 0.0, 0.0, 0.1, false, false),
        SPARK_TRAIL_MAX(Group.SPARK_LOOK, "spark_trail_max", "火星拖影最大长度", "限制拖影附加长度；仅拖影时间大于0时生效。", "格", 0.5, 0.0, 2.0, false, false),
        SPARK_SPEED_MIN(Group.SPARK_MOTION, "spark_speed_min", "火星最小抛出速度", "沿现有舱盖或接缝采样方向喷出的初速下限。", "格/刻", 0.45, 0.0, 2.0, false, false),
        SPARK_SPEED_MAX(Group.SPARK_MOTION, "spark_speed_max", "火星最大抛出速度", "初速上限；轻、中、重三类还会叠加自身倍率。", "格/刻", 0.95, 0.0, 2.0, false, false),
        SPARK_LIFETIME_MIN(Group.SPARK_MOTION, "spark_lifetime_min", "火星基准最短寿命", "中等火星最短寿命；保持多数较短、少数较长的分布。", "刻", 24.0, 4.0, 240.0, true, false),
        SPARK_LIFETIME_MAX(Group.SPARK_MOTION, "spark_lifetime_max", "火星基准最长寿命", "中等火星最长寿命；较大碎屑可按类别倍率延长。", "刻", 80.0, 4.0, 240.0, true, false),
        SPARK_GRAVITY(Group.SPARK_MOTION, "spark_gravity", "火星重力加速度", "向下的每刻速度增量；0不因重力下坠。", "格/刻²", 0.04, 0.0, 0.12, false, false),
        SPARK_HORIZONTAL_DRAG(Group.SPARK_MOTION, "spark_horizontal_drag", "火星水平空气阻力", "每刻消除多少水平相对风速；0保留惯性。", "每刻比例", 0.04, 0.0, 1.0, false, false),
        SPARK_VERTICAL_DRAG(Group.SPARK_MOTION, "spark_vertical_drag", "火星竖直空气阻力", "对竖直速度的每刻衰减；0保留原有抛物线。", "每刻比例", 0.0, 0.0, 1.0, false, false),
        SPARK_RESTITUTION(Group.SPARK_MOTION, "spark_restitution", "火星触地反弹速度比例", "落地后保留多少竖直速度；0不弹起，1不损失。", "比例", 0.35, 0.0, 1.0, false, false),
        SPARK_GROUND_FRICTION(Group.SPARK_MOTION, "spark_ground_friction", "火星触地水平摩擦", "每次有效触地消耗多少水平速度。", "比例", 0.4, 0.0, 1.0, false, false),
        SPARK_MAX_BOUNCES(Group.SPARK_MOTION, "spark_max_bounces", "火星最多弹跳次数", "达到上限后停跳；0全部直接贴地滑行。", "次", 3.0, 0.0, 6.0, true, false),
        SMALL_WEIGHT(Group.SPARK_TYPES, "small_weight", "细小火星权重", "三项按总和归一化；更细、寿命更短、空气阻力更强。", "权重", 0.0, 0.0, 100.0, false, false),
        MEDIUM_WEIGHT(Group.SPARK_TYPES, "medium_weight", "中等火星权重", "采用火星基准参数；三项都为0时回退中等火星。", "权重", 100.0, 0.0, 100.0, false, false),
        HEAVY_WEIGHT(Group.SPARK_TYPES, "heavy_weight", "较大炽热碎屑权重", "数量少时作点缀；更大、寿命更长、空气阻力更弱。", "权重", 0.0, 0.0, 100.0, false, false),
        MUZZLE_LENGTH(Group.MUZZLE, "length", "炮口烟轴向范围", "炮管前方灰黑烟的生成范围；炮口仍不喷火星。", "格", 3.0, 0.5, 8.0, false, false),
        MUZZLE_DENSITY(Group.MUZZLE, "muzzle_smoke_density", "炮口烟数量倍率", "只调殉燃时炮口灰烟，不影响延时开火白烟。", "倍", 0.8, 0.0, 2.0, false, false),
        MUZZLE_SIZE(Group.MUZZLE, "muzzle_smoke_size", "炮口烟基准半宽", "沿用现有静态贴图的灰黑烟片尺寸。", "格", 0.65, 0.1, 3.0, false, false),
        MUZZLE_LIFETIME(Group.MUZZLE, "muzzle_smoke_lifetime", "炮口烟寿命", "单枚殉燃炮口烟的持续时间。", "刻", 36.0, 4.0, 120.0, true, false),
        MUZZLE_SPEED(Group.MUZZLE, "muzzle_smoke_axis_speed", "炮口烟向前初速", "沿当前炮管方向喷出的初速度。", "格/刻", 0.18, 0.0, 2.0, false, false),
        MUZZLE_UPDRAFT(Group.MUZZLE, "muzzle_smoke_updraft", "炮口烟上浮速度", "离口后逐渐向世界上方漂移。", "格/刻", 0.08, 0.0, 1.0, false, false),
        MUZZLE_SPREAD(Group.MUZZLE, "muzzle_smoke_spread", "炮口烟水平摆动", "原有微小水平速度扰动。", "格/刻²", 0.003, 0.0, 0.25, false, false),
        MUZZLE_ALPHA(Group.MUZZLE, "muzzle_smoke_alpha", "炮口烟单片浓度", "灰黑烟初始不透明度。", "比例", 0.6, 0.0, 1.0, false, false),
        MUZZLE_GREY(Group.MUZZLE, "muzzle_smoke_grey", "炮口烟灰度", "0偏黑、1偏白；保留原有灰黑色调范围。", "灰度", 0.13, 0.02, 0.5, false, false);

        /**
         * Metadata fields are fixed per constant; the live value is never stored here but looked
         * up in OVERRIDES by value().
         */
        public final Group group;
        public final String commandName;
        public final String title;
        public final String description;
        public final String unit;
        public final double defaultValue;
        public final double minValue;
        public final double maxValue;
        /**
         * When true, set rounds the input before storing it and validate rejects any fractional
         * value, so stored values are always whole.
         */
        public final boolean integer;
        /**
         * When true, validate accepts only 0.0 or 1.0, and Snapshot.enabled reads the stored value
         * as on whenever it is non-zero.
         */
        public final boolean toggle;

        Parameter(Group group, String commandName, String title, String description, String unit,
                  double defaultValue, double minValue, double maxValue, boolean integer, boolean toggle) {
            this.group = group;
            this.commandName = commandName;
            this.title = title;
            this.description = description;
            this.unit = unit;
            this.defaultValue = defaultValue;
            this.minValue = minValue;
            this.maxValue = maxValue;
            this.integer = integer;
            this.toggle = toggle;
        }

        /**
         * Returns the override if one was set, otherwise the declared default; e.g. HEIGHT gives
         * 9.0 until set stores something else.
         */
        public double value() {
            return OVERRIDES.getOrDefault(this, defaultValue);
        }

        /**
         * Only the unit "格/刻" is scaled, by 20, so the panel shows per-second figures; e.g.
         * ROOF_SPEED_MIN's default of 0.8 appears as 16.0. Every other unit keeps a factor of 1.
         */
        public double panelScale() {
            return unit.equals("格/刻") ? 20.0 : 1.0;
        }

        /**
         * Must stay in step with panelScale: the same unit check picks the per-second label that
         * goes with the ×20 factor.
         */
        public String panelUnit() {
            return unit.equals("格/刻") ? "格/秒" : unit;
        }

        /**
         * Pairs each min-like parameter with its max-like partner in both directions; null means
         * the parameter has no ordering constraint, and set and reset then skip the pair logic.
         */
        private Parameter peer() {
            return switch (this) {
                case ROOF_SPEED_MIN -> ROOF_SPEED_MAX;
                case ROOF_SPEED_MAX -> ROOF_SPEED_MIN;
                case ROOF_CONE_BASE -> ROOF_CONE_TIP;
                case ROOF_CONE_TIP -> ROOF_CONE_BASE;
                case ROOF_SCALE_MIN -> ROOF_SCALE_MAX;
                case ROOF_SCALE_MAX -> ROOF_SCALE_MIN;
                case FLAME_LIFETIME_MIN -> FLAME_LIFETIME_MAX;
                case FLAME_LIFETIME_MAX -> FLAME_LIFETIME_MIN;
                case SPARK_SPEED_MIN -> SPARK_SPEED_MAX;
                case SPARK_SPEED_MAX -> SPARK_SPEED_MIN;
                case SPARK_LIFETIME_MIN -> SPARK_LIFETIME_MAX;
                case SPARK_LIFETIME_MAX -> SPARK_LIFETIME_MIN;
                default -> null;
            };
        }

        /**
         * Marks which side of a pair must stay smaller: any name ending in _MIN, plus
         * ROOF_CONE_BASE, which is treated as the lower end of its pair with ROOF_CONE_TIP.
         */
        private boolean lowerBound() {
            return name().endsWith("_MIN") || this == ROOF_CONE_BASE;
        }

        /**
         * Throws for NaN or infinities, values outside minValue..maxValue, fractional values on
         * whole-number parameters and non-0/1 values on toggles. The message names the title and
         * the allowed range.
         */
        private void validate(double value) {
            if (!Double.isFinite(value) || value < minValue || value > maxValue
                    || (integer && value != Math.rint(value))
                    || (toggle && value != 0.0 && value != 1.0)) {
                throw new IllegalArgumentException(title + "需要" + minValue + "～" + maxValue + " " + unit);
            }
        }
    }

    /**
     * The single shared store of set values. A missing key means "use the default", so override()
     * can tell an explicit value apart from a default that happens to be equal.
     */
    private static final Map<Parameter, Double> OVERRIDES = new EnumMap<>(Parameter.class);

    /**
     * Changes one parameter and, if needed, its pair partner. Any failure throws
     * IllegalArgumentException before anything is written.
     */
    public static void set(Parameter parameter, double value) {
        if (parameter == null) {
            throw new IllegalArgumentException("参数不能为空");
        }
        // Out-of-range input is rejected before rounding, so GROWTH_TICKS = 120.4 throws even
        // though it would round to the allowed 120.
        if (!Double.isFinite(value) || value < parameter.minValue || value > parameter.maxValue) {
            parameter.validate(value);
        }
        // Math.round rounds half up, so 10.5 becomes 11 and 10.4 becomes 10. The second validate
        // catches toggles given anything but 0 or 1.
        double normalized = parameter.integer ? Math.round(value) : value;
        parameter.validate(normalized);
        // If the new value would cross its partner, the partner is moved to the same value rather
        // than refusing the call.
        Parameter peer = parameter.peer();
        if (peer != null) {
            // The comparison uses the partner's effective value, default included. Example:
            // setting SPARK_SPEED_MIN to 1.5 while SPARK_SPEED_MAX is still its default of 0.95
            // counts as inverted.
            boolean inverted = parameter.lowerBound() ? normalized > peer.value() : normalized < peer.value();
            if (inverted) {
                // The partner is clamped into its own range, and that now becomes an explicit
                // override even if it was at its default. Continuing the example, SPARK_SPEED_MAX
                // is stored as 1.5.
                double adjustedPeer = Math.max(peer.minValue, Math.min(peer.maxValue, normalized));
                OVERRIDES.put(peer, adjustedPeer);
                // Pulls this parameter back to the partner's value in case the clamp moved it, so
                // the pair ends up equal rather than inverted.
                normalized = parameter.lowerBound()
                        ? Math.min(normalized, adjustedPeer)
                        : Math.max(normalized, adjustedPeer);
            }
        }
        // Written last, after any partner adjustment, so both entries of a pair are consistent
        // once set returns.
        OVERRIDES.put(parameter, normalized);
    }

    /**
     * Empty means no override exists, even when value() would return a number equal to a set
     * value.
     */
    public static OptionalDouble override(Parameter parameter) {
        Double value = OVERRIDES.get(parameter);
        return value == null ? OptionalDouble.empty() : OptionalDouble.of(value);
    }

    /**
     * Removing this override can leave the pair inverted. Example: after setting ROOF_SPEED_MAX to
     * 0.5, which also drags ROOF_SPEED_MIN down to 0.5, resetting MIN restores 0.8, which is above
     * 0.5.
     */
    public static void reset(Parameter parameter) {
        OVERRIDES.remove(parameter);
        Parameter peer = parameter.peer();
        // The inversion check runs after the removal, so it compares the restored default against
        // the partner's current value.
        boolean broken = peer != null
                && (parameter.lowerBound() ? parameter.value() > peer.value() : parameter.value() < peer.value());
        if (broken) {
            // Dropping the partner override returns both to defaults. Every pair's defaults are
            // ordered (for example 0.8 below 1.0 and 24 below 80), so the pair ends valid.
            OVERRIDES.remove(peer);
        }
    }

    /**
     * Clears every override, so all parameters return to their declared defaults at once.
     */
    public static void reset() {
        OVERRIDES.clear();
    }

    /**
     * These bounds match ROOF_VERTICAL_OFFSET's declared range of -4 to 4; setRoofVerticalOffset
     * clamps against them.
     */
    public static final double ROOF_VERTICAL_OFFSET_MIN = -4.0;
    public static final double ROOF_VERTICAL_OFFSET_MAX = 4.0;

    /**
     * This and the following setters hand off to set, so they throw on out-of-range input and move
     * the pair partner when needed.
     */
    public static void setRoofAxisSpeedMin(double blocksPerTick) {
        set(Parameter.ROOF_SPEED_MIN, blocksPerTick);
    }

    public static void setRoofAxisSpeedMax(double blocksPerTick) {
        set(Parameter.ROOF_SPEED_MAX, blocksPerTick);
    }

    public static void setRoofConeBase(double multiplier) {
        set(Parameter.ROOF_CONE_BASE, multiplier);
    }

    public static void setRoofConeTip(double multiplier) {
        set(Parameter.ROOF_CONE_TIP, multiplier);
    }

    public static void setRoofTextureScaleMin(double multiplier) {
        set(Parameter.ROOF_SCALE_MIN, multiplier);
    }

    public static void setRoofTextureScaleMax(double multiplier) {
        set(Parameter.ROOF_SCALE_MAX, multiplier);
    }

    /**
     * Unlike the other setters, this one never throws for bad numbers: non-finite input becomes
     * 0.0 and anything else is clamped, so 7.5 is stored as 4.0.
     */
    public static void setRoofVerticalOffset(double blocksInward) {
        set(Parameter.ROOF_VERTICAL_OFFSET,
                !Double.isFinite(blocksInward) ? 0.0 : Math.max(
                        ROOF_VERTICAL_OFFSET_MIN,
                        Math.min(ROOF_VERTICAL_OFFSET_MAX, blocksInward)));
    }

    /**
     * Reads every parameter's effective value in declaration order, so index i holds the value of
     * the constant whose ordinal is i.
     */
    public static Snapshot snapshot() {
        double[] values = Arrays.stream(Parameter.values())
                .mapToDouble(Parameter::value)
                .toArray();
        return new Snapshot(values);
    }

    /**
     * A point-in-time copy of all values; later calls to set or reset do not change a snapshot
     * already taken.
     */
    public static final class Snapshot {
        private final double[] values;

        private Snapshot(double[] values) {
            // The array is cloned, so the caller's array and this snapshot's contents are
            // independent of each other.
            this.values = values.clone();
        }

        /**
         * Indexes by ordinal, matching the order in which snapshot() filled the array.
         */
        public double value(Parameter parameter) {
            return values[parameter.ordinal()];
        }

        /**
         * The cast truncates toward zero. That is exact for whole-number parameters, whose stored
         * values are always whole, but 2.9 on another parameter would give 2.
         */
        public int integer(Parameter parameter) {
            return (int) value(parameter);
        }

        /**
         * Any non-zero value counts as enabled; toggles only ever hold 0.0 or 1.0.
         */
        public boolean enabled(Parameter parameter) {
            return value(parameter) != 0.0;
        }
    }
}
