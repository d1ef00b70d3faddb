/*
 * Turns an explosion on the server into a shockwave visual event and sends it to clients. prepare
 * and prepareForVehicleDestruction each check the radius by their own rule. prepareInternal then
 * samples a terrain profile, and createEvent packs it with the level's dimension, the origin, and
 * a seed and start time read from the level. publish takes the possibly null result and hands it
 * to one shared network publisher. Runtime exceptions in sampling or publishing are logged and
 * swallowed, so the explosion goes on without the effect.
 */
package org.zenmerio.rvp.weapon.visual;

import com.mojang.logging.LogUtils;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.zenmerio.rvp.server.visual.RVP_NetworkVisualEventPublisher;
import org.zenmerio.rvp.server.visual.RVP_ShockwaveProfileSampler;
import org.zenmerio.rvp.weapon.visual.api.RVP_ShockwaveProfile;
import org.zenmerio.rvp.weapon.visual.api.RVP_VisualEffectEvent;

/**
 * RVP 自动冲击波服务。
 *
 * <p>采样或发布失败只记录警告并返回空值，不影响原爆炸流程。
 */
public final class RVP_AutomaticShockwaveService {
    /** 自动冲击波的最小半径；低于该值不生成冲击波。 */
    private static final float MIN_RADIUS = 8.0F;
    private static final Logger LOGGER = LogUtils.getLogger();
    /** 共享的冲击波事件发布器。 */
    private static final RVP_NetworkVisualEventPublisher PUBLISHER = new RVP_NetworkVisualEventPublisher();

    private RVP_AutomaticShockwaveService() {
    }

    /**
     * 判断冲击波半径是否为有限值且不小于 {@code MIN_RADIUS}。
     */
    static boolean isEnabled(float configuredRadius) {
        // NaN and both infinities fail the finite check; a radius of 7.9 gives false and 8.0 gives
        // true.
        return Float.isFinite(configuredRadius) && configuredRadius >= MIN_RADIUS;
    }

    /**
     * 为一次 RVP 爆炸准备自动冲击波；半径无效时返回 null。
     *
     * <p>地形采样在服务端完成，事件只携带采样结果。
     */
    @Nullable
    public static RVP_VisualEffectEvent prepare(ServerLevel level, Vec3 origin, float configuredRadius) {
        // Returns before any terrain sampling, so a small blast such as radius 5 costs no sampling
        // work and yields null.
        if (!isEnabled(configuredRadius)) {
            return null;
        }
        return prepareInternal(level, origin, configuredRadius, false);
    }

    /**
     * 为载具摧毁爆炸准备冲击波。
     *
     * <p>该路径不要求 {@link #MIN_RADIUS}，只要半径为有限的非负值即可，并带有载具摧毁音效标记。
     */
    @Nullable
    public static RVP_VisualEffectEvent prepareForVehicleDestruction(ServerLevel level, Vec3 origin,
                                                                     float explosionRadius) {
        // This check is looser than the one in prepare: radius 5 or even 0 gets an event here,
        // while NaN, infinity or a negative radius gives null.
        if (!isVehicleDestructionRadiusValid(explosionRadius)) {
            return null;
        }
        return prepareInternal(level, origin, explosionRadius, true);
    }

    static boolean isVehicleDestructionRadiusValid(float explosionRadius) {
        // In Java -0.0F >= 0.0F is true, so negative zero also counts as valid.
        return Float.isFinite(explosionRadius) && explosionRadius >= 0.0F;
    }

    /**
     * 执行冲击波采样与事件打包；失败时记录警告并返回 null。
     */
    @Nullable
    private static RVP_VisualEffectEvent prepareInternal(ServerLevel level, Vec3 origin, float explosionRadius,
                                                         boolean vehicleSound) {
        try {
            RVP_ShockwaveProfile profile = RVP_ShockwaveProfileSampler.sample(level, origin,
                    explosionRadius, 1.0F);
            // Dimension, seed and start game time are read from the level at the moment of this
            // call, and vehicleSound is passed on unchanged.
            return createEvent(level.m_46472_(), origin, explosionRadius, profile,
                    level.f_46441_.m_188505_(), level.m_46467_(), vehicleSound);
        } catch (RuntimeException exception) {
            // Only runtime exceptions are caught; the null return makes a later publish call skip
            // without error.
            LOGGER.warn("无法准备 RVP 自动冲击波，保留原爆炸流程", exception);
            return null;
        }
    }

    /** 创建不带载具音效的冲击波事件。 */
    static RVP_VisualEffectEvent createEvent(ResourceKey<Level> dimension, Vec3 origin,
                                             float configuredRadius,
                                             RVP_ShockwaveProfile profile, long seed,
                                             long startGameTime) {
        // Same as the seven-argument form with vehicleSound false, which selects the literal "{}"
        // as event data. That form uses vehicleSound twice: once to choose the data string and
        // once as a flag field.
        return createEvent(dimension, origin, configuredRadius, profile, seed, startGameTime,
                false);
    }

    /** 创建冲击波事件；vehicleSound 决定是否附带载具摧毁音效数据。 */
    static RVP_VisualEffectEvent createEvent(ResourceKey<Level> dimension, Vec3 origin,
                                             float configuredRadius,
                                             RVP_ShockwaveProfile profile, long seed,
                                             long startGameTime, boolean vehicleSound) {
        // 非载具事件的事件数据为空对象，表现由冲击波剖面决定。
        return new RVP_VisualEffectEvent(
                RVP_ShockwaveProfileSampler.EFFECT_TYPE,
                ResourceLocation.fromNamespaceAndPath("rvp", "default"),
                vehicleSound
                        ? RVP_DefaultExplosionEventData.encodeVehicleSoundProfile()
                        : "{}",
                dimension, origin, configuredRadius, 1.0F, 0.0F, 220, 8192.0D, seed,
                startGameTime, vehicleSound, false, false, false, profile);
    }

    /**
     * 发布自动冲击波事件；事件为空或冲击波已发布时跳过。
     *
     * <p>发布失败只记录警告，不影响原爆炸流程。
     */
    public static void publish(ServerLevel level, @Nullable RVP_VisualEffectEvent event,
                               boolean shockwaveAlreadyPublished) {
        // A null event covers a prepare that rejected the radius or failed, and the flag stops a
        // second shockwave when the caller reports one already sent.
        if (event == null || shockwaveAlreadyPublished) {
            return;
        }
        try {
            PUBLISHER.publish(level, event);
        } catch (RuntimeException exception) {
            LOGGER.warn("无法发布 RVP 自动冲击波，保留原爆炸流程", exception);
        }
    }

    /** 判断事件是否携带可用的冲击波数据。 */
    static boolean providesShockwave(RVP_VisualEffectEvent event) {
        // All four checks must pass. Scale must be strictly positive, while durationTicks only has
        // to be nonzero, so a negative duration still counts.
        return RVP_ShockwaveProfileSampler.EFFECT_TYPE.equals(event.effectType())
                && event.shockwaveProfile() != null
                && event.scale() > 0.0F
                && event.durationTicks() != 0;
    }
}
