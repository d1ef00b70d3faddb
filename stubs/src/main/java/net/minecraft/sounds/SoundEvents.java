// Stand-in for Minecraft's SoundEvents (host): the vanilla sounds the mod names. The three fields known only by
// SRG name carry that name as their id.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class SoundEvents {
    /** UI_BUTTON_CLICK */
    public static final Holder.Reference<SoundEvent> f_12490_ = reference("ui.button.click");
    public static final SoundEvent f_11913_ = SoundEvent.m_262824_(new ResourceLocation("f_11913_"));
    public static final SoundEvent f_12011_ = SoundEvent.m_262824_(new ResourceLocation("f_12011_"));
    public static final SoundEvent f_12012_ = SoundEvent.m_262824_(new ResourceLocation("f_12012_"));

    private static Holder.Reference<SoundEvent> reference(String path) {
        ResourceLocation id = new ResourceLocation(path);
        return new Holder.Reference<>(ResourceKey.m_135785_(ResourceKey.m_135788_(new ResourceLocation("sound_event")), id),
                SoundEvent.m_262824_(id));
    }
}
