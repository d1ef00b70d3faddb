package org.zenmerio.rvp.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.PlayLevelSoundEvent;

import org.junit.jupiter.api.Test;

import standin.StandInHost;

class RVP_ClientVehicleExplosionSoundTest {
    private static boolean played(Vec3 at, SoundSource source) {
        SoundEvent explode = SoundEvent.m_262824_(new ResourceLocation("minecraft", "entity.generic.explode"));
        PlayLevelSoundEvent.AtPosition event = new PlayLevelSoundEvent.AtPosition(Minecraft.m_91087_().f_91073_, at, () -> explode, source);
        return !MinecraftForge.EVENT_BUS.post(event);
    }

    @Test
    void theNextVanillaExplosionAtARegisteredPointIsSilenced() {
        StandInHost.get();
        Vec3 wreck = new Vec3(12.0D, 65.0D, -3.0D);
        RVP_ClientVehicleExplosionSound.registerPending(Minecraft.m_91087_().f_91073_, wreck);
        assertTrue(played(wreck.m_82520_(0.5D, 0.0D, 0.0D), SoundSource.HOSTILE), "another point");
        assertTrue(played(wreck, SoundSource.BLOCKS), "another source");
        assertFalse(played(wreck, SoundSource.HOSTILE));
        assertTrue(played(wreck, SoundSource.HOSTILE), "one registration, one sound");
    }
}
