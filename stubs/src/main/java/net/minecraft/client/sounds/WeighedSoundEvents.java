// Stand-in for Minecraft's WeighedSoundEvents (host): the samples of one sound event, picked by weight.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

public class WeighedSoundEvents implements Weighted<Sound> {
    private final List<Weighted<Sound>> list = new ArrayList<>();
    private final ResourceLocation location;
    private final String subtitle;

    public WeighedSoundEvents(ResourceLocation location, String subtitle) {
        this.location = location;
        this.subtitle = subtitle;
    }

    /** getWeight: the sum of the samples' weights */
    @Override
    public int m_7789_() {
        int total = 0;
        for (Weighted<Sound> entry : list) {
            total += entry.m_7789_();
        }
        return total;
    }

    /** getSound: one sample by weight, or null when there is none */
    @Override
    public Sound m_213718_(RandomSource random) {
        int total = m_7789_();
        if (list.isEmpty() || total == 0) {
            // An empty list, a zero total or a run past the loop gives null here, while Minecraft
            // returns SoundManager's empty sound.
            return null;
        }
        int pick = random.m_188503_(total);
        for (Weighted<Sound> entry : list) {
            pick -= entry.m_7789_();
            if (pick < 0) {
                return entry.m_213718_(random);
            }
        }
        return null;
    }

    /** addSound */
    public void m_120451_(Weighted<Sound> sound) {
        list.add(sound);
    }
}
