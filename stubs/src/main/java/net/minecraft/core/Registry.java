// Stand-in for Minecraft's Registry (host): ids to values and back.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public interface Registry<T> extends Iterable<T> {
    /** getKey */
    ResourceLocation m_7981_(T value);

    /** getOptional */
    Optional<T> m_6612_(ResourceLocation id);

    /** asLookup */
    HolderGetter<T> m_255303_();
}
