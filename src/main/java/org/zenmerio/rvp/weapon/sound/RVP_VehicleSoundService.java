/*
 * Sends weapon fire sounds to players who are too far away to be tracking the firing vehicle but
 * still within the sound's audible range. After each fire event on the server, the weapon is
 * unwrapped and its id looked up in a table of display sounds. That table is built lazily from the
 * vehicle packs' display/weapon JSON files and kept in a static cache. The reload commands and
 * server stop clear the cache, so the next fire event rebuilds it. The tracking helpers turn chunk
 * ranges into block distances to decide who needs this fallback packet.
 */
package org.zenmerio.rvp.weapon.sound;

import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.FilePackResources;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.CommandEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.resource.PathPackResources;

import org.zenmerio.rvp.config.RVP_DisplayFireSound;
import org.zenmerio.rvp.network.RVP_Network;
import org.zenmerio.rvp.network.S2CVehicleSound;
import org.zenmerio.rvp.util.RVP_WeaponResolveHelper;
import org.zenmerio.vehicle.api.event.VehicleFireEvent;
import org.zenmerio.vehicle.custom.serialize.GsonUtil;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.resource.VehiclePackLoader;
import org.zenmerio.vehicle.util.ResourceScanner;
import org.zenmerio.vehicle.vehicle.weapon.AbstractVehicleWeapon;
import org.zenmerio.vehicle.vehicle.weapon.VehicleWeaponAgent;

@Mod.EventBusSubscriber(modid = "ywzj_rvp", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RVP_VehicleSoundService {
	/**
	 * Cache keyed by weapon id; null means it has not been loaded yet or was cleared.
	 */
	private static Map<ResourceLocation, RVP_DisplayFireSound> displaySounds;

	private RVP_VehicleSoundService() {}

	private static Map<ResourceLocation, RVP_DisplayFireSound> displays() {
		if (displaySounds != null) {
			return displaySounds;
		}
		final HashMap<ResourceLocation, RVP_DisplayFireSound> loaded = new HashMap<>();
		final List<VehiclePackLoader.VehiclePack> packs = VehiclePackLoader.INSTANCE.getVehiclePacks();
		// Returns an empty map without caching it, so a later call tries again once packs exist.
		if (packs == null) {
			return Map.of();
		}
		final ArrayList<PackResources> resources = new ArrayList<>();
		for (final VehiclePackLoader.VehiclePack pack : packs) {
			final String namespace = pack.meta().getNamespace();
			// Directory packs and archive packs need different resource readers.
			resources.add(Files.isDirectory(pack.path())
					? new PathPackResources(namespace, false, pack.path())
					: new FilePackResources(namespace, pack.path().toFile(), false));
		}
		// The manager is closed after scanning; only parsed sounds outlive it. Entries that parse
		// to null are dropped.
		try (MultiPackResourceManager manager = new MultiPackResourceManager(PackType.CLIENT_RESOURCES, resources)) {
			ResourceScanner.scanDirectory(
							manager,
							FileToIdConverter.m_246568_("display/weapon"),
							GsonUtil.GSON,
							JsonObject.class)
					.forEach((id, json) -> {
						final RVP_DisplayFireSound sound = RVP_DisplayFireSound.parse(json);
						if (sound != null) loaded.put(id, sound);
					});
		}
		// Stored as an immutable copy, so lookups cannot change the cache.
		displaySounds = Map.copyOf(loaded);
		return displaySounds;
	}

	/**
	 * Ignores client levels and VehicleWeaponAgent weapons. It also stops if the weapon cannot be
	 * unwrapped, has no weapon unit or weapon id, or has no display sound.
	 */
	@SubscribeEvent
	public static void onVehicleFirePost(final VehicleFireEvent.Post event) {
		if (!(event.getVehicle().m_9236_() instanceof ServerLevel level)
				|| event.getWeapon() instanceof VehicleWeaponAgent) {
			return;
		}
		final AbstractVehicleWeapon<?> weapon = RVP_WeaponResolveHelper.unwrap(event.getWeapon());
		if (weapon == null || weapon.getWeaponUnit() == null) {
			return;
		}
		final ResourceLocation weaponId = weapon.getData().getWeaponId();
		if (weaponId == null) {
			return;
		}
		final RVP_DisplayFireSound sound = displays().get(weaponId);
		if (sound == null) {
			return;
		}
		final AbstractVehicle vehicle = event.getVehicle();
		final Vec3 origin = weapon.getWeaponUnit().worldPivotPosition();
		final S2CVehicleSound packet = new S2CVehicleSound(
				level.m_46472_().m_135782_(),
				vehicle.m_20148_(),
				vehicle.m_19879_(),
				origin,
				weaponId);
		// Chunk ranges from the vehicle's type and from the server's player list; the smaller one
		// decides who can see the vehicle.
		final int passiveChunks = vehicle.m_6095_().m_20681_();
		final int activeChunks = level.m_7654_().m_6846_().m_11312_();
		final double trackingRange = effectiveTrackingBlocks(passiveChunks, activeChunks);
		final double maxDistanceSq = (double) sound.getMaxDistance()
				* sound.getMaxDistance();
		for (final ServerPlayer player : level.m_6907_()) {
			final double distanceSq = player.m_20238_(origin);
			// Example: ranges 10 and 8 chunks give 128 blocks. A player 200 blocks away with
			// maxDistance 300 has 40000 > 16384 and ≤ 90000, so they get the packet.
			if (distanceSq <= maxDistanceSq && needsFallback(distanceSq, trackingRange)) {
				RVP_Network.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
			}
		}
	}

	@SubscribeEvent
	public static void onCommand(final CommandEvent event) {
		// Only the exact command text counts after trimming whitespace and one leading slash; a
		// reload with extra arguments does not clear the cache.
		final String command = event.getParseResults().getReader().getString()
				.trim().replaceFirst("^/", "");
		if (command.equals("reload")
				|| command.equals("ywzj_vehicle reload")
				|| command.equals("rvp reload")) {
			displaySounds = null;
		}
	}

	@SubscribeEvent
	public static void onStop(final ServerStoppedEvent event) {
		// Dropped on stop so the next server loads packs afresh.
		displaySounds = null;
	}

	/** Converts a tracking range in chunks to blocks, never less than one chunk. */
	static double trackingRangeBlocks(final int chunks) {
		// Example: 0 chunks gives 16 blocks, 8 chunks gives 128.
		return Math.max(16.0, chunks * 16.0);
	}

	/**
	 * The smaller of the two ranges decides, since a player must be inside both to be tracking the
	 * vehicle.
	 */
	static double effectiveTrackingBlocks(final int vehicleChunks, final int activeChunks) {
		return Math.min(trackingRangeBlocks(vehicleChunks), trackingRangeBlocks(activeChunks));
	}

	/** Avoids duplicating vanilla's inclusive tracking boundary. */
	static boolean needsFallback(final double distanceSq, final double trackingRange) {
		// Strictly greater, so a player exactly on the tracking boundary does not also get the
		// fallback packet.
		return distanceSq > trackingRange * trackingRange;
	}
}
