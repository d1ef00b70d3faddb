/*
 * Ties one explosion's sound to an optional screen light and keeps the effect alive until both
 * have run out. The constructor adds the light only when the event data allows screen light.
 * Otherwise it traces why the light was skipped. tick moves the age forward and drives the sound
 * controller. isFinished waits on both the sound and the light, and close releases both. render
 * draws nothing.
 */
package org.zenmerio.rvp.client.visual;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.zenmerio.rvp.client.light.RVP_LightSourceType;
import org.zenmerio.rvp.client.light.RVP_ScreenLightManager;
import org.zenmerio.rvp.client.light.RVP_SkyScatterTrace;
import org.zenmerio.rvp.config.RVP_LightingConfig;
import org.zenmerio.rvp.light.RVP_LightParameters;
import org.zenmerio.rvp.light.RVP_LightRuntimeTuning;
import org.zenmerio.rvp.weapon.data.RVP_EnumWeaponKind;
import org.zenmerio.rvp.weapon.visual.RVP_DefaultExplosionEventData;
import org.zenmerio.rvp.weapon.visual.api.RVP_VisualEffectEvent;

final class RVP_DefaultExplosionEffectInstance implements RVP_ClientVisualEffect {
    private final RVP_DefaultExplosionSoundController soundController;
    private final long lightHandle;
    /**
     * Starts at the caller's initialAge, so the sound controller and traces can begin partway
     * through the explosion.
     */
    private int age;

    RVP_DefaultExplosionEffectInstance(
            ClientLevel level,
            RVP_VisualEffectEvent event,
            RVP_EnumWeaponKind kind,
            int initialAge
    ) {
        this.age = initialAge;
        this.soundController = new RVP_DefaultExplosionSoundController(level, event, kind, initialAge);
        RVP_LightParameters parameters = RVP_LightParameters.explosion(event.baseExplosionRadius());
        RVP_ScreenLightManager lightManager = RVP_ScreenLightManager.INSTANCE;
        // The manager is pointed at this level and its current game time before any light is added
        // to it.
        lightManager.beginWorld(level, level.m_46467_());
        float clearance = RVP_LightingConfig.airBurstClearance();
        boolean airburst = RVP_DefaultExplosionEventData.shouldEmitScreenLight(
                event.flash(), event.canonicalPresetDataJson(), clearance
        );
        // A handle of 0 marks that no light was added, and isFinished and close then pass 0 to the
        // manager.
        this.lightHandle = airburst
                ? lightManager.addTransient(event.position(), RVP_LightSourceType.EXPLOSION, null, parameters, event.startGameTime())
                : 0L;
        if (!airburst) {
            Float height = RVP_DefaultExplosionEventData.decodeClearance(event.canonicalPresetDataJson());
            // The trace reason is picked in order: a disallowed flash first, then missing
            // clearance data, then the decoded height compared with the threshold.
            RVP_SkyScatterTrace.lightSkipped(
                    event.position(),
                    !event.flash() ? "事件未允许闪光"
                            : height == null ? "旧事件缺少离地高度，按旧 air_burst 标记判定"
                            : "爆心离地 " + height + " 格，低于门槛 " + clearance + " 格"
            );
        }
        RVP_SkyScatterTrace.lightRegistered(
                event.position(), this.lightHandle, lightManager.size(),
                RVP_LightRuntimeTuning.skyIntensity(RVP_LightRuntimeTuning.Group.explosion, 1.0D), initialAge
        );
    }

    @Override
    public void tick() {
        // Age is raised before the call, so the first tick hands the controller initialAge + 1.
        age++;
        soundController.tick(age);
    }

    @Override
    public void render(RenderLevelStageEvent event) {
    }

    @Override
    public boolean isFinished() {
        return soundController.isFinished() && !RVP_ScreenLightManager.INSTANCE.hasTransient(lightHandle);
    }

    @Override
    public void close() {
        soundController.close();
        // The reason depends on whether the sound had finished, which tells a natural end apart
        // from an early close.
        RVP_SkyScatterTrace.lightClosed(
                lightHandle, soundController.isFinished() ? "效果自然结束" : "效果实例被淘汰或世界切换"
        );
        RVP_ScreenLightManager.INSTANCE.removeTransient(lightHandle);
    }
}
