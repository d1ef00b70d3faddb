// Stand-in for the vehicle mod's AllSounds (ywzj_vehicle): the vehicle mod's sound registry entries.
package org.zenmerio.vehicle.all;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class AllSounds {
    public static final DeferredRegister<SoundEvent> SOUNDS = DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "ywzj_vehicle");

    public static final RegistryObject<SoundEvent> DECOY_FLARE_TAIL = SOUNDS.register("decoy_flare_tail",
            () -> SoundEvent.m_262824_(new ResourceLocation("ywzj_vehicle", "decoy_flare_tail")));
}
