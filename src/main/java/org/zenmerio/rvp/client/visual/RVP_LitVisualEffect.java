/*
 * Adds an explosion light to another client visual effect. Construction registers a transient
 * light with the shared screen light manager and reports it to the sky scatter trace. Per-frame
 * calls reach the wrapped effect only until that effect finishes. The wrapper then stays alive
 * until the manager drops the light, and close releases both the wrapped effect and the light.
 */
package org.zenmerio.rvp.client.visual;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;

import org.zenmerio.rvp.client.light.RVP_LightSourceType;
import org.zenmerio.rvp.client.light.RVP_ScreenLightManager;
import org.zenmerio.rvp.client.light.RVP_SkyScatterTrace;
import org.zenmerio.rvp.light.RVP_LightParameters;
import org.zenmerio.rvp.light.RVP_LightRuntimeTuning;
import org.zenmerio.rvp.weapon.visual.api.RVP_VisualEffectEvent;

final class RVP_LitVisualEffect implements RVP_ClientVisualEffect {
    private final RVP_ClientVisualEffect delegate;
    /**
     * Handle of the transient light, used to check for it and remove it later.
     */
    private final long handle;
    /**
     * Set once the wrapped effect is closed, so that effect is never ticked, rendered or closed
     * again.
     */
    private boolean delegateClosed;

    RVP_LitVisualEffect(ClientLevel level, RVP_VisualEffectEvent event, RVP_ClientVisualEffect delegate) {
        this.delegate = delegate;
        RVP_LightParameters parameters = RVP_LightParameters.explosion(
                event.baseExplosionRadius());
        // The manager is prepared for this level before the light is added to it.
        RVP_ScreenLightManager.INSTANCE.beginWorld(
                level, level.m_46467_());
        this.handle = RVP_ScreenLightManager.INSTANCE.addTransient(
                event.position(), RVP_LightSourceType.EXPLOSION, null,
                parameters, event.startGameTime());
        RVP_SkyScatterTrace.lightRegistered(
                event.position(), this.handle,
                RVP_ScreenLightManager.INSTANCE.size(),
                RVP_LightRuntimeTuning.skyIntensity(RVP_LightRuntimeTuning.Group.explosion, 1.0), 0);
    }

    @Override public void tick() {
        if (!this.delegateClosed) {
            this.delegate.tick();
            // The wrapped effect is closed as soon as it reports finished, even though the light
            // may still be present.
            if (this.delegate.isFinished()) {
                this.delegate.close();
                this.delegateClosed = true;
            }
        }
    }

    @Override public void render(RenderLevelStageEvent event) {
        if (!this.delegateClosed) this.delegate.render(event);
    }

    @Override public void renderThermal(RenderLevelStageEvent event) {
        if (!this.delegateClosed) this.delegate.renderThermal(event);
    }

    @Override public void applyCameraShake(ViewportEvent.ComputeCameraAngles event) {
        if (!this.delegateClosed) this.delegate.applyCameraShake(event);
    }

    @Override public boolean isFinished() {
        // Both conditions must hold: the wrapped effect has ended, and the manager no longer holds
        // the light.
        return this.delegateClosed &&
                !RVP_ScreenLightManager.INSTANCE.hasTransient(this.handle);
    }

    @Override public void close() {
        if (!this.delegateClosed) {
            this.delegate.close();
            this.delegateClosed = true;
        }
        RVP_SkyScatterTrace.lightClosed(this.handle,
                "组合效果关闭（自然结束或预算淘汰）");
        // The light is removed even when the wrapped effect had already closed by itself during
        // tick.
        RVP_ScreenLightManager.INSTANCE.removeTransient(this.handle);
    }

    boolean isComplex() {
        // True only when the wrapped effect is an RVP_WilsonMachEffectInstance.
        return this.delegate instanceof RVP_WilsonMachEffectInstance;
    }
}
