// Stand-in for Forge's FMLPaths (host): the run folder (system property rvp.gameDir, else the working
// directory) and its config folder.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;
import java.nio.file.Paths;

public enum FMLPaths {
    GAMEDIR(""),
    CONFIGDIR("config");

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public Path get() {
        // Recomputed on every call, so changing the property moves both paths; Forge computes its
        // paths once at startup.
        Path gameDir = Paths.get(System.getProperty("rvp.gameDir", ".")).toAbsolutePath().normalize();
        return relative.isEmpty() ? gameDir : gameDir.resolve(relative);
    }
}
