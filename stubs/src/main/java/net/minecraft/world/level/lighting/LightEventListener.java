// Stand-in for Minecraft's LightEventListener (host): what light engines are told about chunks and sections.
package net.minecraft.world.level.lighting;

import net.minecraft.world.level.ChunkPos;

public interface LightEventListener {
    /** updateSectionStatus (section as a packed SectionPos long, as the mod passes it) */
    void m_6191_(long sectionPos, boolean empty);

    /** setLightEnabled */
    void m_9335_(ChunkPos pos, boolean enable);
}
