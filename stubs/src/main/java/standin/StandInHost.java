// The stand-in host: loads the mod the way Forge does, makes a server with one flat level and one player,
// posts the lifecycle and registration events, runs typed commands and ticks. The example and the tests use it.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class StandInHost {
    private static final Pattern MOD_ID = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"");
    private static StandInHost instance;

    private final List<Object> mods = new ArrayList<>();
    private final MinecraftServer server;
    private final ServerPlayer player;
    private final CommandDispatcher<CommandSourceStack> clientCommands = new CommandDispatcher<>();

    private StandInHost() throws IOException, ReflectiveOperationException {
        FMLEnvironment.dist = Dist.CLIENT;
        SimpleChannel.packetLog = HostLog::print;
        loadMods();
        server = new MinecraftServer();
        ServerLifecycleHooks.setCurrentServer(server);
        ServerLevel level = server.m_129783_();
        level.loadChunks(0, 0, 8);
        player = new ServerPlayer(server, level, "Dev", 2);
        player.m_146884_(new Vec3(0.5D, level.m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, 0, 0), 0.5D));
        level.m_7967_(player);
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server.m_129892_().m_82094_()));
        MinecraftForge.EVENT_BUS.post(new RegisterClientCommandsEvent(clientCommands));
        server.m_6846_().add(player);
    }

    /** The one host of this process, booted on first use (Forge's buses are process-wide). */
    public static synchronized StandInHost get() {
        if (instance == null) {
            try {
                instance = new StandInHost();
            } catch (IOException | ReflectiveOperationException e) {
                throw new IllegalStateException("The stand-in host could not load the mod", e);
            }
        }
        return instance;
    }

    /** The player of the client, who is also the sender of client-to-server packets. */
    public static ServerPlayer clientPlayer() {
        return instance == null ? null : instance.player;
    }

    public MinecraftServer server() {
        return server;
    }

    public ServerPlayer player() {
        return player;
    }

    public List<Object> mods() {
        return Collections.unmodifiableList(mods);
    }

    /** Runs a line typed by the player: server commands first, then client commands. */
    public int command(String line) {
        String input = line.startsWith("/") ? line.substring(1) : line;
        Commands commands = server.m_129892_();
        CommandSourceStack source = CommandSourceStack.of(player);
        if (!commands.m_82094_().knows(input, source) && clientCommands.knows(input, source)) {
            Commands client = new Commands() {
                @Override
                public CommandDispatcher<CommandSourceStack> m_82094_() {
                    return clientCommands;
                }
            };
            return runWith(client, source, input);
        }
        return runWith(commands, source, input);
    }

    private static int runWith(Commands commands, CommandSourceStack source, String input) {
        try {
            return commands.m_82094_().execute(input, source);
        } catch (com.mojang.brigadier.exceptions.CommandSyntaxException e) {
            source.m_81352_(net.minecraft.network.chat.Component.m_237113_(e.getMessage()));
            return 0;
        }
    }

    /** Advances n server and client ticks, posting the tick events. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, server));
            server.tickServer();
            for (ServerLevel level : server.m_129785_()) {
                MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.START, level));
                MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.END, level));
            }
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, server));
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        }
    }

    /** Finds each mod file (a class path root with META-INF/mods.toml), constructs its @Mod class with its
     * loading context, then registers its @Mod.EventBusSubscriber classes on the buses they name. */
    private void loadMods() throws IOException, ReflectiveOperationException {
        ClassLoader loader = StandInHost.class.getClassLoader();
        for (URL url : Collections.list(loader.getResources("META-INF/mods.toml"))) {
            String toml;
            try (InputStream in = url.openStream()) {
                toml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            Path root;
            try {
                root = Paths.get(url.toURI()).getParent().getParent();
            } catch (URISyntaxException | IllegalArgumentException e) {
                throw new IOException("Mod file is not a folder: " + url, e);
            }
            // Only the [[mods]] tables name mods; [[dependencies.*]] tables name what they need.
            for (String table : toml.split("(?m)^(?=\\[)")) {
                Matcher matcher = MOD_ID.matcher(table);
                if (table.startsWith("[[mods]]") && matcher.find()) {
                    loadMod(matcher.group(1), root, loader);
                }
            }
        }
    }

    private void loadMod(String modId, Path root, ClassLoader loader) throws IOException, ReflectiveOperationException {
        List<Class<?>> modClasses = new ArrayList<>();
        List<Class<?>> subscribers = new ArrayList<>();
        List<Path> files;
        try (Stream<Path> walk = Files.walk(root)) {
            files = walk.filter(p -> p.toString().endsWith(".class")).sorted().toList();
        }
        for (Path file : files) {
            String bytes = new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1);
            if (!bytes.contains("Lnet/minecraftforge/fml/common/Mod")) {
                continue;
            }
            String name = root.relativize(file).toString().replace(file.getFileSystem().getSeparator(), ".");
            Class<?> type = Class.forName(name.substring(0, name.length() - ".class".length()), false, loader);
            Mod mod = type.getAnnotation(Mod.class);
            if (mod != null && mod.value().equals(modId)) {
                modClasses.add(type);
            }
            Mod.EventBusSubscriber subscriber = type.getAnnotation(Mod.EventBusSubscriber.class);
            if (subscriber != null && (subscriber.modid().isEmpty() || subscriber.modid().equals(modId))
                    && List.of(subscriber.value()).contains(FMLEnvironment.dist)) {
                subscribers.add(type);
            }
        }
        if (modClasses.size() != 1) {
            throw new IllegalStateException("Mod " + modId + " has " + modClasses.size() + " @Mod classes");
        }
        FMLJavaModLoadingContext context = new FMLJavaModLoadingContext(modId);
        FMLJavaModLoadingContext.setCurrent(context);
        Class<?> modClass = modClasses.get(0);
        Object mod;
        try {
            Constructor<?> withContext = modClass.getConstructor(FMLJavaModLoadingContext.class);
            mod = withContext.newInstance(context);
        } catch (NoSuchMethodException e) {
            mod = modClass.getConstructor().newInstance();
        }
        mods.add(mod);
        for (Class<?> subscriber : subscribers) {
            subscriber.getAnnotation(Mod.EventBusSubscriber.class).bus().bus().register(subscriber);
        }
    }
}
