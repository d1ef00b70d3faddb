// Stand-in for Forge's SimpleChannel (host): delivers packets in process, through encode and decode on a
// FriendlyByteBuf over a Netty buffer, to the server handler (with its sender) or to the client handler (of the
// host's own player only).
package net.minecraftforge.network.simple;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import io.netty.buffer.Unpooled;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import standin.StandInHost;

public class SimpleChannel {
    /** Host side: told of each packet the channels carry. */
    public static Consumer<String> packetLog = line -> { };

    private record Codec<M>(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
                            Function<FriendlyByteBuf, M> decoder,
                            BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
    }

    private final ResourceLocation name;
    private final Map<Class<?>, Codec<?>> byType = new HashMap<>();
    private final Map<Integer, Codec<?>> byIndex = new HashMap<>();

    public SimpleChannel(ResourceLocation name) {
        this.name = name;
    }

    public <M> void registerMessage(int index, Class<M> messageType, BiConsumer<M, FriendlyByteBuf> encoder,
                                    Function<FriendlyByteBuf, M> decoder,
                                    BiConsumer<M, Supplier<NetworkEvent.Context>> messageConsumer) {
        if (byIndex.containsKey(index) || byType.containsKey(messageType)) {
            throw new IllegalArgumentException("Message " + messageType.getName() + " or index " + index + " already registered on " + name);
        }
        Codec<M> codec = new Codec<>(index, messageType, encoder, decoder, messageConsumer);
        byType.put(messageType, codec);
        byIndex.put(index, codec);
    }

    public <M> void sendToServer(M message) {
        ServerPlayer sender = StandInHost.clientPlayer();
        deliver(message, new NetworkEvent.Context(NetworkDirection.PLAY_TO_SERVER, sender),
                "C2S " + (sender == null ? "?" : sender.m_7755_().getString()));
    }

    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        for (ServerPlayer player : new ArrayList<>(target.players())) {
            toClient(player, message);
        }
    }

    public <M> void sendTo(M message, Connection connection, NetworkDirection direction) {
        if (direction == NetworkDirection.PLAY_TO_CLIENT) {
            toClient(connection.player(), message);
        } else {
            sendToServer(message);
        }
    }

    /** To a player's client: only the host's own player has one, which runs the client handler; a packet to
     * any other player is encoded and printed. */
    private <M> void toClient(ServerPlayer player, M message) {
        deliver(message, new NetworkEvent.Context(NetworkDirection.PLAY_TO_CLIENT, null),
                "S2C -> " + player.m_7755_().getString(), player.f_8906_.client() != null);
    }

    private <M> void deliver(M message, NetworkEvent.Context context, String route) {
        deliver(message, context, route, true);
    }

    @SuppressWarnings("unchecked")
    private <M> void deliver(M message, NetworkEvent.Context context, String route, boolean handle) {
        Codec<M> codec = (Codec<M>) byType.get(message.getClass());
        if (codec == null) {
            throw new IllegalArgumentException("Unregistered message " + message.getClass().getName() + " on " + name);
        }
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.writeByte(codec.index());
        codec.encoder().accept(message, buf);
        int size = buf.readableBytes();
        Codec<M> read = (Codec<M>) byIndex.get((int) buf.readUnsignedByte());
        M decoded = read.decoder().apply(buf);
        if (buf.readableBytes() != 0) {
            throw new IllegalStateException(buf.readableBytes() + " bytes left after decoding " + codec.type().getName());
        }
        buf.release();
        // The logged size covers only the index byte and the payload, so a message writing one int
        // logs 1 + 4 = 5 bytes. A real Forge packet also carries the channel name.
        packetLog.accept("[packet " + route + "] " + name + " " + codec.type().getSimpleName() + " (" + size + " bytes)");
        if (handle) {
            // The handler runs at once on the sending thread, before send or sendToServer returns.
            // Forge hands the packet to the receiving side's network thread, so there the handler
            // runs later.
            read.handler().accept(decoded, () -> context);
        }
    }
}
