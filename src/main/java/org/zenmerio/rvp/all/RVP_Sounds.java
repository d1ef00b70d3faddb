/*
 * Registers the mod's sound events through a private helper that gives each event an id equal to
 * its registry path. The public register binds them to the mod bus.
 */
package org.zenmerio.rvp.all;

import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import org.zenmerio.rvp.RVP_MOD;

/**
 * The mod's sound events; each name has its entry in assets/ywzj_rvp/sounds.json.
 */
public final class RVP_Sounds {
    public static final DeferredRegister<SoundEvent> SOUNDS = DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, RVP_MOD.MOD_ID);

    /** Heard close under a falling bomb. */
    public static final RegistryObject<SoundEvent> BOMBS_INCOMING = register("bombs_incoming");
    /** A falling bomb's whistle. */
    public static final RegistryObject<SoundEvent> BOMB_WHISTLE = register("bomb_whistle");

    private RVP_Sounds() {
    }

    /**
     * The registry path and the event's id share the name, so "bomb_whistle" gives
     * ywzj_rvp:bomb_whistle for both.
     */
    private static RegistryObject<SoundEvent> register(String name) {
        return SOUNDS.register(name, () -> SoundEvent.m_262824_(RVP_MOD.modLocation(name)));
    }

    /**
     * An overload of the helper above, told apart by its parameter type. This is the one the mod
     * constructor calls.
     */
    public static void register(IEventBus modBus) {
        SOUNDS.register(modBus);
    }
}
