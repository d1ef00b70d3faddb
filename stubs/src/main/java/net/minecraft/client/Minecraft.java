// Stand-in for Minecraft's Minecraft (host): the one client, holding level, player, options, renderers and screen.
package net.minecraft.client;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.FilePackResources;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;

public class Minecraft {
    public static final boolean f_91002_ = false;
    private static Minecraft instance;

    public final File f_91069_ = new File(".");
    public final Options f_91066_ = new Options();
    public final Font f_91062_ = new Font();
    public final KeyboardHandler f_91068_ = new KeyboardHandler();
    public final GameRenderer f_91063_;
    public final ParticleEngine f_91061_;
    public MultiPlayerGameMode f_91072_;
    public ClientLevel f_91073_;
    /** The same level under its Mojang name (both are set together). */
    public ClientLevel level;
    public LocalPlayer f_91074_;
    public HitResult f_91077_;
    public Screen f_91080_;

    private final Window window = new Window(854, 480);
    private final RenderTarget mainRenderTarget = new TextureTarget(854, 480, true, f_91002_);
    private final TextureManager textureManager;
    private final ResourceManager resourceManager;
    private final LanguageManager languageManager = new LanguageManager("en_us");
    private final SoundManager soundManager = new SoundManager();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final ClientPacketListener connection;
    private final Thread thread = Thread.currentThread();
    private Entity cameraEntity;
    private Overlay overlay;
    private float frameTime;

    private Minecraft() {
        instance = this;
        resourceManager = loadResources();
        textureManager = new TextureManager(resourceManager);
        f_91063_ = new GameRenderer(this);
        f_91073_ = new ClientLevel(Level.f_46428_);
        level = f_91073_;
        f_91061_ = new ParticleEngine(f_91073_, textureManager);
        f_91074_ = new LocalPlayer(f_91073_, "Dev");
        f_91073_.m_7967_(f_91074_);
        f_91072_ = new MultiPlayerGameMode(this);
        connection = new ClientPacketListener(this);
        cameraEntity = f_91074_;
        f_91063_.m_109153_().setup(f_91074_);
    }

    /** The resource packs are the class path roots (folders or jars) that hold assets/, then each subfolder of
     * the data packs folder (rvp.dataPacks) that holds assets/, in name order, on top (as the server reads data/). */
    private static ResourceManager loadResources() {
        List<PackResources> packs = new ArrayList<>();
        try {
            for (URL url : Collections.list(Minecraft.class.getClassLoader().getResources("assets"))) {
                if ("file".equals(url.getProtocol())) {
                    Path root = Paths.get(url.toURI()).getParent();
                    packs.add(new PathPackResources(root.toString(), root, false));
                } else if ("jar".equals(url.getProtocol())) {
                    String path = url.getPath();
                    File jar = Paths.get(new URL(path.substring(0, path.indexOf("!/"))).toURI()).toFile();
                    packs.add(new FilePackResources(jar.getName(), jar, false));
                }
            }
            Path folder = net.minecraft.server.MinecraftServer.dataPacksFolder();
            if (folder != null && java.nio.file.Files.isDirectory(folder)) {
                try (java.util.stream.Stream<Path> children = java.nio.file.Files.list(folder)) {
                    for (Path pack : children.sorted().toList()) {
                        if (java.nio.file.Files.isDirectory(pack.resolve("assets"))) {
                            packs.add(new PathPackResources(pack.getFileName().toString(), pack, false));
                        }
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Could not find the resource packs", e);
        }
        return new MultiPackResourceManager(PackType.CLIENT_RESOURCES, packs);
    }

    /** getInstance: the one client, made on first use */
    public static synchronized Minecraft m_91087_() {
        return instance != null ? instance : new Minecraft();
    }

    public static Minecraft getInstance() {
        return m_91087_();
    }

    /** tell: runs the task at once (the stand-in has no queued game loop) */
    public void m_6937_(Runnable task) {
        task.run();
    }

    /** execute: runs the task at once, as on the game thread (the stand-in's client and server share it) */
    public void execute(Runnable task) {
        task.run();
    }

    /** isSameThread */
    public boolean m_18695_() {
        return Thread.currentThread() == thread;
    }

    /** getTextureManager */
    public TextureManager m_91097_() {
        return textureManager;
    }

    /** getResourceManager */
    public ResourceManager m_91098_() {
        return resourceManager;
    }

    /** getLanguageManager */
    public LanguageManager m_91102_() {
        return languageManager;
    }

    /** isPaused: a pausing screen is open */
    public boolean m_91104_() {
        return f_91080_ != null && f_91080_.m_7043_();
    }

    public boolean isPaused() {
        return m_91104_();
    }

    /** getSoundManager */
    public SoundManager m_91106_() {
        return soundManager;
    }

    /** setScreen: Forge's ScreenEvent.Opening may swap or cancel a new screen; the old one is told it was
     * removed and the new one is initialised to the window */
    public void m_91152_(Screen screen) {
        if (screen != null) {
            ScreenEvent.Opening event = new ScreenEvent.Opening(f_91080_, screen);
            if (MinecraftForge.EVENT_BUS.post(event)) {
                return;
            }
            screen = event.getNewScreen();
        }
        if (f_91080_ != null) {
            f_91080_.m_7861_();
        }
        f_91080_ = screen;
        if (screen != null) {
            screen.m_6575_(this, window.m_85445_(), window.m_85446_());
        }
    }

    /** getOverlay */
    public Overlay m_91265_() {
        return overlay;
    }

    /** getWindow */
    public Window m_91268_() {
        return window;
    }

    /** renderBuffers */
    public RenderBuffers m_91269_() {
        return renderBuffers;
    }

    /** getCameraEntity */
    public Entity m_91288_() {
        return cameraEntity;
    }

    /** getEntityRenderDispatcher */
    public EntityRenderDispatcher m_91290_() {
        return entityRenderDispatcher;
    }

    /** getFrameTime: the partial tick */
    public float m_91296_() {
        return frameTime;
    }

    /** getMainRenderTarget */
    public RenderTarget m_91385_() {
        return mainRenderTarget;
    }

    /** getConnection */
    public ClientPacketListener m_91403_() {
        return connection;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }
}
