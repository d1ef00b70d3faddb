// Stand-in for Minecraft's sounds Weighted (host): something picked by weight.
package net.minecraft.client.sounds;

import net.minecraft.util.RandomSource;

public interface Weighted<T> {
    /** getWeight */
    int m_7789_();

    /** getSound */
    T m_213718_(RandomSource random);
}
