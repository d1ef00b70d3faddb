// Stand-in for Minecraft's ClientPacketListener (host): the client's connection to the server. The server's
// chunk map hands it, in process, what the vanilla entity and chunk packets carry.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientboundForgetLevelChunkPacket;
import net.minecraft.network.protocol.game.ClientboundLightUpdatePacketData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import standin.HostLog;

import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;
import org.zenmerio.vehicle.vehicle.weapon.AbstractVehicleWeapon;
import org.zenmerio.vehicle.vehicle.weapon.VehicleMultiWeapons;

public class ClientPacketListener {
    private final Minecraft minecraft;
    private final Connection connection = new Connection(null);
    private ClientLevel f_104889_;

    public ClientPacketListener(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.f_104889_ = minecraft.f_91073_;
    }

    /** getConnection */
    public Connection getConnection() {
        return connection;
    }

    /** applyLightData: the client keeps no light; plain. */
    private void m_194248_(int x, int z, ClientboundLightUpdatePacketData data) {
    }

    /** enableChunkLight: the client keeps no light; plain. */
    private void m_194212_(LevelChunk chunk, int x, int z) {
    }

    /** handleForgetLevelChunk: drops the chunk. */
    public void m_5729_(ClientboundForgetLevelChunkPacket packet) {
        // Runs on the calling thread and only drops the chunk, while Minecraft's handler first
        // moves to the client thread and also queues removal of the chunk's light data.
        f_104889_.m_7726_().m_104455_(packet.m_132149_(), packet.m_132152_());
    }

    /** Host side, as handleAddEntity: a new entity of the server entity's type, with its id, uuid, position,
     * rotation and motion (a vehicle with its vehicle id too, as the vehicle mod's spawn data; a projectile with
     * its owner, as the packet's data), in place of any entity of that id; nothing for a type the client cannot make. */
    public void addEntity(Entity source) {
        Entity entity = source.m_6095_().m_20615_(f_104889_);
        if (entity == null) {
            return;
        }
        entity.m_20234_(source.m_19879_());
        entity.m_20084_(source.m_20148_());
        entity.m_6034_(source.m_20185_(), source.m_20186_(), source.m_20189_());
        entity.m_146922_(source.m_146908_());
        entity.m_146926_(source.m_146909_());
        entity.setOldPosAndRot();
        entity.m_20256_(source.m_20184_());
        if (source instanceof AbstractVehicle from && entity instanceof AbstractVehicle to) {
            to.setVehicleId(from.getVehicleId());
            to.initData();
        }
        if (source instanceof Projectile from && entity instanceof Projectile to && from.m_19749_() != null) {
            to.m_5602_(f_104889_.m_6815_(from.m_19749_().m_19879_()));
        }
        removeEntity(source.m_19879_());
        if (f_104889_.m_7967_(entity)) {
            HostLog.print("[host] client: entity " + entity.m_19879_() + " (" + entity.m_6095_() + ") appears");
        }
    }

    /** Host side, as handleSetEntityData: the client's copy takes the server entity's synched values. */
    public void setEntityData(Entity source) {
        Entity entity = f_104889_.m_6815_(source.m_19879_());
        // The client's own player is skipped here, while Minecraft's handler assigns the values to
        // whatever entity has the id, the player included.
        if (entity != null && entity != minecraft.f_91074_) {
            entity.m_20088_().assignValues(source.m_20088_());
        }
    }

    /** Host side, as handleRemoveEntities: the entity of that id goes. */
    public void removeEntity(int id) {
        Entity entity = f_104889_.m_6815_(id);
        // The client's own player is never removed here, while Minecraft's handler removes any
        // entity with the id.
        if (entity != null && entity != minecraft.f_91074_) {
            entity.m_142467_(Entity.RemovalReason.DISCARDED);
            HostLog.print("[host] client: entity " + id + " (" + entity.m_6095_() + ") goes");
        }
    }

    /** Host side, as the move and teleport entity packets: the entity goes to the server entity's position
     * (a rider only turns: its vehicle places it) and takes its motion. */
    public void moveEntity(Entity source) {
        Entity entity = f_104889_.m_6815_(source.m_19879_());
        if (entity == null || entity == minecraft.f_91074_) {
            return;
        }
        if (entity.m_20159_()) {
            entity.m_146922_(source.m_146908_());
            entity.m_146926_(source.m_146909_());
        } else {
            entity.m_6453_(source.m_20185_(), source.m_20186_(), source.m_20189_(), source.m_146908_(), source.m_146909_(), 3, false);
        }
        entity.m_20256_(source.m_20184_());
    }

