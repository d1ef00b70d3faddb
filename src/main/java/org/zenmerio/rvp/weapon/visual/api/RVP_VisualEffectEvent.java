package org.zenmerio.rvp.weapon.visual.api;

import org.jetbrains.annotations.Nullable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * One visual effect sent from the server to the clients near it.
 *
 * @param effectType              which client effect draws it
 * @param presetId                the preset the effect data came from
 * @param canonicalPresetDataJson the preset data as JSON, "{}" when none
 * @param dimension               level the effect happens in
 * @param position                centre of the effect
 * @param baseExplosionRadius     explosion radius before visual scaling
 * @param scale                   visual scale
 * @param density                 cloud density; 0 draws only the front
 * @param durationTicks           lifetime in ticks
 * @param maxDistance             players farther than this (blocks) are not sent the event
 * @param seed                    random seed shared by every client
 * @param startGameTime           game time the effect starts at
 * @param sound                   plays the effect's sound
 * @param flash                   shows the flash
 * @param shake                   shakes the camera
 * @param extra                   carried for the effect, unused by the present effects
 * @param shockwaveProfile        sampled wavefront, or null
 */
public record RVP_VisualEffectEvent(ResourceLocation effectType, ResourceLocation presetId,
                                    String canonicalPresetDataJson, ResourceKey<Level> dimension,
                                    Vec3 position, float baseExplosionRadius, float scale,
                                    float density, int durationTicks, double maxDistance, long seed,
                                    long startGameTime, boolean sound, boolean flash, boolean shake,
                                    boolean extra, @Nullable RVP_ShockwaveProfile shockwaveProfile) {
}
