/*
 * Builds the client-side Wilson Mach shockwave effect from a visual effect event, resuming it
 * partway through if the event started in an earlier tick. Durations come from runtime tuning
 * scaled to the event's explosion radius and scale. Screen shake is triggered, and an effect
 * instance is returned only while its lifetime has not yet passed.
 */
package org.zenmerio.rvp.client.visual;

import java.util.Optional;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;

import org.zenmerio.rvp.client.visual.shockwave.RVP_ShockwaveRenderer;
import org.zenmerio.rvp.weapon.visual.RVP_ShockwaveRuntimeTuning;
import org.zenmerio.rvp.weapon.visual.api.RVP_VisualEffectEvent;

public final class RVP_WilsonMachEffectFactory implements RVP_ClientVisualEffectFactory {
    public static final ResourceLocation EFFECT_TYPE = ResourceLocation.fromNamespaceAndPath(
        "rvp",
        "wilson_mach_shockwave"
    );

    @Override
    public Optional<RVP_ClientVisualEffect> create(ClientLevel level, RVP_VisualEffectEvent event) {
        // A negative duration falls back to 220 ticks, while zero is kept and suppresses the
        // effect below.
        int totalDuration = event.durationTicks() < 0 ? 220 : event.durationTicks();
        long currentTime = level.m_46467_();
        // Clamped at zero, so an event whose start time is ahead of the level clock begins from
        // its first tick.
        long elapsedLong = Math.max(0L, currentTime - event.startGameTime());
        RVP_ShockwaveRuntimeTuning.Snapshot tuning = RVP_ShockwaveRuntimeTuning.snapshot()
            .forExplosion(event.baseExplosionRadius(), event.scale());
        // Without density, flash or shake only the shock front is drawn, so the effect ends with it.
        int lifetime = event.density() > 0.0F || event.flash() || event.shake()
            ? tuning.totalDuration(totalDuration)
            : tuning.frontDuration(totalDuration);
        if (event.shockwaveProfile() == null || totalDuration == 0 || event.scale() == 0.0F) {
            return Optional.empty();
        }
        // Called before the lifetime check, so shake is still requested for an event whose visual
        // part has already expired.
        RVP_ShockwaveRenderer.spawnScreenShake(event, totalDuration, tuning);
        if (elapsedLong >= lifetime) {
            return Optional.empty();
        }
        // The elapsed tick count lets the instance start partway through; the cast cannot overflow
        // because elapsed is below the int lifetime here.
        return Optional.of(new RVP_WilsonMachEffectInstance(level, event, totalDuration, (int) elapsedLong, tuning));
    }
}