    /** Host side, as handleSetEntityPassengersPacket: the entity's riders are those of the server entity
     * (the client's player for the server's), a vehicle's seats held as the server's are (the vehicle mod's
     * seat sync); a new rider is placed at once. */
    public void setPassengers(Entity source) {
        Entity vehicle = f_104889_.m_6815_(source.m_19879_());
        if (vehicle == null) {
            return;
        }
        if (source instanceof AbstractVehicle from && vehicle instanceof AbstractVehicle to) {
            for (int i = 0; i < Math.min(from.seats.size(), to.seats.size()); i++) {
                to.seats.get(i).passengerId = from.seats.get(i).passengerId;
            }
        }
        vehicle.m_20197_().forEach(Entity::m_8127_);
        for (Entity rider : source.m_20197_()) {
            Entity passenger = f_104889_.m_6815_(rider.m_19879_());
            // Riding is not forced here, so the rider's own checks can refuse it, while
            // Minecraft's handler mounts each passenger with force.
            if (passenger != null && passenger.startRiding(vehicle)) {
                vehicle.positionRider(passenger);
                HostLog.print("[host] client: " + passenger.m_7755_().getString() + " rides entity " + vehicle.m_19879_()
                        + " at " + passenger.m_20182_());
            }
        }
    }

    /** Host side, as handleLevelChunkWithLight: the client has the chunk. */
    public void loadChunk(ChunkPos pos) {
        f_104889_.loadChunks(pos.f_45578_, pos.f_45579_, 0);
    }

    /** Host side, as the vehicle mod's synced data and weapon state sync: the client's copy of the vehicle takes
     * the server's health, and each of its weapons the server weapon's ammo (a multi-weapon its selected
     * sub-weapon), starting its reload when the server's has. */
    public void syncVehicle(AbstractVehicle source) {
        if (!(f_104889_.m_6815_(source.m_19879_()) instanceof AbstractVehicle vehicle)) {
            return;
        }
        vehicle.setHealth(source.getHealth());
        for (int part = 0; part < Math.min(source.getPartUnits().size(), vehicle.getPartUnits().size()); part++) {
            if (source.getPartUnits().get(part) instanceof WeaponUnit from && vehicle.getPartUnits().get(part) instanceof WeaponUnit to) {
                for (int i = 0; i < Math.min(from.weapons.size(), to.weapons.size()); i++) {
                    AbstractVehicleWeapon<?> server = from.weapons.get(i);
                    AbstractVehicleWeapon<?> client = to.weapons.get(i);
                    client.setRemainAmmo(server.getRemainAmmo());
                    if (server instanceof VehicleMultiWeapons multi && client instanceof VehicleMultiWeapons copy) copy.setSelectedIndex(multi.getSelectedIndex());
                    if (server.isReloading() && !client.isReloading()) {
                        client.startReload();
                    }
                }
            }
        }
    }

    /** Host side, as the vehicle mod's synced destroyed state: the client's copy of a vehicle the server has
     * destroyed is destroyed too. */
    public void syncDestroyed(AbstractVehicle source) {
        if (source.isDestroyed() && f_104889_.m_6815_(source.m_19879_()) instanceof AbstractVehicle vehicle && !vehicle.isDestroyed()) {
            vehicle.setDestroyed();
        }
    }

    /** Host side, as handleBlockUpdate: the client's level takes the server's block. */
    public void setBlock(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        f_104889_.m_7731_(pos, state, 19);
    }

    /** Host side, as handleSoundEvent: the client's level plays the sound for the client's player (posting Forge's
     * PlayLevelSoundEvent.AtPosition on the client too). */
    public void playSound(double x, double y, double z, net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source,
                          float volume, float pitch) {
        f_104889_.m_6263_(minecraft.f_91074_, x, y, z, sound, source, volume, pitch);
    }

    /** Host side, as handleForgetLevelChunk: the client drops the chunk. */
    public void forgetChunk(ChunkPos pos) {
        f_104889_.m_7726_().m_104455_(pos.f_45578_, pos.f_45579_);
    }
}
