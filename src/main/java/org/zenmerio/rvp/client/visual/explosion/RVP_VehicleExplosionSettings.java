/*
 * Keeps the tunable explosion-effect parameters as one process-wide table of overrides layered
 * over each parameter's built-in default. Every Parameter carries its group, display text, unit,
 * default and allowed range. set checks a value against that range before storing it, and reset
 * drops one or all overrides so that value falls back to the default. snapshot copies every
 * effective value into an array indexed by ordinal, so a reader gets one consistent set while
 * overrides keep changing. All shared state is reached through synchronized static methods on the
 * class lock.
 */
package org.zenmerio.rvp.client.visual.explosion;

import java.util.EnumMap;
import java.util.Map;
import java.util.OptionalDouble;

public final class RVP_VehicleExplosionSettings {
    /**
     * Holds only parameters changed through set; a missing key means the default applies. The map
     * is not thread-safe on its own, so every read and write goes through a synchronized method.
     */
    private static final Map<Parameter, Double> OVERRIDES = new EnumMap<>(Parameter.class);

    private RVP_VehicleExplosionSettings() {}

    public enum Group {
        SHAPE("shape", "爆炸时序与体积"),
        FIRE("fire", "白热核心与翻卷火焰"),
        SMOKE("smoke", "冷却黑烟与翻卷"),
        AIR("air", "闪光与热浪扭曲"),
        PREVIEW("preview", "预览位置、定格与画质");

        public final String id;
        public final String title;

        Group(String id, String title) {
            this.id = id;
            this.title = title;
        }
    }

    /**
     * Constructor arguments run group, id, title, description, unit, default, min, max. Snapshot
     * stores values by ordinal and reads them back the same way, so reordering constants changes
     * only the array layout.
     */
    public enum Parameter {
        DURATION(Group.SHAPE, "duration", "爆炸总时长", "从点火到黑烟散尽的时间；改变后当前预览立即采用新时长。", "秒", 6.0, 1.0, 15.0),
        RADIUS(Group.SHAPE, "radius", "火球峰值半径", "决定爆炸世界大小，走近会变大，转身后留在原地。", "格", 4.5, 0.5, 16.0),
        EXPANSION(Group.SHAPE, "expansion", "火球膨胀时间", "从紧缩亮点快速撑开的时间；越短越有爆发感。", "秒", 0.28, 0.05, 2.0),
        FIRE_DURATION(Group.SHAPE, "fireDuration", "明火冷却时间", "白热逐步转橙红再熄灭的时间；烟会在明火后期接上。", "秒", 1.65, 0.2, 6.0),
        STRETCH(Group.SHAPE, "stretch", "火球竖向拉伸", "1接近球形，增大后火焰与黑烟更高。", "倍", 1.15, 0.5, 2.5),
        RISE(Group.SHAPE, "rise", "烟火上升速度", "整团热气向上抬升的速度；不改变载具或弹体运动。", "格/秒", 0.85, 0.0, 4.0),
        BRIGHTNESS(Group.FIRE, "brightness", "火焰自身亮度", "高值让炽热区域趋白；不会把整个屏幕曝光一起抬高。", "倍", 3.8, 0.0, 12.0),
        CORE(Group.FIRE, "core", "白热核心占比", "控制火球内部白热区域，外缘仍保留橙红细节。", "比例", 0.52, 0.0, 1.0),
        FIRE_GREEN(Group.FIRE, "fireGreen", "外焰绿色分量", "与蓝分量共同调外焰颜色；绿色较高时偏黄。", "颜色分量", 0.34, 0.0, 1.0),
        FIRE_BLUE(Group.FIRE, "fireBlue", "外焰蓝色分量", "红分量固定1；增加绿、蓝会让外焰更接近浅色。", "颜色分量", 0.035, 0.0, 1.0),
        BILLOW(Group.FIRE, "billow", "火球分瓣起伏", "把整球轮廓打散成向外鼓起的火舌和烟瓣；0保留平滑体积。", "比例", 0.38, 0.0, 0.8),
        TURBULENCE(Group.FIRE, "turbulence", "内部翻卷速度", "相邻位置共享连续气流；不会每帧随机换形。", "倍", 1.1, 0.0, 4.0),
        SMOKE_DENSITY(Group.SMOKE, "smokeDensity", "黑烟浓度", "决定冷却烟团遮住背景的程度；0只看明火与热浪。", "倍", 1.15, 0.0, 4.0),
        SMOKE_GREY(Group.SMOKE, "smokeGrey", "烟团基础灰度", "烟表面另有向上受光与内部火光，避免变成平涂黑球。", "灰度", 0.075, 0.0, 0.6),
        SMOKE_EXPANSION(Group.SMOKE, "smokeExpansion", "黑烟后期膨胀", "相对火球半径继续展开，同时逐渐变薄；不生成粒子。", "倍", 0.65, 0.0, 2.0),
        NOISE_SCALE(Group.SMOKE, "noiseScale", "翻卷细节密度", "越大同一烟团里的纹理越细；随世界体积缩放，不跟随屏幕移动。", "系数", 2.8, 0.8, 7.0),
        WIND_X(Group.SMOKE, "windX", "东西方向漂移", "整团烟火向东或向西漂移；正值东，负值西。", "格/秒", 0.0, -4.0, 4.0),
        WIND_Z(Group.SMOKE, "windZ", "南北方向漂移", "整团烟火向南或向北漂移；正值南，负值北。", "格/秒", 0.0, -4.0, 4.0),
        FLASH(Group.AIR, "flash", "爆心瞬时闪光", "只在爆心周围短促发亮，仍受前景墙体遮挡；0关闭。", "倍", 0.8, 0.0, 3.0),
        FLASH_DURATION(Group.AIR, "flashDuration", "闪光消退时间", "控制爆发瞬间白热亮团的持续时间；从第一帧平滑淡出。", "秒", 0.18, 0.05, 0.8),
        DISTORTION(Group.AIR, "distortion", "热浪扭曲强度", "像热空气一样扭动后方背景；仅重采样当前画面，0关闭。", "像素", 5.0, 0.0, 20.0),
        WAVE_DURATION(Group.AIR, "waveDuration", "空气波扩散时间", "透明空气壳从爆心扩散并淡出；与火焰冷却时间独立。", "秒", 0.8, 0.15, 2.0),
        DISTANCE(Group.PREVIEW, "distance", "预览放置距离", "在这段距离内优先放到准星方块表面；没有命中就放在视线末端。重新预览生效。", "格", 28.0, 8.0, 96.0),
        LOOP(Group.PREVIEW, "loop", "循环重播", "开启后在同一位置反复播放，两轮之间停0.6秒；不会叠加多个爆炸。", "开关", 0.0, 0.0, 1.0),
        HOLD(Group.PREVIEW, "hold", "定格观察", "开启后用下方进度固定整套效果；仍可走动、调颜色和改大小。", "开关", 0.0, 0.0, 1.0),
        PROGRESS(Group.PREVIEW, "progress", "定格时间进度", "只在定格观察开启时生效；0是点火，1是散尽。", "总寿命比例", 0.08, 0.0, 1.0),
        RAY_STEPS(Group.PREVIEW, "raySteps", "体积采样步数", "每个像素沿视线计算多少次烟火；越高越细腻，也越消耗显卡。", "步", 40.0, 16.0, 64.0),
        SEED(Group.PREVIEW, "seed", "爆炸形态种子", "相同数值在重播和定格时得到相同分瓣；换数值比较其它形态。", "整数", 7.0, 0.0, 4095.0);

