// Stand-in for Minecraft's MinecraftServer (host): its levels, players and commands; the host drives its ticks.
package net.minecraft.server;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.FilePackResources;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.util.thread.BlockableEventLoop;
import net.minecraft.world.level.Level;

public class MinecraftServer extends BlockableEventLoop<Runnable> {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final Commands commands = new Commands();
    private int tickCount;
    private final File worldDirectory = worldDirectoryFor();
    private ResourceManager resourceManager;

    public MinecraftServer() {
        super("Server");
        // Only the overworld is created, so m_129880_ gives null for the nether and the end, which
        // the game's server loads by default.
        levels.put(Level.f_46428_, new ServerLevel(this, Level.f_46428_));
    }

    public PlayerList m_6846_() {
        return playerList;
    }

    public ServerLevel m_129880_(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public ServerLevel m_129783_() {
        return levels.get(Level.f_46428_);
    }

    public Iterable<ServerLevel> m_129785_() {
        return levels.values();
    }

    public Commands m_129892_() {
        return commands;
    }

    public int m_129921_() {
        return tickCount;
    }

    /** Host side: one server tick passes; each level's time advances, its entities tick, then its chunk map
     * sends the players what they see. */
    public void tickServer() {
        m_18699_();
        tickCount++;
        for (ServerLevel level : levels.values()) {
            level.advanceGameTime();
            level.tickEntities();
            level.m_7726_().f_8325_.tick();
        }
    }

    /** Host side: the world folder (saved data goes to its data/ folder): the system property
     * standin.worldDir, else a fresh temporary folder. */
    public File worldDirectory() {
        return worldDirectory;
    }

    private static File worldDirectoryFor() {
        String configured = System.getProperty("standin.worldDir");
        if (configured != null) {
            return new File(configured);
        }
        try {
            return Files.createTempDirectory("standin-world").toFile();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** isDedicatedServer: the stand-in server is the integrated one. */
    public boolean m_6982_() {
        return false;
    }

    /** isPublished */
    public boolean m_6992_() {
        // Always false in this stub; the game's integrated server reports true once it is opened
        // to LAN.
        return false;
    }

    /** getScaledTrackingDistance: entity distance scaling is 100%. */
    public int m_7186_(int distance) {
        return distance;
    }

    /** Host side: the folder of extra data packs (system property rvp.dataPacks), or null. */
    public static Path dataPacksFolder() {
        String folder = System.getProperty("rvp.dataPacks");
        return folder == null || folder.isBlank() ? null : Paths.get(folder).toAbsolutePath().normalize();
    }

    /** Host side: the packs are read again on the next m_177941_(), as after /reload. */
    public synchronized void reloadResources() {
        resourceManager = null;
    }

    /** getResourceManager: the data packs are the class path roots (folders or jars) that hold data/,
     * then each subfolder of the data packs folder (rvp.dataPacks) that holds data/, in name order, on top. */
    public synchronized ResourceManager m_177941_() {
        if (resourceManager == null) {
            List<PackResources> packs = new ArrayList<>();
            try {
                for (URL url : Collections.list(MinecraftServer.class.getClassLoader().getResources("data"))) {
                    if ("file".equals(url.getProtocol())) {
                        Path root = Paths.get(url.toURI()).getParent();
                        packs.add(new PathPackResources(root.toString(), root, false));
                    } else if ("jar".equals(url.getProtocol())) {
                        String path = url.getPath();
                        File jar = Paths.get(new URL(path.substring(0, path.indexOf("!/"))).toURI()).toFile();
                        packs.add(new FilePackResources(jar.getName(), jar, false));
                    }
                }
                Path folder = dataPacksFolder();
                if (folder != null && Files.isDirectory(folder)) {
                    try (java.util.stream.Stream<Path> children = Files.list(folder)) {
                        for (Path pack : children.sorted().toList()) {
                            if (Files.isDirectory(pack.resolve("data"))) {
                                packs.add(new PathPackResources(pack.getFileName().toString(), pack, false));
                            }
                        }
                    }
                }
            } catch (IOException | URISyntaxException e) {
                throw new IllegalStateException("Could not find the data packs", e);
            }
            resourceManager = new MultiPackResourceManager(PackType.SERVER_DATA, packs);
        }
        return resourceManager;
    }
}
