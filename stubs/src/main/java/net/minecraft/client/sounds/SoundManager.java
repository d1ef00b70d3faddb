// Stand-in for Minecraft's SoundManager (host): sound events by location and the set of playing sounds; nothing is heard.
package net.minecraft.client.sounds;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.common.MinecraftForge;

public class SoundManager {
    private final Map<ResourceLocation, WeighedSoundEvents> registry = new HashMap<>();
    private final Set<SoundInstance> playing = new LinkedHashSet<>();

    /** getSoundEvent: null when no sounds.json entry is known */
    public WeighedSoundEvents m_120384_(ResourceLocation location) {
        // Nothing ever fills the registry here, so this always returns null, unlike Minecraft,
        // which loads entries from sounds.json.
        return registry.get(location);
    }

    /** play: Forge's PlaySoundEvent may swap or drop it; then it is resolved, counted as playing and noted in the log */
    public void m_120367_(SoundInstance sound) {
        PlaySoundEvent event = new PlaySoundEvent(sound.m_7904_().m_135815_(), sound);
        MinecraftForge.EVENT_BUS.post(event);
        SoundInstance played = event.getSound();
        if (played != null) {
            played.m_6775_(this);
            playing.add(played);
            standin.HostLog.print("[sound] " + played.m_7904_());
        }
    }

    /** isActive */
    public boolean m_120403_(SoundInstance sound) {
        return playing.contains(sound);
    }
}
