// Stand-in for Minecraft's AbstractTickableSoundInstance (host): a sound that ticks until stopped.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public abstract class AbstractTickableSoundInstance extends AbstractSoundInstance implements TickableSoundInstance {
    private boolean stopped;

    protected AbstractTickableSoundInstance(SoundEvent event, SoundSource source, RandomSource random) {
        super(event, source, random);
    }

    /** stop */
    protected final void m_119609_() {
        stopped = true;
        looping = false;
    }
}
