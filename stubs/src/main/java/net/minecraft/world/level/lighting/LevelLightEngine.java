// Stand-in for Minecraft's LevelLightEngine (host): holds which chunks have light enabled and the section
// light data and status it is given; the level computes brightness itself.
package net.minecraft.world.level.lighting;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.DataLayer;

/**
 * Propagates no light: chunk enabling, queued section data and section emptiness are only
 * recorded, whereas Minecraft's engine computes light levels from them.
 */
public class LevelLightEngine implements LightEventListener {
    private final LevelHeightAccessor level;
    private final Set<Long> enabled = new HashSet<>();
    private final Map<LightLayer, Map<Long, DataLayer>> queued = new HashMap<>();
    private final Map<Long, Boolean> sectionEmpty = new HashMap<>();

    public LevelLightEngine(LevelHeightAccessor level) {
        this.level = level;
    }

    @Override
    public void m_9335_(ChunkPos pos, boolean enable) {
        if (enable) {
            enabled.add(pos.m_45588_());
        } else {
            enabled.remove(pos.m_45588_());
        }
    }

    @Override
    public void m_6191_(long sectionPos, boolean empty) {
        sectionEmpty.put(sectionPos, empty);
    }

    /** getMinLightSection */
    public int m_164447_() {
        return level.m_151560_() - 1;
    }

    /** getMaxLightSection */
    public int m_164448_() {
        return level.m_151561_() + 1;
    }

    /** queueSectionData: null clears the section's data. */
    public void m_284126_(LightLayer layer, long sectionPos, DataLayer data) {
        Map<Long, DataLayer> layerData = queued.computeIfAbsent(layer, l -> new HashMap<>());
        if (data == null) {
            layerData.remove(sectionPos);
        } else {
            layerData.put(sectionPos, data);
        }
    }
}
