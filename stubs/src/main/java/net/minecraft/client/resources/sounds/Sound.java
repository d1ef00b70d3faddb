// Stand-in for Minecraft's Sound (host): one sample file with its volume, pitch and weight.
package net.minecraft.client.resources.sounds;

import net.minecraft.client.sounds.Weighted;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.util.valueproviders.SampledFloat;

public class Sound implements Weighted<Sound> {
    private final ResourceLocation location;
    private final SampledFloat volume;
    private final SampledFloat pitch;
    private final int weight;
    private final Type type;
    private final boolean stream;
    private final boolean preload;
    private final int attenuationDistance;

    public Sound(String location, SampledFloat volume, SampledFloat pitch, int weight, Type type, boolean stream,
            boolean preload, int attenuationDistance) {
        this.location = new ResourceLocation(location);
        this.volume = volume;
        this.pitch = pitch;
        this.weight = weight;
        this.type = type;
        this.stream = stream;
        this.preload = preload;
        this.attenuationDistance = attenuationDistance;
    }

    /** getPath: sounds/<path>.ogg in the location's namespace */
    public ResourceLocation m_119790_() {
        return new ResourceLocation(location.m_135827_(), "sounds/" + location.m_135815_() + ".ogg");
    }

    @Override
    public int m_7789_() {
        return weight;
    }

    @Override
    public Sound m_213718_(RandomSource random) {
        return this;
    }

    public enum Type {
        FILE, SOUND_EVENT
    }
}
