// Stand-in for Minecraft's SharedConstants (host): the game version (1.20.1, data version 3465).
package net.minecraft;

import net.minecraft.world.level.storage.DataVersion;

public class SharedConstants {
    private static final WorldVersion CURRENT = () -> new DataVersion(3465);

    /** getCurrentVersion */
    public static WorldVersion m_183709_() {
        return CURRENT;
    }
}
