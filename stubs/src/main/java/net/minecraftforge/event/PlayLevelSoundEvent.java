// Stand-in for Forge's PlayLevelSoundEvent (host): a sound a level is about to play; cancel to silence it.
package net.minecraftforge.event;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

@Cancelable
public class PlayLevelSoundEvent extends Event {
    private final Level level;
    private Holder<SoundEvent> sound;
    private SoundSource source;

    /**
     * Carries no volume or pitch, while Forge's event also holds them and has setters for new
     * values.
     */
    PlayLevelSoundEvent(Level level, Holder<SoundEvent> sound, SoundSource source) {
        this.level = level;
        this.sound = sound;
        this.source = source;
    }

    public Level getLevel() {
        return level;
    }

    /** The sound to play; null plays none. */
    public Holder<SoundEvent> getSound() {
        return sound;
    }

    public void setSound(Holder<SoundEvent> sound) {
        this.sound = sound;
    }

    public SoundSource getSource() {
        return source;
    }

    public static class AtPosition extends PlayLevelSoundEvent {
        private final Vec3 position;

        public AtPosition(Level level, Vec3 position, Holder<SoundEvent> sound, SoundSource source) {
            super(level, sound, source);
            this.position = position;
        }

        public Vec3 getPosition() {
            return position;
        }
    }
}
