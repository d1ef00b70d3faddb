// Stand-in for Minecraft's LevelAccessor (host).
package net.minecraft.world.level;

import net.minecraft.server.MinecraftServer;

public interface LevelAccessor extends LevelReader {
    MinecraftServer m_7654_();
}
