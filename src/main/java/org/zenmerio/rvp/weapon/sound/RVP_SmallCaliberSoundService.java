/*
 * Sends small-arms sound packets from the server: an incoming whiz to players a bullet's path
 * passes near, and an impact sound around a block hit. Both paths run only in a ServerLevel, pick
 * a random variant from the level's random source and build an S2CSmallCaliberSound for the
 * level's dimension. publishIncoming keeps per-projectile state in INCOMING_LISTENERS so repeated
 * calls for one projectile notify each player at most once.
 */
package org.zenmerio.rvp.weapon.sound;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

import org.zenmerio.rvp.entity.projectile.RVP_BaseBullet;
import org.zenmerio.rvp.entity.projectile.RVP_BulletEntity;
import org.zenmerio.rvp.network.RVP_Network;
import org.zenmerio.rvp.network.S2CSmallCaliberSound;
import org.zenmerio.rvp.weapon.data.RVP_Explosion;
import org.zenmerio.rvp.weapon.data.RVP_WeaponData;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;

/** Publishes small-arms incoming and block-impact sounds to nearby players. */
public final class RVP_SmallCaliberSoundService {
	/**
	 * UUIDs already sent an incoming sound, per projectile; weak keys let entries go once a
	 * projectile is no longer referenced elsewhere.
	 */
	private static final Map<RVP_BaseBullet, Set<UUID>> INCOMING_LISTENERS = new WeakHashMap<>();

	private RVP_SmallCaliberSoundService() {}

	public static void publishIncoming(
			final RVP_BaseBullet projectile,
			final Vec3 startPos,
			final Vec3 endPos) {
		if (!(projectile.m_9236_() instanceof ServerLevel level)) {
			return;
		}
		if (!RVP_SmallCaliberSoundPolicy.isSmallProjectile(projectile)
				|| !RVP_SmallCaliberSoundPolicy.isForwardSegment(
				startPos,
				endPos,
				projectile.m_20184_())) {
			return;
		}

		// Stays null until the first packet is sent, so projectiles that reach nobody leave no map
		// entry.
		Set<UUID> notified = INCOMING_LISTENERS.get(projectile);
		final Entity shooter = projectile.m_19749_();
		final AbstractVehicle selfVehicle = projectile.getShooterVehicle();
		for (final ServerPlayer listener : level.m_6907_()) {
			// Skips players for whom m_5833_ holds, the shooter, anyone whose m_20201_ is the
			// shooter's vehicle, and players already notified for this projectile.
			if (listener.m_5833_() || listener == shooter
					|| selfVehicle != null && listener.m_20201_() == selfVehicle
					|| notified != null && notified.contains(listener.m_20148_())) {
				continue;
			}
			// The sound plays at the path point closest to this listener, not at the bullet, and
			// only within INCOMING_DISTANCE.
			final Vec3 soundPos = RVP_SmallCaliberSoundPolicy.incomingPosition(
					startPos,
					endPos,
					listener.m_146892_(),
					RVP_SmallCaliberSoundPolicy.INCOMING_DISTANCE);
			if (soundPos == null) {
				continue;
			}
			// Variant index drawn below the kind's variant count.
			final int variant = level.f_46441_.m_188503_(S2CSmallCaliberSound.Kind.INCOMING.variantCount());
			final S2CSmallCaliberSound packet = new S2CSmallCaliberSound(
					level.m_46472_().m_135782_(),
					S2CSmallCaliberSound.Kind.INCOMING,
					soundPos,
					variant);
			RVP_Network.CHANNEL.send(PacketDistributor.PLAYER.with(() -> listener), packet);
			// The UUID is recorded only after a send, so a player out of range now can still be
			// notified on a later segment.
			if (notified == null) {
				notified = new HashSet<>();
				INCOMING_LISTENERS.put(projectile, notified);
			}
			notified.add(listener.m_20148_());
		}
	}

	public static void publishBlockImpact(final RVP_BaseBullet projectile, final Vec3 hitPos) {
		if (!(projectile.m_9236_() instanceof ServerLevel level)
				|| !RVP_SmallCaliberSoundPolicy.isSmallProjectile(projectile)) {
			return;
		}
		final RVP_WeaponData weaponData = projectile.getResolvedWeaponConfig();
		final RVP_Explosion explosion = weaponData == null ? null : weaponData.getExplosionData();
		// For non-bullet projectiles weaponData is non-null here, because isSmallProjectile
		// already returned false when it was missing.
		final float caliberMm = projectile instanceof RVP_BulletEntity bullet
				? bullet.getCaliber()
				: weaponData.getEffectsData().getCaliber();
		// No explosion data counts as non-exploding with radius 0.
		if (!RVP_SmallCaliberSoundPolicy.allowsBlockImpact(
				caliberMm,
				explosion != null && explosion.explode,
				explosion == null ? 0.0F : explosion.radius)) {
			return;
		}

		final int variant = level.f_46441_.m_188503_(S2CSmallCaliberSound.Kind.BLOCK_IMPACT.variantCount());
		final S2CSmallCaliberSound packet = new S2CSmallCaliberSound(
				level.m_46472_().m_135782_(),
				S2CSmallCaliberSound.Kind.BLOCK_IMPACT,
				hitPos,
				variant);
		// Every player within IMPACT_DISTANCE of the hit point in this dimension receives the
		// packet.
		final PacketDistributor.TargetPoint point = new PacketDistributor.TargetPoint(
				hitPos.f_82479_,
				hitPos.f_82480_,
				hitPos.f_82481_,
				RVP_SmallCaliberSoundPolicy.IMPACT_DISTANCE,
				level.m_46472_());
		RVP_Network.CHANNEL.send(PacketDistributor.NEAR.with(() -> point), packet);
	}
}
