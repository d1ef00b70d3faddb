/*
 * Applies server snapshots of remote ammunition entities to the server-entity map on
 * LocalVehiclePlayer. A snapshot is dropped unless it matches the current level's dimension, the
 * local player is on a vehicle and a player exists. Each entry either refreshes the entity already
 * mapped to its id or creates one from the registered type. In both cases updateTick is stamped
 * from player.f_19797_.
 */
package org.zenmerio.rvp.client.state.remotevisibility;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.registries.ForgeRegistries;

import org.zenmerio.rvp.network.remotevisibility.S2CRemoteAmmoEntitySnapshot;
import org.zenmerio.vehicle.api.entity.RemoteTickEntity;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.vehicle.LocalVehiclePlayer;

public final class RVP_ClientRemoteAmmoEntityState {
	private RVP_ClientRemoteAmmoEntityState() {
	}

	public static void accept(S2CRemoteAmmoEntitySnapshot message) {
		Minecraft minecraft = Minecraft.m_91087_();
		ClientLevel level = minecraft.f_91073_;
		if (level == null || !level.m_46472_().m_135782_().equals(message.dimension())) return;
		LocalVehiclePlayer lvp = LocalVehiclePlayer.instance;
		if (lvp == null || !lvp.onVehicle()) return;
		Player player = minecraft.f_91074_;
		if (player == null) return;

		for (S2CRemoteAmmoEntitySnapshot.Entry entry : message.entries())
			applyEntry(level, player, entry);
	}

	private static void applyEntry(ClientLevel level, Player player, S2CRemoteAmmoEntitySnapshot.Entry entry) {
		LocalVehiclePlayer lvp = LocalVehiclePlayer.instance;
		// An id that maps to a holder without an entity falls through, and the new holder replaces
		// that mapping.
		LocalVehiclePlayer.ServerEntity serverEntity = lvp.serverEntities.get(entry.entityId());
		if (serverEntity != null && serverEntity.entity != null) {
			updateEntity(serverEntity.entity, entry);
			serverEntity.updateTick = player.f_19797_;
			return;
		}

		Entity entity = createEntity(level, entry);
		if (entity == null) return;
		serverEntity = new LocalVehiclePlayer.ServerEntity();
		serverEntity.entity = entity;
		serverEntity.updateTick = player.f_19797_;
		lvp.serverEntities.put(entry.entityId(), serverEntity);
	}

	private static Entity createEntity(ClientLevel level, S2CRemoteAmmoEntitySnapshot.Entry entry) {
		EntityType<?> entityType = ForgeRegistries.ENTITY_TYPES.getValue(entry.entityType());
		// An unknown type id or a failed creation skips the entry without adding a mapping, so a
		// later snapshot with the same id tries again.
		if (entityType == null) return null;
		Entity entity = entityType.m_20615_(level);
		if (entity == null) return null;
		updateEntity(entity, entry);
		// Only newly created vehicles are marked remote here; entities refreshed in place keep the
		// flag they had.
		if (entity instanceof AbstractVehicle vehicle) vehicle.remote = true;
		return entity;
	}

	private static void updateEntity(Entity entity, S2CRemoteAmmoEntitySnapshot.Entry entry) {
		// Data is applied before the id and position. The three fields below take the same
		// snapshot coordinates that m_146884_ receives, so both position sets agree, and
		// RemoteTickEntity reads the same data last.
		entity.m_20258_(entry.data());
		entity.m_20234_(entry.entityId());
		entity.f_19854_ = entry.position().f_82479_;
		entity.f_19855_ = entry.position().f_82480_;
		entity.f_19856_ = entry.position().f_82481_;
		entity.m_146884_(entry.position());
		entity.m_20256_(entry.velocity());
		if (entity instanceof RemoteTickEntity remoteTickEntity) remoteTickEntity.readData(entry.data());
	}
}
