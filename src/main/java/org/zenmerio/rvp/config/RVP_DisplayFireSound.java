/*
 * Holds a fire sound made of a near sound, an optional far sound, and distance, volume and pitch
 * settings. parse reads the fire_sound settings object and the fire and fire_far entries of a
 * sounds object, then bind checks them together and returns null for any incomplete or
 * out-of-range mix. An instance from bind has positive finite max distance, volume and pitch.
 * soundAt picks between the two sounds by listener distance.
 */
package org.zenmerio.rvp.config;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.vehicle.custom.serialize.GsonUtil;

public record RVP_DisplayFireSound(
        ResourceLocation sound,
        @Nullable ResourceLocation farSound,
        RVP_DisplayFireSound.Settings settings) {
    @Nullable
    public static RVP_DisplayFireSound bind(@Nullable Settings settings, @Nullable ResourceLocation sound,
            @Nullable ResourceLocation farSound) {
        // With a far sound, farDistance must be positive and below maxDistance, so max 100 with
        // far 40 passes and far 120 returns null; without a far sound, farDistance is not checked.
        return settings == null || sound == null
                || !positive(settings.maxDistance)
                || !positive(settings.volume)
                || !positive(settings.pitch)
                || farSound != null
                        && (!positive(settings.farDistance) || settings.farDistance >= settings.maxDistance)
                                ? null
                                : new RVP_DisplayFireSound(sound, farSound, settings);
    }

    @Nullable
    public static RVP_DisplayFireSound parse(com.google.gson.JsonObject root) {
        try {
            // Both keys are required; a sounds object without fire still ends as null through
            // bind.
            if (!root.has("fire_sound") || !root.has("sounds"))
                return null;
            com.google.gson.JsonObject sounds = root.getAsJsonObject("sounds");
            // An omitted volume or pitch keeps its field default of 1, while an omitted
            // max_distance stays 0 and fails the positive check.
            return bind(
                    GsonUtil.GSON.fromJson(root.get("fire_sound"),
                            Settings.class),
                    sounds.has("fire")
                            ? ResourceLocation.m_135820_(sounds.get("fire").getAsString())
                            : null,
                    sounds.has("fire_far")
                            ? ResourceLocation.m_135820_(sounds.get("fire_far").getAsString())
                            : null);
        } catch (RuntimeException e) {
            // Wrong types, such as a non-object sounds or a non-string sound id, throw and end
            // here as null.
            return null;
        }
    }

    /**
     * NaN and infinities count as not positive.
     */
    private static boolean positive(float value) {
        return Float.isFinite(value) && value > 0;
    }

    public ResourceLocation getSound() {
        return sound;
    }

    public ResourceLocation getFarSound() {
        return farSound;
    }

    public float getFarDistance() {
        return settings.farDistance;
    }

    public float getMaxDistance() {
        return settings.maxDistance;
    }

    public float getVolume() {
        return settings.volume;
    }

    public float getPitch() {
        return settings.pitch;
    }

    /**
     * The far sound is used only beyond farDistance: with farDistance 40, distance 40 gives sound
     * and 40.5 gives farSound.
     */
    public ResourceLocation soundAt(double distance) {
        return farSound != null && distance > settings.farDistance ? farSound : sound;
    }

    @Nullable
    public ResourceLocation farSound() {
        return farSound;
    }

    /**
     * Fields are filled by the SerializedName keys; volume and pitch start at 1 and both distances
     * at 0 when a key is omitted.
     */
    public static final class Settings {
        @SerializedName("max_distance")
        public float maxDistance;
        @SerializedName("far_distance")
        public float farDistance;
        @SerializedName("volume")
        public float volume = 1;
        @SerializedName("pitch")
        public float pitch = 1;
    }
}
