/*
 * Works out everything when it is built: volume, pitch, the tick at which the sound reaches the
 * camera, and whether it will play at all. tick then starts the sound once, when the age reaches
 * that tick. played doubles as the "never going to play" flag. For the vehicle sound profile, a
 * pending entry is registered so the vehicle's own explosion sound gives way to this one. The
 * constructor calls tick with the starting age, so a late effect whose sound is due plays at once.
 */
package org.zenmerio.rvp.client.visual;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.rvp.client.RVP_ClientVehicleExplosionSound;
import org.zenmerio.rvp.weapon.data.RVP_EnumWeaponKind;
import org.zenmerio.rvp.weapon.visual.RVP_DefaultExplosionEventData;
import org.zenmerio.rvp.weapon.visual.api.RVP_VisualEffectEvent;

/**
 * The blast sound of an explosion event. It travels at 17.15 blocks per tick, so a listener 343
 * blocks away hears it 20 ticks after the blast; events without sound, or farther than they reach,
 * play nothing and are finished at once.
 */
public final class RVP_DefaultExplosionSoundController {
    static final ResourceLocation EXPLOSION_SOUND = ResourceLocation.fromNamespaceAndPath("minecraft", "entity.generic.explode");
    /** Blocks per tick, the speed the camera shake uses too. */
    static final double SOUND_SPEED = 17.15D;
    /** The blast is heard up to this many blocks per block of explosion radius, never under 64. */
    private static final double RANGE_PER_RADIUS = 24.0D;
    private static final double MIN_RANGE = 64.0D;

    private final Vec3 position;
    private final float volume;
    private final float pitch;
    /** Game ticks after the blast at which the sound reaches the camera. */
    private final int arrivalTick;
    private boolean played;
    private boolean closed;

    public RVP_DefaultExplosionSoundController(ClientLevel level, RVP_VisualEffectEvent event,
                                               @Nullable RVP_EnumWeaponKind kind, int initialAge) {
        this.position = event.position();
        double distance = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_().m_82554_(position);
        // A radius of 4 gives 96 blocks, and a radius of 1 gives 24, raised to 64; either is then
        // capped by the event's maxDistance.
        double range = Math.min(event.maxDistance(),
                Math.max(MIN_RANGE, event.baseExplosionRadius() * RANGE_PER_RADIUS));
        // The profile comes from the event's preset JSON; null never matches.
        boolean vehicle = RVP_DefaultExplosionEventData.VEHICLE_SOUND_PROFILE.equals(soundProfile(event));
        // Small arms and cannon shells crack higher and quieter than bombs, missiles and wrecks.
        boolean light = kind == RVP_EnumWeaponKind.MACHINEGUN;
        // The radius factor is radius/4 clamped to 1..4. A heavy blast of radius 8 gets 4 × 2 = 8,
        // radius 2 gets 4 × 1 = 4, and radius 40 gets 4 × 4 = 16.
        this.volume = (light ? 2.0F : 4.0F) * Math.max(1.0F, Math.min(4.0F, event.baseExplosionRadius() / 4.0F));
        // A machine gun gets 1.2 even when the profile is the vehicle one.
        this.pitch = light ? 1.2F : vehicle ? 0.6F : 0.8F;
        // 343 blocks gives 343 / 17.15 = 20 ticks; 100 blocks gives 5.83, rounded up to 6.
        this.arrivalTick = (int) Math.ceil(distance / SOUND_SPEED);
        // Without sound, out of reach, or already heard when the effect is created part-way
        // through, nothing will play.
        this.played = !event.sound() || !(distance <= range) || initialAge > arrivalTick;
        if (!played && vehicle) {
            // The vehicle's own explosion sound is replaced by this one, heard when it arrives.
            RVP_ClientVehicleExplosionSound.registerPending(level, position);
        }
        // Plays the sound right away when it has already reached the camera.
        tick(initialAge);
    }

    /** age is the effect's age in game ticks; the sound starts once it has reached the camera. */
    public void tick(int age) {
        if (played || closed || age < arrivalTick) {
            return;
        }
        // Set before the sound starts, so it is started only once.
        played = true;
        Minecraft minecraft = Minecraft.m_91087_();
        // Uses the level's random source when a level exists, and RandomSource.m_216327_()
        // otherwise.
        minecraft.m_91106_().m_120367_(new SimpleSoundInstance(SoundEvent.m_262824_(EXPLOSION_SOUND), SoundSource.BLOCKS,
                volume, pitch, minecraft.f_91073_ == null ? RandomSource.m_216327_() : minecraft.f_91073_.f_46441_,
                position.f_82479_, position.f_82480_, position.f_82481_));
    }

    /** Finished once the sound has started, was never to play, or was closed. */
    public boolean isFinished() {
        return played || closed;
    }

    /** A sound not yet heard is dropped. */
    public void close() {
        // Only blocks a future start; no reference to a started sound is kept, so closing can't
        // stop one that is already playing.
        closed = true;
    }

    @Nullable
    private static String soundProfile(RVP_VisualEffectEvent event) {
        String json = event.canonicalPresetDataJson();
        // The contains test skips parsing when the key's text isn't in the string at all.
        if (json == null || !json.contains(RVP_DefaultExplosionEventData.SOUND_PROFILE)) {
            return null;
        }
        try {
            JsonElement element = JsonParser.parseString(json);
            // A profile value that isn't a primitive makes getAsString throw; it is caught below
            // and gives null.
            return element.isJsonObject() && element.getAsJsonObject().has(RVP_DefaultExplosionEventData.SOUND_PROFILE)
                    ? element.getAsJsonObject().get(RVP_DefaultExplosionEventData.SOUND_PROFILE).getAsString() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
