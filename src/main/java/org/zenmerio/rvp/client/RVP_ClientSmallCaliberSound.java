/*
 * Plays small-caliber bullet sounds that arrive as S2CSmallCaliberSound messages, either an
 * incoming sound or a block impact, at a given position. Clips are built once per kind when the
 * class loads, one per variant, and each ties the kind's event id to a single fixed sample file.
 * accept checks the message's dimension and the sample's presence before handing a ProjectileSound
 * to the sound manager.
 */
package org.zenmerio.rvp.client;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.valueproviders.SampledFloat;
import net.minecraft.world.phys.Vec3;

import org.zenmerio.rvp.network.S2CSmallCaliberSound;

public final class RVP_ClientSmallCaliberSound {
    /**
     * Always samples 1.0, so every clip's sample has fixed volume and pitch factors.
     */
    private static final SampledFloat UNIT_SAMPLE = random -> 1.0F;
    private static final float INCOMING_VOLUME = 1.0F;
    private static final float IMPACT_VOLUME = 2.0F;

    private static final SoundClip[] INCOMING = createClips(S2CSmallCaliberSound.Kind.INCOMING);
    private static final SoundClip[] BLOCK_IMPACT = createClips(S2CSmallCaliberSound.Kind.BLOCK_IMPACT);

    private RVP_ClientSmallCaliberSound() {
    }

    /**
     * Ignored when no level is loaded or the message's dimension differs from the current level's
     * dimension id.
     */
    public static void accept(S2CSmallCaliberSound message) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null
                || !minecraft.f_91073_.m_46472_().m_135782_().equals(message.dimension())) {
            return;
        }
        SoundClip clip = clip(message.kind(), message.variant());
        // Skip when the sample file is missing from the loaded resources
        if (minecraft.m_91098_().m_213713_(clip.sample().m_119790_()).isEmpty()) {
            return;
        }
        minecraft.m_91106_().m_120367_(createSound(message.kind(), message.variant(), message.position()));
    }

    static SoundInstance createSound(S2CSmallCaliberSound.Kind kind, int variant, Vec3 position) {
        SoundClip clip = clip(kind, variant);
        // Incoming sounds play at 1.0 and block impacts at 2.0.
        float volume = kind == S2CSmallCaliberSound.Kind.INCOMING ? INCOMING_VOLUME : IMPACT_VOLUME;
        return new ProjectileSound(clip, volume, position);
    }

    /**
     * The variant indexes the kind's array directly, so it must lie between 0 and variantCount() -
     * 1; any other value throws ArrayIndexOutOfBoundsException.
     */
    private static SoundClip clip(S2CSmallCaliberSound.Kind kind, int variant) {
        return (kind == S2CSmallCaliberSound.Kind.INCOMING ? INCOMING : BLOCK_IMPACT)[variant];
    }

    /**
     * Sample names are one-based: variant 0 of INCOMING maps to bullet_incoming-001 and variant 0
     * of BLOCK_IMPACT to bullet_dirt_01, zero-padded to three and two digits respectively.
     */
    private static SoundClip[] createClips(S2CSmallCaliberSound.Kind kind) {
        SoundClip[] clips = new SoundClip[kind.variantCount()];
        boolean incoming = kind == S2CSmallCaliberSound.Kind.INCOMING;
        ResourceLocation eventId = ResourceLocation.fromNamespaceAndPath(
                "ywzj_rvp",
                incoming ? "small_caliber_incoming" : "small_caliber_block_impact");
        for (int i = 0; i < clips.length; i++) {
            String samplePath = incoming
                    ? String.format(Locale.ROOT, "default/bullet/bullet_incoming/bullet_incoming-%03d", i + 1)
                    : String.format(Locale.ROOT, "default/bullet/bullet_dirt/bullet_dirt_%02d", i + 1);
            Sound sample = new Sound(
                    "ywzj_rvp:" + samplePath,
                    UNIT_SAMPLE, UNIT_SAMPLE, 1, Sound.Type.FILE, false, false, 16);
            // One event per sample so each variant plays a fixed file
            WeighedSoundEvents event = new WeighedSoundEvents(eventId, null);
            event.m_120451_(sample);
            clips[i] = new SoundClip(eventId, sample, event);
        }
        return clips;
    }

    private record SoundClip(
            ResourceLocation eventId,
            Sound sample,
            WeighedSoundEvents event) {
    }

    private static final class ProjectileSound extends SimpleSoundInstance {
        private final SoundClip clip;

        /**
         * Placed at the message position under the PLAYERS source with linear attenuation; the
         * sample field is preset so the instance carries its fixed file from construction.
         */
        private ProjectileSound(SoundClip clip, float volume, Vec3 position) {
            super(clip.eventId(), SoundSource.PLAYERS, volume, 1.0F,
                    SoundInstance.m_235150_(), false, 0,
                    SoundInstance.Attenuation.LINEAR,
                    position.f_82479_, position.f_82480_, position.f_82481_, false);
            this.clip = clip;
            this.f_119570_ = clip.sample();
        }

        /**
         * Returns the clip's one-sample event and resets the sample field, so the exact variant
         * file plays rather than one picked through the event id.
         */
        @Override
        public WeighedSoundEvents m_6775_(SoundManager soundManager) {
            this.f_119570_ = clip.sample();
            return clip.event();
        }
    }
}
