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
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.gui.overlay.NamedGuiOverlay;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ConfigTracker;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.GameData;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.zenmerio.vehicle.all.AllItems;
import org.zenmerio.vehicle.all.AllKeys;
import org.zenmerio.vehicle.all.AllTabs;
import org.zenmerio.vehicle.custom.CommonAssetsManager;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.resource.VehiclePackLoader;

public final class StandInHost {
    private static final Pattern MOD_ID = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"");
    private static StandInHost instance;
    private static final int FIRE_HOLD_TICKS = 100;

    private final List<Object> mods = new ArrayList<>();
    private final MinecraftServer server;
    private final ServerPlayer player;
    private final CommandDispatcher<CommandSourceStack> clientCommands = new CommandDispatcher<>();
    private final List<net.minecraft.client.KeyMapping> keyMappings = new ArrayList<>();
    private final List<NamedGuiOverlay> guiOverlays = new ArrayList<>();
    /** The key pressKey last released, and the server tick it did: no tick has seen it up yet while that is now. */
    private net.minecraft.client.KeyMapping releasedKey;
    private int releasedAtTick;
    /** Shots the vehicle mod's server has fired from a held trigger (VehicleFireEvent.Post on the server). */
    private int serverShots;

    private StandInHost() throws IOException, ReflectiveOperationException {
        FMLEnvironment.dist = Dist.CLIENT;
        SimpleChannel.packetLog = HostLog::print;
        startVehicleMod();
        loadMods();
        // As Forge after constructing the mods: registries fire, then the COMMON and CLIENT configs load.
        GameData.postRegisterEvents();
        // Then each mod's bus gives its living entity types their attributes.
        java.util.Map<net.minecraft.world.entity.EntityType<?>, net.minecraft.world.entity.ai.attributes.AttributeSupplier> attributes =
                new java.util.LinkedHashMap<>();
        for (FMLJavaModLoadingContext context : FMLJavaModLoadingContext.all()) {
            context.getModEventBus().post(new net.minecraftforge.event.entity.EntityAttributeCreationEvent(attributes));
        }
        net.minecraft.world.entity.ai.attributes.DefaultAttributes.putAll(attributes);
        ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.COMMON, FMLPaths.CONFIGDIR.get());
        ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.CLIENT, FMLPaths.CONFIGDIR.get());
        // Client setup, on each mod's bus: key mappings, HUD overlays, shaders, particle providers, entity renderers
        // and client reload listeners (run once on the client resources, as the first resource load does), then
        // FMLClientSetupEvent.
        // Vanilla's movement keys the vehicle mod reads come first.
        keyMappings.addAll(List.of(net.minecraft.client.Minecraft.m_91087_().f_91066_.f_92085_,
                net.minecraft.client.Minecraft.m_91087_().f_91066_.f_92087_));
        // Each mod here gets every client setup event, from key mappings to FMLClientSetupEvent,
        // before the next mod gets any. Forge instead posts each of these events to all mods
        // before it posts the next one.
        for (FMLJavaModLoadingContext context : FMLJavaModLoadingContext.all()) {
            net.minecraftforge.client.event.RegisterKeyMappingsEvent keys = new net.minecraftforge.client.event.RegisterKeyMappingsEvent();
            context.getModEventBus().post(keys);
            keyMappings.addAll(keys.getMappings());
            RegisterGuiOverlaysEvent overlays = new RegisterGuiOverlaysEvent(context.getModId());
            context.getModEventBus().post(overlays);
            guiOverlays.addAll(overlays.getOverlays());
            ResourceManager clientResources = net.minecraft.client.Minecraft.m_91087_().m_91098_();
            context.getModEventBus().post(new RegisterShadersEvent(clientResources));
            context.getModEventBus().post(new net.minecraftforge.client.event.RegisterParticleProvidersEvent(
                    net.minecraft.client.Minecraft.m_91087_().f_91061_));
            context.getModEventBus().post(new net.minecraftforge.client.event.EntityRenderersEvent.RegisterRenderers(
                    net.minecraft.client.Minecraft.m_91087_().m_91290_()));
            RegisterClientReloadListenersEvent reload = new RegisterClientReloadListenersEvent();
            context.getModEventBus().post(reload);
            reload.getListeners().forEach(listener -> reloadClient(listener, clientResources));
            org.zenmerio.vehicle.client.resource.ClientAssetsManager.INSTANCE.loadDisplays();
            context.getModEventBus().post(new net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent());
        }
        server = new MinecraftServer();
        ServerLifecycleHooks.setCurrentServer(server);
        // A world's SERVER configs live in its serverconfig folder; then its data packs load.
        ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.SERVER, server.worldDirectory().toPath().resolve("serverconfig"));
        reloadDataPacks();
        ServerLevel level = server.m_129783_();
        level.loadChunks(0, 0, 8);
        player = new ServerPlayer(server, level, "Dev", 2);
        player.m_146884_(new Vec3(0.5D, level.m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, 0, 0), 0.5D));
        // As the login packets: the client's player takes the server player's id, uuid and place; joining the
        // level, the player is sent the chunks and entities around it.
        net.minecraft.client.player.LocalPlayer clientPlayer = net.minecraft.client.Minecraft.m_91087_().f_91074_;
        clientPlayer.m_20234_(player.m_19879_());
        clientPlayer.m_20084_(player.m_20148_());
        clientPlayer.m_146884_(player.m_20182_());
        level.m_7967_(player);
        // Vanilla's /reload (op 2): the data packs are read again.
        server.m_129892_().m_82094_().register(Commands.m_82127_("reload").requires(source -> source.m_6761_(2))
                .executes(context -> {
                    context.getSource().m_288197_(() -> Component.m_237113_("Reloading!"), true);
                    reloadDataPacks();
                    return 0;
                }));
        VanillaCommands.register(server.m_129892_().m_82094_(), this);
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server.m_129892_().m_82094_()));
        MinecraftForge.EVENT_BUS.post(new RegisterClientCommandsEvent(clientCommands));
        server.m_6846_().add(player);
        // As the player list on a join: the data packs are synced to the player, then it has logged in.
        MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.OnDatapackSyncEvent(server.m_6846_(), player));
        MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** Runs a client reload listener. This host has no OpenGL (LWJGL has no natives here): a listener that
     * calls GL directly stops at that call, with a line in the log, and the start goes on. */
    private static void reloadClient(PreparableReloadListener listener, ResourceManager clientResources) {
        try {
            listener.reloadNow(clientResources);
        } catch (UnsatisfiedLinkError | NoClassDefFoundError noGl) {
            if (!String.valueOf(noGl.getMessage()).contains("lwjgl")) {
                throw noGl;
            }
            HostLog.print("[host] client reload listener " + listener.getClass().getSimpleName()
                    + " stopped at a GL call (no GL in the stand-in)");
        }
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

    /** Vanilla's forward and back keys, then the key mappings the mods registered at client setup. */
    public List<net.minecraft.client.KeyMapping> keyMappings() {
        return Collections.unmodifiableList(keyMappings);
    }

    public List<Object> mods() {
        return Collections.unmodifiableList(mods);
    }

    /** The HUD overlays the mods registered, in draw order (what Forge's GUI draws each frame). */
    public List<NamedGuiOverlay> guiOverlays() {
        return Collections.unmodifiableList(guiOverlays);
    }

    /** One frame: the level first (its render stages and the entities in view, as Minecraft's frame draws them),
     * then each overlay the mods registered draws, in order, and the text it writes is printed
     * (`[hud] id: text | text`), as a player would read it, riding the G and stamina the player has and its station's
     * pitch limits, aim and yaw (`[host]`),
     * then an open ApricityUI screen's texts (`[screen]`); drawing itself stays plain. */
    public void hud() {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        try {
            // The level frame always gets a partial tick of 1.0F. Minecraft passes the fraction of
            // the tick that has passed at that frame.
            mc.f_91063_.m_109089_(1.0F, System.nanoTime(), new com.mojang.blaze3d.vertex.PoseStack());
        } catch (UnsatisfiedLinkError | NoClassDefFoundError noGl) {
            // No OpenGL here: what the mods run at the frame's start that calls GL stops the whole level frame.
            if (!String.valueOf(noGl.getMessage()).contains("lwjgl")) {
                throw noGl;
            }
            HostLog.print("[host] world frame: start stopped at a GL call (no GL in the stand-in)");
        }
        for (NamedGuiOverlay overlay : guiOverlays) {
            List<String> texts = new ArrayList<>();
            net.minecraft.client.gui.GuiGraphics graphics = new net.minecraft.client.gui.GuiGraphics(mc,
                    net.minecraft.client.renderer.MultiBufferSource.m_109898_(new com.mojang.blaze3d.vertex.BufferBuilder(256))) {
                @Override
                public int m_280056_(net.minecraft.client.gui.Font font, String text, int x, int y, int color, boolean shadow) {
                    texts.add(text);
                    return super.m_280056_(font, text, x, y, color, shadow);
                }

                @Override
                public int m_280614_(net.minecraft.client.gui.Font font, Component text, int x, int y, int color, boolean shadow) {
                    texts.add(text.getString());
                    return super.m_280614_(font, text, x, y, color, shadow);
                }
            };
            try {
                // The gui argument is null here, unlike Forge, which passes its ForgeGui to each
                // overlay. The partial tick is also fixed at 1.0F rather than taken from the
                // frame.
                overlay.overlay().render(null, graphics, 1.0F, graphics.m_280182_(), graphics.m_280206_());
            } catch (UnsatisfiedLinkError | NoClassDefFoundError noGl) {
                if (!String.valueOf(noGl.getMessage()).contains("lwjgl")) {
                    throw noGl;
                }
                texts.add("(stopped at a GL call)");
            }
            if (!texts.isEmpty()) {
                HostLog.print("[hud] " + overlay.id() + ": " + String.join(" | ", texts));
            }
        }
        // Riding, what nothing of the mods shows: the G the player feels and its stamina, and the pitch limits,
        // the aim (pitch, yaw) and the yaw turned to of the station it operates, on the client copy and on the server.
        org.zenmerio.vehicle.vehicle.LocalVehiclePlayer local = org.zenmerio.vehicle.vehicle.LocalVehiclePlayer.instance;
        if (local.onVehicle()) {
            org.zenmerio.vehicle.vehicle.part.WeaponUnit station = local.getWeaponUnit();
            String pitch = "";
            if (station != null && player.m_20202_() instanceof AbstractVehicle vehicle
                    && vehicle.getOwnOperatorUnit(player) instanceof org.zenmerio.vehicle.vehicle.part.WeaponUnit server) {
                pitch = String.format(java.util.Locale.ROOT, ", pitch %.1f..%.1f (server %.1f..%.1f), aim %.1f %.1f (server %.1f %.1f), yaw %.1f (server %.1f)",
                        station.getXRotMin(), station.getXRotMax(), server.getXRotMin(), server.getXRotMax(),
                        station.getXAimRot(), station.getYAimRot(), server.getXAimRot(), server.getYAimRot(), station.getYRot(), server.getYRot());
            }
            HostLog.print(String.format(java.util.Locale.ROOT, "[host] G %.2f, stamina %.2f", local.currentG, local.stamina) + pitch);
        }
        // Then the open screen over it: an ApricityUI screen shows its document's texts.
        if (mc.f_91080_ instanceof com.sighs.apricityui.screen.ApricityScreen screen && screen.getLinkedDocument() != null) {
            HostLog.print("[screen] " + screen.getClass().getSimpleName() + ": " + String.join(" | ", screen.getLinkedDocument().texts()));
        }
    }

    /** Reads the data packs again (as /reload): the vehicle mod's vehicle, weapon and structure JSON, then
     * every listener mods add on AddReloadListenerEvent, in the order they were added. */
    public void reloadDataPacks() {
        server.reloadResources();
        ResourceManager manager = server.m_177941_();
        CommonAssetsManager.INSTANCE.reload(manager);
        AddReloadListenerEvent event = new AddReloadListenerEvent();
        MinecraftForge.EVENT_BUS.post(event);
        for (PreparableReloadListener listener : event.getListeners()) {
            listener.reloadNow(manager);
        }
        // The reloaded data go to every player.
        MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.OnDatapackSyncEvent(server.m_6846_(), null));
    }

    /** Another player (permission level 0, no client of its own) joins at the position, as a second player
     * logging in would; what is sent to it is printed as to the player. */
    public ServerPlayer addPlayer(String name, Vec3 position) {
        ServerPlayer other = new ServerPlayer(server, server.m_129783_(), name, 0);
        other.m_146884_(position);
        server.m_129783_().m_7967_(other);
        server.m_6846_().add(other);
        MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.OnDatapackSyncEvent(server.m_6846_(), other));
        MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent(other));
        HostLog.print("[host] " + name + " joined at " + position);
        return other;
    }

    /** Puts the player in a new stand-in vehicle of the given id (a vehicle JSON of the data packs), in its
     * first seat; null, with a line in the log, when there is no such vehicle. */
    public AbstractVehicle enterVehicle(String id) {
        ResourceLocation vehicleId = ResourceLocation.m_135820_(id);
        AbstractVehicle vehicle = vehicleId == null ? null : StandInVehicle.fromData(player.m_9236_(), vehicleId);
        if (vehicle == null) {
            HostLog.print("[host] no vehicle " + id + " in the data packs");
            return null;
        }
        vehicle.m_146884_(player.m_20182_());
        player.m_9236_().m_7967_(vehicle);
        // The player leaves the seat of the vehicle it was in.
        if (player.m_20202_() instanceof AbstractVehicle previous) {
            previous.seats.forEach(seat -> {
                if (Integer.valueOf(player.m_19879_()).equals(seat.passengerId)) {
                    seat.passengerId = null;
                }
            });
        }
        player.startRiding(vehicle);
        if (!vehicle.seats.isEmpty()) {
            vehicle.seats.get(0).passengerId = player.m_19879_();
        }
        // The client sees the player take its seat now rather than on the next tick.
        player.m_284548_().m_7726_().f_8325_.tick();
        followLocalVehicle();
        HostLog.print("[host] " + player.m_7755_().getString() + " entered " + id + " (" + vehicle.getClass().getSimpleName() + " " + vehicle.m_19879_()
                + ", parts " + vehicle.getPartUnits().stream().map(part -> part.getId()).toList() + ")");
        return vehicle;
    }

    /** As the vehicle mod's LocalVehiclePlayer: on the vehicle the client's player rides (in the seat that
     * holds it, in third person view), off one that is gone or no longer ridden. */
    private static void followLocalVehicle() {
        net.minecraft.client.player.LocalPlayer clientPlayer = net.minecraft.client.Minecraft.m_91087_().f_91074_;
        org.zenmerio.vehicle.vehicle.LocalVehiclePlayer local = org.zenmerio.vehicle.vehicle.LocalVehiclePlayer.instance;
        if (clientPlayer.m_20202_() instanceof AbstractVehicle ridden && local.vehicle != ridden) {
            local.vehicle = ridden;
            local.seat = ridden.seats.stream().filter(seat -> Integer.valueOf(clientPlayer.m_19879_()).equals(seat.passengerId))
                    .findFirst().orElse(null);
            local.viewType = org.zenmerio.vehicle.vehicle.LocalVehiclePlayer.ViewType.THIRD_PERSON;
        } else if (local.vehicle != null && clientPlayer.m_20202_() != local.vehicle) {
            local.vehicle = null;
            local.seat = null;
        }
    }

    /** Seats an entity (an AI gunner) in the given seat of a vehicle of the server level, as the vehicle mod's
     * seat logic does; false, with a line in the log, when the seat does not exist or is taken. */
    public boolean seatPassenger(AbstractVehicle vehicle, net.minecraft.world.entity.Entity passenger, int seatIndex) {
        AbstractVehicle.Seat seat = seatIndex >= 0 && seatIndex < vehicle.seats.size() ? vehicle.seats.get(seatIndex) : null;
        if (seat == null || seat.passengerId != null) {
            HostLog.print("[host] seat " + seatIndex + " of entity " + vehicle.m_19879_() + " is " + (seat == null ? "missing" : "taken"));
            return false;
        }
        if (passenger.m_9236_() == null || !passenger.m_9236_().allEntities().contains(passenger)) {
            passenger.m_146884_(vehicle.m_20182_());
            vehicle.m_9236_().m_7967_(passenger);
        }
        if (!passenger.startRiding(vehicle)) {
            return false;
        }
        seat.passengerId = passenger.m_19879_();
        HostLog.print("[host] " + passenger.m_7755_().getString() + " seated in seat " + seatIndex + " of entity " + vehicle.m_19879_());
        return true;
    }

    /** Places a new stand-in vehicle of the id 16 blocks south (+z) of the player and seats a new entity of the
     * registered type (the mod's AI gunner, ywzj_rvp:gunner) in its first seat, the entity's save data read from
     * the tag (a gunner's Profile); null, with a line in the log, when the vehicle or the type is unknown. */
    public net.minecraft.world.entity.Entity crewVehicle(String vehicleId, String entityType, net.minecraft.nbt.CompoundTag data) {
        ResourceLocation id = ResourceLocation.m_135820_(vehicleId);
        AbstractVehicle vehicle = id == null ? null : StandInVehicle.fromData(player.m_9236_(), id);
        ResourceLocation typeId = ResourceLocation.m_135820_(entityType);
        net.minecraft.world.entity.EntityType<?> type = typeId == null ? null
                : net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getValue(typeId);
        net.minecraft.world.entity.Entity crew = type == null ? null : type.m_20615_(player.m_9236_());
        if (vehicle == null || crew == null) {
            HostLog.print("[host] no " + (vehicle == null ? "vehicle " + vehicleId + " in the data packs" : "entity type " + entityType));
            return null;
        }
        vehicle.m_146884_(player.m_20182_().m_82520_(0.0D, 0.0D, 16.0D));
        player.m_9236_().m_7967_(vehicle);
        HostLog.print("[host] placed " + vehicleId + " (" + vehicle.getClass().getSimpleName() + " " + vehicle.m_19879_() + ")");
        crew.m_20258_(data);
        return seatPassenger(vehicle, crew, 0) ? crew : null;
    }

    /** The player gets out of the vehicle it rides, on the server and on the client. */
    public void leaveVehicle() {
        if (player.m_20202_() instanceof AbstractVehicle vehicle) {
            vehicle.seats.forEach(seat -> {
                if (Integer.valueOf(player.m_19879_()).equals(seat.passengerId)) {
                    seat.passengerId = null;
                }
            });
        }
        player.m_8127_();
        player.m_284548_().m_7726_().f_8325_.tick();
        followLocalVehicle();
    }

    /** The mouse moves by yaw and pitch degrees, as Minecraft's mouse handler turns the player (Entity.turn, 0.15
     * degrees a unit): while riding, the vehicle mod's LocalVehiclePlayer.handlePlayerTurn takes the turn first; a
     * turn it does not consume turns the player's look (pitch within ±90) on the client and, as the player's move
     * packet carries it, on the server. The log tells which. */
    public void turn(double yaw, double pitch) {
        org.zenmerio.vehicle.vehicle.LocalVehiclePlayer local = org.zenmerio.vehicle.vehicle.LocalVehiclePlayer.instance;
        if (local.onVehicle() && local.handlePlayerTurn(yaw / 0.15D, pitch / 0.15D)) {
            HostLog.print("[host] turn taken by the vehicle view (" + local.viewType + ")");
            return;
        }
        net.minecraft.client.player.LocalPlayer clientPlayer = net.minecraft.client.Minecraft.m_91087_().f_91074_;
        float newYaw = clientPlayer.m_146908_() + (float) yaw;
        float newPitch = net.minecraft.util.Mth.m_14036_(clientPlayer.m_146909_() + (float) pitch, -90.0F, 90.0F);
        clientPlayer.m_146922_(newYaw);
        clientPlayer.m_146926_(newPitch);
        player.m_146922_(newYaw);
        player.m_146926_(newPitch);
        HostLog.print("[host] " + player.m_7755_().getString() + " looks at yaw " + newYaw + ", pitch " + newPitch);
    }

    /** The fire key: held, ticking, until the station the player operates has shot its selected weapon (a
     * charging weapon charges first), at most FIRE_HOLD_TICKS ticks, then let go. True when a shot went; the log
     * tells which weapon fired and the station's next bolt, or that nothing did. */
    public boolean fire() {
        if (!(player.m_20202_() instanceof AbstractVehicle vehicle)
                || !(vehicle.getOwnOperatorUnit(player) instanceof org.zenmerio.vehicle.vehicle.part.WeaponUnit unit)) {
            HostLog.print("[host] fire: " + player.m_7755_().getString() + " is at no weapon station");
            return false;
        }
        org.zenmerio.vehicle.vehicle.weapon.AbstractVehicleWeapon<?> weapon = unit.getCurrentWeapon().orElse(null);
        int shots = serverShots;
        int held = 0;
        org.zenmerio.vehicle.all.AllKeys.MAIN_WEAPON_SHOOT.setDown(true);
        while (weapon != null && serverShots == shots && held++ < FIRE_HOLD_TICKS) {
            tick(1);
        }
        org.zenmerio.vehicle.all.AllKeys.MAIN_WEAPON_SHOOT.setDown(false);
        boolean fired = serverShots > shots;
        int bolt = unit.getBolts().indexOf(unit.getCurrentBolt());
        HostLog.print("[host] fire " + (weapon == null ? "(no weapon)" : weapon.getSerializeId())
                + (fired ? " after " + held + " held tick(s)" + (bolt < 0 ? "" : ", next bolt " + bolt) : ": no shot in " + FIRE_HOLD_TICKS + " ticks"));
        return fired;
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
        // As Forge's Commands.performCommand: CommandEvent first; a cancelled command does not run.
        if (MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.CommandEvent(
                new com.mojang.brigadier.ParseResults<>(new com.mojang.brigadier.StringReader(input), source)))) {
            return 0;
        }
        return runWith(commands, source, input);
    }

    /** Runs the command. As for a client reload listener, a command that calls GL stops at that call (this host
     * has no OpenGL), with a line in the log. */
    private static int runWith(Commands commands, CommandSourceStack source, String input) {
        try {
            return commands.m_82094_().execute(input, source);
        } catch (com.mojang.brigadier.exceptions.CommandSyntaxException e) {
            source.m_81352_(net.minecraft.network.chat.Component.m_237113_(e.getMessage()));
            return 0;
        } catch (UnsatisfiedLinkError | NoClassDefFoundError noGl) {
            if (!String.valueOf(noGl.getMessage()).contains("lwjgl")) {
                throw noGl;
            }
            HostLog.print("[host] command /" + input + " stopped at a GL call (no GL in the stand-in)");
            return 0;
        }
    }

    /** A key press as the keyboard gives it: with a screen open the screen takes the key first; unless it used it,
     * the key mapping of that name (vanilla's key.forward or key.back, or one the mods registered) is down for one
     * tick, Forge's key input event posted as it goes down and as it comes up (a key pressed again before any tick
     * saw it up is up for a tick first). False, with a line in the log, when there is no such mapping. */
    public boolean pressKey(String name) {
        return pressKey(name, 1);
    }

    /** As pressKey(name), the key held down for that many ticks. */
    public boolean pressKey(String name, int ticks) {
        net.minecraft.client.KeyMapping key = keyMappings.stream().filter(mapping -> mapping.m_90860_().equals(name))
                .findFirst().orElse(null);
        if (key == null) {
            HostLog.print("[host] no key mapping " + name + " (the mods registered "
                    + keyMappings.stream().map(net.minecraft.client.KeyMapping::m_90860_).toList() + ")");
            return false;
        }
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        if (key == releasedKey && releasedAtTick == server.m_129921_()) {
            tick(1);
        }
        net.minecraft.client.gui.screens.Screen before = mc.f_91080_;
        int code = key.getKey().m_84873_();
        if (before == null || !before.m_7933_(code, 0, 0)) {
            // The mapping goes down only with no screen open; the key input event is posted either way.
            key.setDown(before == null);
            // The key event carries scan code 0 and no modifiers, whatever key it is. Minecraft's
            // keyboard handler passes the real scan code and modifier bits.
            MinecraftForge.EVENT_BUS.post(new net.minecraftforge.client.event.InputEvent.Key(code, 0, org.lwjgl.glfw.GLFW.GLFW_PRESS, 0));
        }
        tick(ticks);
        if (key.m_90857_()) {
            key.setDown(false);
            MinecraftForge.EVENT_BUS.post(new net.minecraftforge.client.event.InputEvent.Key(code, 0, org.lwjgl.glfw.GLFW.GLFW_RELEASE, 0));
            releasedKey = key;
            releasedAtTick = server.m_129921_();
        }
        // What the player sees of it: the screen that opened or closed.
        if (mc.f_91080_ != before) {
            HostLog.print("[host] " + (mc.f_91080_ == null ? before.getClass().getSimpleName() + " closed"
                    : mc.f_91080_.getClass().getSimpleName() + " open"));
        }
        return true;
    }

    /** The vehicle mod's modding tool used on the ridden vehicle: the player holds it, its modding tool screen opens on the client (a mod
     * may swap it on Forge's ScreenEvent.Opening); five ticks later the facts list (its name-value rows) of
     * an ApricityUI screen is printed; given a choice, the player clicks that row of its choices list and 45 ticks
     * later (past the screen's 40-tick optimistic selection) the list is printed, the selected row marked; then the
     * player closes the screen. */
    public void useModdingTool(String choice) {
        org.zenmerio.vehicle.vehicle.LocalVehiclePlayer local = org.zenmerio.vehicle.vehicle.LocalVehiclePlayer.instance;
        if (local == null || !local.onVehicle()) {
            HostLog.print("[host] the modding tool is used on a vehicle: enter one first");
            return;
        }
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        // The player holds the tool, on both sides.
        net.minecraft.world.item.ItemStack tool = new net.minecraft.world.item.ItemStack(org.zenmerio.vehicle.all.AllItems.MODDING_TOOL.get());
        player.m_8061_(net.minecraft.world.entity.EquipmentSlot.MAINHAND, tool);
        mc.f_91074_.m_8061_(net.minecraft.world.entity.EquipmentSlot.MAINHAND, tool.m_41777_());
        mc.m_91152_(new org.zenmerio.vehicle.client.screen.VehicleModdingToolScreen(local.vehicle));
        HostLog.print("[host] " + mc.f_91080_.getClass().getSimpleName() + " open");
        tick(5);
        com.sighs.apricityui.init.Document doc = mc.f_91080_ instanceof com.sighs.apricityui.screen.ApricityScreen screen
                ? screen.getLinkedDocument() : null;
        com.sighs.apricityui.init.Element facts = doc != null ? doc.getElementById("facts") : null;
        if (facts != null) {
            HostLog.print("[screen] facts: " + String.join(" | ", facts.getChildren().stream()
                    .filter(row -> row.getClassName().equals("fact")).map(row -> String.join(" ",
                    row.getChildren().stream().map(com.sighs.apricityui.init.Element::getTextContent).toList())).toList()));
        }
        com.sighs.apricityui.init.Element choices = doc != null ? doc.getElementById("choices") : null;
        if (choice != null && choices != null) {
            choices.getChildren().stream().filter(row -> row.getTextContent().equals(choice)).findFirst()
                    .ifPresentOrElse(row -> row.dispatchEvent("click"), () -> HostLog.print("[host] no choice " + choice));
            tick(45);
            HostLog.print("[screen] choices: " + String.join(" | ", choices.getChildren().stream().map(row ->
                    row.getTextContent() + (row.getClassName().contains("active") ? " (selected)" : "")).toList()));
        }
        mc.m_91152_(null);
    }

    /** Advances n server and client ticks, posting the tick events. */
    public void tick(int n) {
        // Server and client ticks alternate on this one thread, one of each per step. In Minecraft
        // the integrated server ticks on its own thread, on its own schedule.
        for (int i = 0; i < n; i++) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, server));
            server.tickServer();
            // As each server player ticks: its tick events.
            for (ServerLevel level : server.m_129785_()) {
                // PlayerTickEvent START and END are posted back to back, after the whole server
                // tick. In Forge, Player.tick posts START before the player's own tick work and
                // END after it. Here, listeners on either phase see the player in the same state.
                for (ServerPlayer each : level.m_6907_()) {
                    MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, each));
                    MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, each));
                }
            }
            // LevelTickEvent START and END are likewise posted together, after tickServer. Forge's
            // server posts START before each level ticks and END after it.
            for (ServerLevel level : server.m_129785_()) {
                MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.START, level));
                MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.END, level));
            }
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, server));
            followLocalVehicle();
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
            // The client's level keeps its own clock, one game tick per client tick.
            if (net.minecraft.client.Minecraft.m_91087_().f_91073_ != null) {
                net.minecraft.client.Minecraft.m_91087_().f_91073_.advanceGameTime();
            }
            // As Minecraft's client tick: the open screen ticks.
            if (net.minecraft.client.Minecraft.m_91087_().f_91080_ != null) {
                net.minecraft.client.Minecraft.m_91087_().f_91080_.m_86600_();
            }
            // The client level ticks its entities, the client's own player among them.
            net.minecraft.client.Minecraft.m_91087_().f_91073_.tickEntities();
            net.minecraft.client.player.LocalPlayer clientPlayer = net.minecraft.client.Minecraft.m_91087_().f_91074_;
            // The client player's START and END tick events also come together, after the client
            // level has already ticked its entities. In Forge they bracket the local player's own
            // tick.
            MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, clientPlayer));
            MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, clientPlayer));
            // Then, unless a screen pauses the game, the particles tick.
            if (!net.minecraft.client.Minecraft.m_91087_().m_91104_()) {
                net.minecraft.client.Minecraft.m_91087_().f_91061_.tick();
            }
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        }
    }

    /** The vehicle mod's part of the start, as it loads before the mods that need it: its vehicle packs (each
     * namespace of the data packs folder that holds vehicles/, titled by the namespace), and its item and
     * creative tab registers on its own mod bus. */
    private void startVehicleMod() throws IOException {
        Path folder = MinecraftServer.dataPacksFolder();
        if (folder != null && Files.isDirectory(folder)) {
            List<Path> packs;
            try (Stream<Path> children = Files.list(folder)) {
                packs = children.filter(pack -> Files.isDirectory(pack.resolve("data"))).sorted().toList();
            }
            for (Path pack : packs) {
                try (Stream<Path> namespaces = Files.list(pack.resolve("data"))) {
                    for (Path namespace : namespaces.sorted().toList()) {
                        if (Files.isDirectory(namespace.resolve("vehicles"))) {
                            VehiclePackLoader.PackMeta meta = new VehiclePackLoader.PackMeta();
                            meta.namespace = namespace.getFileName().toString();
                            meta.title = meta.namespace;
                            VehiclePackLoader.INSTANCE.getVehiclePacks().add(new VehiclePackLoader.VehiclePack(pack, meta));
                        }
                    }
                }
            }
        }
        FMLJavaModLoadingContext vehicleMod = new FMLJavaModLoadingContext("ywzj_vehicle");
        AllItems.ITEMS.register(vehicleMod.getModEventBus());
        AllTabs.TABS.register(vehicleMod.getModEventBus());
        org.zenmerio.vehicle.all.AllSounds.SOUNDS.register(vehicleMod.getModEventBus());
        // Its vehicle entity type registers as it starts, before any mod's client setup.
        StandInVehicle.TYPE.m_20681_();
        org.zenmerio.vehicle.all.AllConfigs.register(vehicleMod);
        // Its key mappings register at client setup, as the mods' do.
        vehicleMod.getModEventBus().addListener(net.minecraftforge.eventbus.api.EventPriority.NORMAL, false,
                net.minecraftforge.client.event.RegisterKeyMappingsEvent.class, event -> List.of(
                        AllKeys.MAIN_WEAPON_SHOOT, AllKeys.SECONDARY_WEAPON_SHOOT, AllKeys.TOGGLE_SEEKER, AllKeys.TOGGLE_HOVER_MODE,
                        AllKeys.FIRE_CONTROL_LOCK, AllKeys.TOGGLE_THERMAL_IMAGING, AllKeys.INSPECT_VEHICLE, AllKeys.SWITCH_VIEW).forEach(event::register));
        // Its client input (fire and seeker keys) runs on the Forge bus; the host counts its server shots.
        MinecraftForge.EVENT_BUS.register(org.zenmerio.vehicle.vehicle.control.InputHandler.class);
        // Its data-pack sync sends the vehicle, weapon and structure JSON to joining players.
        MinecraftForge.EVENT_BUS.register(CommonAssetsManager.class);
        MinecraftForge.EVENT_BUS.addListener(net.minecraftforge.eventbus.api.EventPriority.LOWEST, false,
                org.zenmerio.vehicle.api.event.VehicleFireEvent.Post.class, post -> serverShots += post.isClientSide() ? 0 : 1);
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
