/*
 * Builds client light event parameters. Static factories create presets for explosions, muzzle
 * flashes, engines, electro-optical jammers and laser beam ends, clamping their numeric inputs
 * into finite ranges. Engine values start at engine(caliber) and can pass through enginePhase,
 * which scales intensity and colour for the current phase. engineEmission separately derives core
 * and halo emission sizes from a source radius and throttle. withoutHalo copies a record with
 * bloom switched off.
 */
package org.zenmerio.rvp.light;

/**
 * 客户端中生效的灯光事件参数。
 *
 * @param bloom 为 false 时不渲染光晕
 * @param volumetricStrength 体积光强度，默认光事件保持 0
 * @param blockLightLevel 方块光等级，默认光事件保持 0
 */
public record RVP_LightParameters(
        boolean enabled,
        float red,
        float green,
        float blue,
        float radius,
        float intensity,
        int durationTicks,
        int mergeWindowTicks,
        float surfaceWeight,
        float decay,
        boolean bloom,
        float volumetricStrength,
        int blockLightLevel
) {
    /**
     * Serves both as the default engine intensity and as the throttle at which engineEmission
     * reaches full strength.
     */
    public static final float ENGINE_SURFACE_INTENSITY = 4.0F;
    public static final float ENGINE_CORE_INTENSITY = 60_000.0F;
    public static final float ENGINE_HALO_INTENSITY = 16.0F;
    public static final float ENGINE_MIN_RADIUS = 20.0F;
    public static final float ENGINE_RADIUS_PER_MM = 0.10F;
    public static final float ENGINE_MAX_RADIUS = 500.0F;
    private static final float ENGINE_CORE_RADIUS = 0.28F;
    private static final float ENGINE_HALO_RADIUS_SCALE = 3.5F;
    public static final float CORE_REFERENCE_BASE = 12.0F;

    /**
     * 创建爆炸闪光参数。
     *
     * @param explosionRadius 爆炸源提供的半径
     * @return 爆炸光事件参数
     */
    public static RVP_LightParameters explosion(float explosionRadius) {
        // A non-finite radius falls back to 4 and negatives become 0; light radius grows 2 per
        // unit and caps at 32, so any explosion radius of 14 or more gives 32.
        float safeRadius = Float.isFinite(explosionRadius) ? Math.max(0.0F, explosionRadius) : 4.0F;
        return new RVP_LightParameters(true, 1.0F, 0.82F, 0.48F,
                Math.min(32.0F, 4.0F + safeRadius * 2.0F), 1.25F, 32, 1,
                0.85F, 0.30F, true, 0.0F, 0);
    }

    /**
     * 创建枪口火光参数。半径使用口径平方根缩放。
     *
     * @param caliber 口径 mm
     * @param rocket 是否为火箭发射
     * @return 枪口光事件参数
     */
    public static RVP_LightParameters muzzle(float caliber, boolean rocket) {
        // A non-finite or non-positive caliber is treated as 7.62, giving a rifle radius of 2 +
        // 2.76 * 1.1 ≈ 5.04.
        float safeCaliber = Float.isFinite(caliber) && caliber > 0.0F ? caliber : 7.62F;
        // Rockets never count as cannons whatever their caliber; cannon flashes are whiter and
        // brighter, last 3 ticks and merge within 1 tick instead of 2.
        boolean cannon = safeCaliber >= 45.0F && !rocket;
        return new RVP_LightParameters(true, 1.0F, cannon ? 0.90F : 0.65F, cannon ? 0.72F : 0.25F,
                Math.min(18.0F, (float) (2.0 + Math.sqrt(safeCaliber) * (rocket ? 0.7D : 1.1D))),
                cannon ? 1.4F : rocket ? 0.8F : 0.45F, cannon ? 3 : 2, cannon ? 1 : 2,
                0.80F, 1.6F, true, 0.0F, 0);
    }

    /**
     * 创建载具发动机基础参数。
     *
     * @return 默认发动机橙色光参数
     */
    public static RVP_LightParameters engine() {
        return engine(0.0F);
    }

    /**
     * 根据载具口径创建发动机光事件参数。
     */
    public static RVP_LightParameters engine(float caliber) {
        return new RVP_LightParameters(true, 1.0F, 0.48F, 0.12F,
                engineRadius(caliber), ENGINE_SURFACE_INTENSITY, 3, 0, 0.80F, 1.0F, true, 0.0F, 0);
    }

    /** 按口径计算发动机有效光照半径。 */
    public static float engineRadius(float caliber) {
        float safeCaliber = Float.isFinite(caliber) ? Math.max(0.0F, caliber) : 0.0F;
        // Radius is 20 plus a tenth of the caliber: caliber 120 gives 32, and 4800 or more hits
        // the 500 cap.
        return Math.min(ENGINE_MAX_RADIUS, ENGINE_MIN_RADIUS + safeCaliber * ENGINE_RADIUS_PER_MM);
    }

    public static RVP_LightParameters eoJammer() {
        return new RVP_LightParameters(true, 1.0F, 0.12F, 0.08F,
                2.4F, 1.20F, 3, 0, 0.18F, 1.80F, true, 0.0F, 0);
    }

    /**
     * Compared with eoJammer, only radius, intensity and surface weight grow; colour, duration and
     * decay are the same.
     */
    public static RVP_LightParameters eoJammerNightVision() {
        return new RVP_LightParameters(true, 1.0F, 0.12F, 0.08F,
                4.5F, 3.0F, 3, 0, 0.50F, 1.80F, true, 0.0F, 0);
    }

    public static RVP_LightParameters laserStart(float red, float green, float blue, float intensity) {
        return laserBeam(red, green, blue, intensity, 2.4F, 0.90F, 0.60F, 1.20F);
    }

    public static RVP_LightParameters laserEnd(float red, float green, float blue, float intensity) {
        return laserBeam(red, green, blue, intensity, 2.0F, 1.0F, 0.55F, 1.50F);
    }

    /**
     * Night-vision laser ends get a larger radius and higher base intensity but keep the same
     * surface weight and decay.
     */
    public static RVP_LightParameters laserStartNightVision(float red, float green, float blue, float intensity) {
        return laserBeam(red, green, blue, intensity, 4.5F, 3.0F, 0.60F, 1.20F);
    }

    public static RVP_LightParameters laserEndNightVision(float red, float green, float blue, float intensity) {
        return laserBeam(red, green, blue, intensity, 3.8F, 3.2F, 0.55F, 1.50F);
    }

    private static RVP_LightParameters laserBeam(float red, float green, float blue, float intensity,
                                                 float radius, float baseIntensity,
                                                 float surfaceWeight, float decay) {
        // The intensity factor is clamped to [0.15, 1] and non-finite means 1, so laserStart with
        // intensity 0.5 yields 0.9 * 0.5 = 0.45.
        float safeIntensity = Float.isFinite(intensity)
                ? Math.max(0.15F, Math.min(1.0F, intensity)) : 1.0F;
        return new RVP_LightParameters(true, clampChannel(red), clampChannel(green), clampChannel(blue),
                radius, baseIntensity * safeIntensity, 3, 0, surfaceWeight, decay, true, 0.0F, 0);
    }

    private static float clampChannel(float value) {
        // A non-finite channel becomes full strength rather than 0.
        return Float.isFinite(value) ? Math.max(0.0F, Math.min(1.0F, value)) : 1.0F;
    }

    public RVP_LightParameters withoutHalo() {
        return new RVP_LightParameters(this.enabled, this.red, this.green, this.blue,
                this.radius, this.intensity, this.durationTicks, this.mergeWindowTicks,
                this.surfaceWeight, this.decay, false, this.volumetricStrength, this.blockLightLevel);
    }

    /** 引擎本体的核心与光晕两层发光参数。 */
    public record EngineEmission(float coreRadius, float haloRadius,
                                 float coreIntensity, float haloIntensity) {
    }

    /**
     * A non-positive or non-finite radius or throttle gives an all-zero emission.
     */
    public static EngineEmission engineEmission(float sourceRadius, float throttle) {
        if (!Float.isFinite(sourceRadius) || sourceRadius <= 0.0F
                || !Float.isFinite(throttle) || throttle <= 0.0F) {
            return new EngineEmission(0.0F, 0.0F, 0.0F, 0.0F);
        }
        // Throttle is capped at 4 and normalized to [0, 1]; throttle 2 gives core intensity 30000
        // and halo 8.
        float normalizedThrottle = Math.min(ENGINE_SURFACE_INTENSITY, throttle) / ENGINE_SURFACE_INTENSITY;
        // Sources of radius 7 or more use the full 0.28 core; radius 3.5 gives core 0.14 and halo
        // 0.49, and the 0.04 floor applies below radius 1.
        float modelScale = Math.min(1.0F, sourceRadius / 7.0F);
        float coreRadius = Math.max(0.04F, ENGINE_CORE_RADIUS * modelScale);
        return new EngineEmission(coreRadius, coreRadius * ENGINE_HALO_RADIUS_SCALE,
                ENGINE_CORE_INTENSITY * normalizedThrottle,
                ENGINE_HALO_INTENSITY * normalizedThrottle);
    }

    /**
     * 根据引擎二相状态调整直接动态灯参数。
     * - 强度随剩余 tick 在 0.7 到 1.0 倍之间变化，第二阶段再降低强度并减弱绿、蓝通道。
     * - 半径限制在发动机最小与最大半径之间。
     *
     * @param base 原始引擎参数
     * @param aftercharging 是否为第二阶段
     * @param transitionTicks 剩余二相过渡时间
     * @return 该相位和油门下的动态灯参数
     */
    public static RVP_LightParameters enginePhase(RVP_LightParameters base,
                                                  boolean aftercharging,
                                                  int transitionTicks) {
        // Zero or negative transitionTicks gives 0.7, 10 gives 0.85, and 20 or more gives 1.0; the
        // second phase multiplies this by 0.7.
        float throttleLevel = 0.70F + 0.30F * Math.min(1.0F, Math.max(0, transitionTicks) / 20.0F);
        float phaseLevel = aftercharging ? 0.70F : 1.0F;
        float intensityMultiplier = throttleLevel * phaseLevel;

        // Radius is clamped into [20, 500] whatever base held, and block light level is reset to 0
        // while the other fields are copied from base.
        return new RVP_LightParameters(base.enabled(), base.red(),
                base.green() * (aftercharging ? 0.90F : 1.0F),
                base.blue() * (aftercharging ? 0.80F : 1.0F),
                Math.max(ENGINE_MIN_RADIUS, Math.min(ENGINE_MAX_RADIUS, base.radius())),
                base.intensity() * intensityMultiplier, base.durationTicks(),
                base.mergeWindowTicks(), base.surfaceWeight(), base.decay(), base.bloom(),
                base.volumetricStrength(), 0);
    }
}
