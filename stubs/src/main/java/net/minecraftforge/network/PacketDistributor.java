// Stand-in for Forge's PacketDistributor (host): picks the players a server packet goes to.
package net.minecraftforge.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.server.ServerLifecycleHooks;

public class PacketDistributor<T> {
    public static final PacketDistributor<ServerPlayer> PLAYER =
            new PacketDistributor<>((players, player) -> List.of(player.get()));
    /** Players in the point's level within r2 blocks of it: Forge hands r2 to PlayerList.broadcast as a radius. */
    public static final PacketDistributor<TargetPoint> NEAR = new PacketDistributor<>((players, point) -> {
        TargetPoint p = point.get();
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer player : players) {
            if (player != p.excluded && player.m_9236_().m_46472_().equals(p.dim)
                    && player.m_20275_(p.x, p.y, p.z) < p.r2 * p.r2) {
                out.add(player);
            }
        }
        return out;
    });
    public static final PacketDistributor<Void> ALL = new PacketDistributor<>((players, none) -> players);
    /** Players tracking the entity: others in its level within its type's tracking range. */
    public static final PacketDistributor<net.minecraft.world.entity.Entity> TRACKING_ENTITY = new PacketDistributor<>((players, entity) -> {
        net.minecraft.world.entity.Entity e = entity.get();
        // Forge sends to the players that the server's chunk map lists as tracking the entity.
        // This stub instead takes other players in the same level within the type's value times
        // 16: for example, a value of 5 gives a range of 80, and m_20280_ is checked against 80 *
        // 80 = 6400.
        double range = e.m_6095_().m_20681_() * 16.0D;
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer player : players) {
            if (player != e && player.m_9236_() == e.m_9236_() && player.m_20280_(e) <= range * range) {
                out.add(player);
            }
        }
        return out;
    });

    private final BiFunction<List<ServerPlayer>, Supplier<T>, List<ServerPlayer>> resolver;

    private PacketDistributor(BiFunction<List<ServerPlayer>, Supplier<T>, List<ServerPlayer>> resolver) {
        this.resolver = resolver;
    }

    public PacketTarget with(Supplier<T> input) {
        return new PacketTarget(() -> {
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            List<ServerPlayer> players = server == null ? List.of() : server.m_6846_().m_11314_();
            return resolver.apply(players, input);
        });
    }

    public PacketTarget noArg() {
        return with(() -> null);
    }

    public static final class TargetPoint {
        private final ServerPlayer excluded;
        private final double x;
        private final double y;
        private final double z;
        private final double r2;
        private final ResourceKey<Level> dim;

        public TargetPoint(ServerPlayer excluded, double x, double y, double z, double r2, ResourceKey<Level> dim) {
            this.excluded = excluded;
            this.x = x;
            this.y = y;
            this.z = z;
            this.r2 = r2;
            this.dim = dim;
        }

        public TargetPoint(double x, double y, double z, double r2, ResourceKey<Level> dim) {
            this(null, x, y, z, r2, dim);
        }
    }

    public static final class PacketTarget {
        private final Supplier<List<ServerPlayer>> players;

        PacketTarget(Supplier<List<ServerPlayer>> players) {
            this.players = players;
        }

        public List<ServerPlayer> players() {
            return players.get();
        }
    }
}
