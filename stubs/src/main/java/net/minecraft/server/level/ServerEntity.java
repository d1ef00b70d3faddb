// Stand-in for Minecraft's ServerEntity (host): sends one entity's state to the players paired with it (to the
// client in this process, for its own player).
package net.minecraft.server.level;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class ServerEntity {
    private final Entity entity;
    private final Set<ServerPlayer> paired = new LinkedHashSet<>();
    private List<Entity> lastPassengers = List.of();
    private Vec3 lastPosition;
    private float lastYRot;
    private float lastXRot;

    public ServerEntity(Entity entity) {
        this.entity = entity;
        this.lastPosition = entity.m_20182_();
        this.lastYRot = entity.m_146908_();
        this.lastXRot = entity.m_146909_();
    }

    /** addPairing: the player now sees the entity; its client makes it, with its riders or on what it rides. */
    public void m_8541_(ServerPlayer player) {
        paired.add(player);
        ClientPacketListener client = player.f_8906_.client();
        if (client != null) {
            client.addEntity(entity);
            client.setEntityData(entity);
            if (!entity.m_20197_().isEmpty()) {
                client.setPassengers(entity);
            }
            if (entity.m_20202_() != null) {
                client.setPassengers(entity.m_20202_());
            }
        }
        // As Forge once the pairing data went: the player tracks the entity.
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.PlayerEvent.StartTracking(player, entity));
    }

    /** removePairing: the player's client drops the entity. */
    public void removePairing(ServerPlayer player) {
        paired.remove(player);
        ClientPacketListener client = player.f_8906_.client();
        if (client != null) {
            client.removeEntity(entity.m_19879_());
        }
    }

    /** sendChanges: new riders, a move or turn, changed synched values, and a vehicle's health, weapon and destroyed state go to the paired clients. */
    public void sendChanges() {
        List<Entity> passengers = entity.m_20197_();
        boolean ridersChanged = !passengers.equals(lastPassengers);
        // Here any change counts, whereas Minecraft sends moves only on its update interval and
        // above small thresholds.
        boolean moved = !entity.m_20182_().equals(lastPosition) || entity.m_146908_() != lastYRot || entity.m_146909_() != lastXRot;
        lastPassengers = passengers;
        lastPosition = entity.m_20182_();
        lastYRot = entity.m_146908_();
        lastXRot = entity.m_146909_();
        for (ServerPlayer player : List.copyOf(paired)) {
            ClientPacketListener client = player.f_8906_.client();
            if (client != null && ridersChanged) {
                client.setPassengers(entity);
            }
            if (client != null && moved) {
                client.moveEntity(entity);
            }
            if (client != null) {
                // This goes out on every call, whether or not anything changed, whereas Minecraft
                // sends synched data only when it is dirty.
                client.setEntityData(entity);
            }
            if (client != null && entity instanceof org.zenmerio.vehicle.entity.vehicle.AbstractVehicle vehicle) {
                client.syncVehicle(vehicle);
                client.syncDestroyed(vehicle);
            }
        }
    }
}
