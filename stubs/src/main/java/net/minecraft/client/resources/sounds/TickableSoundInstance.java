// Stand-in for Minecraft's TickableSoundInstance (host): a sound updated every tick.
package net.minecraft.client.resources.sounds;

public interface TickableSoundInstance extends SoundInstance {

    /** tick */
    void m_7788_();
}
