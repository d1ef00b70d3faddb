/*
 * Works out whether a missile's rocket motor is burning, and where its nozzle and exhaust point in
 * render space, then keeps the screen light and the plume for that entity in step with this. The
 * burn state and remaining ticks come from one of three sources, checked in order: the owned
 * virtual-missile timeline, the remote-clone ammo state, then the bullet itself. update is the
 * entry point for each entity. It removes the light and the plume by UUID whenever the missile is
 * hidden or not burning, and otherwise upserts them according to the lighting config flags.
 */
package org.zenmerio.rvp.client.light;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.zenmerio.rvp.client.render.RVP_SightFireDisguiseRender;
import org.zenmerio.rvp.client.state.RVP_ClientHitlState;
import org.zenmerio.rvp.client.state.remotevisibility.RVP_ClientRemoteAmmoVisualState;
import org.zenmerio.rvp.client.state.remotevisibility.RVP_ClientVirtualMissileVisualState;
import org.zenmerio.rvp.config.RVP_LightingConfig;
import org.zenmerio.rvp.entity.projectile.RVP_BaseBullet;
import org.zenmerio.rvp.light.RVP_LightParameters;
import org.zenmerio.rvp.network.remotevisibility.S2CVirtualMissileVisualSnapshot;
import org.zenmerio.rvp.weapon.data.RVP_EffectsData;
import org.zenmerio.rvp.weapon.data.RVP_WeaponData;

/** 查询导弹喷口、推进态和喷口方向，并把当前可见的发动机光源与羽焰交给屏幕空间管理器。 */
public final class RVP_RocketEngineLightQuery {
    private RVP_RocketEngineLightQuery() {}

    /**
     * Returns false for removed bullets and for configs without both a rocket engine and
     * propulsion. This also guarantees that update can use the resolved config without a null
     * check.
     */
    public static boolean isBurning(RVP_BaseBullet bullet) {
        if (bullet.m_213877_()) return false;
        RVP_WeaponData data = bullet.getResolvedWeaponConfig();
        if (data == null || !data.getProjectileData().hasRocketEngine()
            || !data.getProjectileData().usesPropulsion()) return false;
        RVP_ClientVirtualMissileVisualState.Visual virtualVisual =
            RVP_ClientVirtualMissileVisualState.owned(bullet);
        if (virtualVisual != null) {
            return virtualVisual.timeline().motorPhase(
                RVP_ClientVirtualMissileVisualState.animationTick())
                != S2CVirtualMissileVisualSnapshot.MotorPhase.IDLE;
        }
        return bullet.isRemoteVisualClone()
            ? RVP_ClientRemoteAmmoVisualState.isMotorBurningFresh(bullet.m_9236_()
            .m_46472_().m_135782_(), bullet.m_19879_(), bullet.m_9236_().m_46467_())
            : bullet.isMotorBurningNow();
    }

    /** 在渲染坐标系中按弹体朝向计算喷口位置。 */
    public static Vec3 nozzle(RVP_BaseBullet bullet, Vec3 origin, float partialTick) {
        RVP_WeaponData data = bullet.getResolvedWeaponConfig();
        float[] offset = data == null ? null : data.getProjectileData().getEngineNozzleOffset();
        Vector3f local = offset == null ? new Vector3f(0f, 0f, -0.5f)
            : new Vector3f(offset[0], offset[1], offset[2]);
        float pitch = Mth.m_14179_(partialTick, bullet.f_19860_, bullet.m_146909_()) * 0.017453292F;
        float yaw = Mth.m_14189_(partialTick, bullet.f_19859_, bullet.m_146908_()) * 0.017453292F;
        local.rotateX(pitch).rotateY(-yaw);
        // 叠加伪装渲染偏移，使光源和羽焰跟随可见的喷口。
        return origin.m_82520_(local.x, local.y, local.z)
            .m_82549_(RVP_SightFireDisguiseRender.renderOffset(bullet, partialTick));
    }

