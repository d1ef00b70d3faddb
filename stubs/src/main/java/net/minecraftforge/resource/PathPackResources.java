// Stand-in for Forge's PathPackResources (host): a folder pack, read through Minecraft's folder pack reader.
package net.minecraftforge.resource;

import java.nio.file.Path;

public class PathPackResources extends net.minecraft.server.packs.PathPackResources {
    public PathPackResources(String packId, boolean isBuiltin, Path source) {
        super(packId, source, isBuiltin);
    }
}