        public final Group group;
        public final String id;
        public final String title;
        public final String description;
        public final String unit;
        public final double defaultValue;
        public final double min;
        public final double max;

        Parameter(Group group, String id, String title, String description,
                  String unit, double defaultValue, double min, double max) {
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
         * LOOP and HOLD are on/off switches, so set accepts only exactly 0.0 or 1.0 for them, not
         * just any value in their 0 to 1 range.
         */
        public boolean toggle() {
            return this == LOOP || this == HOLD;
        }
    }

    /**
     * Needs no range check, because only values that passed set ever reach the map.
     */
    public static synchronized double value(Parameter parameter) {
        return OVERRIDES.getOrDefault(parameter, parameter.defaultValue);
    }

    /**
     * Tells "never set" apart from "set to a value equal to the default", which value cannot do.
     */
    public static synchronized OptionalDouble override(Parameter parameter) {
        Double result = OVERRIDES.get(parameter);
        return result == null ? OptionalDouble.empty() : OptionalDouble.of(result);
    }

    /**
     * NaN needs the explicit finite test, because every comparison with NaN is false and it would
     * slip past the bounds. LOOP at 0.5 is in range but still rejected by the switch test.
     */
    public static synchronized void set(Parameter parameter, double value) {
        if (!Double.isFinite(value) || value < parameter.min || value > parameter.max
                || (parameter.toggle() && value != 0.0 && value != 1.0)) {
            throw new IllegalArgumentException(parameter.title + "：允许 " + parameter.min + "～"
                    + parameter.max);
        }
        // Rounding happens after the bounds check, and both bounds here are whole numbers, so the
        // stored value stays in range. For example, RAY_STEPS 63.6 passes the 16 to 64 check and
        // is stored as 64.0, while SEED 4095.2 is rejected before it could round down to 4095.
        OVERRIDES.put(parameter, parameter == Parameter.SEED
                || parameter == Parameter.RAY_STEPS ? (double) Math.round(value) : value);
    }

    public static synchronized void reset(Parameter parameter) {
        OVERRIDES.remove(parameter);
    }

    public static synchronized void reset() {
        OVERRIDES.clear();
    }

    /**
     * value is called while this method already holds the class lock, which is reentrant. No set
     * can run in between, so all entries reflect the same moment.
     */
    public static synchronized Snapshot snapshot() {
        double[] values = new double[Parameter.values().length];
        for (Parameter parameter : Parameter.values()) values[parameter.ordinal()] = value(parameter);
        return new Snapshot(values);
    }

    /**
     * The backing array is created inside snapshot and never handed out, so a Snapshot does not
     * change after it is built.
     */
    public static final class Snapshot {
        private final double[] values;

        private Snapshot(double[] values) {
            this.values = values;
        }

        /**
         * Narrows to float, so a default such as FIRE_BLUE's 0.035 comes back as the nearest
         * float, not the exact double.
         */
        public float get(Parameter parameter) {
            return (float) values[parameter.ordinal()];
        }
    }
}