    /**
     * Applies the same rotation to the unit -Z vector, so the direction is parallel to the default
     * nozzle offset.
     */
    public static Vec3 exhaustDirection(RVP_BaseBullet bullet, float partialTick) {
        float pitch = Mth.m_14179_(partialTick, bullet.f_19860_, bullet.m_146909_()) * 0.017453292F;
        float yaw = Mth.m_14189_(partialTick, bullet.f_19859_, bullet.m_146908_()) * 0.017453292F;
        Vector3f direction = new Vector3f(0f, 0f, -1f).rotateX(pitch).rotateY(-yaw);
        return new Vec3(direction.x, direction.y, direction.z);
    }

    /**
     * Entities that are not bullets are ignored.
     */
    public static void update(Entity entity, Vec3 renderOrigin, float partialTick) {
        if (!(entity instanceof RVP_BaseBullet bullet)) return;
        // 以当前世界和游戏时间同步羽焰管理器。
        RVP_RocketPlumeManager.INSTANCE.beginWorld(
            bullet.m_9236_(), bullet.m_9236_().m_46467_());
        if (RVP_ClientHitlState.shouldHideActiveMissileVfx(bullet) || !isBurning(bullet)) {
            RVP_ScreenLightManager.INSTANCE.removePersistent(entity.m_20148_());
            RVP_RocketPlumeManager.INSTANCE.remove(entity.m_20148_());
            return;
        }
        RVP_EffectsData effects = bullet.getResolvedWeaponConfig().getEffectsData();
        // A caliber of 0 is passed when the effects data has no override.
        float caliber = effects.hasCaliberOverride() ? effects.getCaliber() : 0f;
        RVP_LightParameters parameters = RVP_LightParameters.engine(caliber);
        RVP_ClientVirtualMissileVisualState.Visual virtualVisual =
            RVP_ClientVirtualMissileVisualState.owned(bullet);
        long animationTick = RVP_ClientVirtualMissileVisualState.animationTick();
        int remaining = virtualVisual != null
            ? virtualVisual.timeline().motorRemaining(animationTick)
            : (bullet.isRemoteVisualClone()
            ? RVP_ClientRemoteAmmoVisualState.getMotorBurnRemainingTicks(bullet.m_9236_()
            .m_46472_().m_135782_(), bullet.m_19879_(), bullet.m_9236_().m_46467_())
            : bullet.ticksUntilMotorStopsBurning());
        boolean secondPulse = virtualVisual != null
            ? virtualVisual.timeline().motorPhase(animationTick)
            == S2CVirtualMissileVisualSnapshot.MotorPhase.SECOND_PULSE
            : bullet.isSecondMotorPulseBurningNow();
        // Adjusts the base engine parameters for the second pulse and the remaining burn ticks.
        parameters = RVP_LightParameters.enginePhase(parameters, secondPulse, remaining);
        Vec3 position = nozzle(bullet, renderOrigin, partialTick);
        boolean surfaceLight = RVP_LightingConfig.engineLightEnabled();
        boolean halo = RVP_LightingConfig.missileHaloEnabled();
        // The persistent light is kept if either surface lighting or the halo is enabled, so
        // disabling both removes it.
        if (surfaceLight || halo) {
            RVP_ScreenLightManager.INSTANCE.upsertPersistent(
                entity.m_20148_(), position, parameters);
        } else {
            RVP_ScreenLightManager.INSTANCE.removePersistent(entity.m_20148_());
        }
        if (RVP_LightingConfig.plumeEnabled()) {
            // Local bullets use the current motor's remaining ticks for the plume, while virtual
            // and remote ones reuse the overall remaining value.
            int plumeRemaining = virtualVisual != null || bullet.isRemoteVisualClone()
                ? remaining : bullet.ticksUntilCurrentMotorStopsBurning();
            RVP_RocketPlumeManager.INSTANCE.upsertEngine(entity.m_20148_(), position,
                exhaustDirection(bullet, partialTick), bullet.getResolvedWeaponConfig()
                    .getProjectileData().getFlameScale(), caliber, parameters.intensity() / 4f,
                bullet.m_19879_(), plumeRemaining);
        } else RVP_RocketPlumeManager.INSTANCE.remove(entity.m_20148_());
    }
}
