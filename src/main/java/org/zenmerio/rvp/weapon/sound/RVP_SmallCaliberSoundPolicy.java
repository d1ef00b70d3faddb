/*
 * Decides whether a bullet counts as small arms and computes where small-arms sounds should play,
 * using only the arguments passed in and the constants below. isSmallProjectile and
 * allowsBlockImpact both rest on isSmallCaliber, and the two segment methods reject null or
 * non-finite vectors through finite before doing any geometry.
 */
package org.zenmerio.rvp.weapon.sound;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.rvp.entity.projectile.RVP_BaseBullet;
import org.zenmerio.rvp.entity.projectile.RVP_BulletEntity;
import org.zenmerio.rvp.weapon.data.RVP_EffectsData;
import org.zenmerio.rvp.weapon.data.RVP_WeaponData;

/** Pure distance and caliber rules for small-arms sounds. */
public final class RVP_SmallCaliberSoundPolicy {
	/**
	 * Radius, in blocks, within which a listener hears a passing bullet.
	 */
	public static final double INCOMING_DISTANCE = 8.0;
	/**
	 * Radius, in blocks, for block-impact sounds.
	 */
	public static final double IMPACT_DISTANCE = 32.0;
	public static final float CALIBER_LIMIT_MM = 45.0F;
	public static final float EXPLOSION_RADIUS_LIMIT = 1.0F;

	/**
	 * Tolerance shared by the forward test and the degenerate-segment test, so near-zero results
	 * count as no movement.
	 */
	private static final double MIN_SEGMENT_LENGTH_SQUARED = 1.0E-12;

	private RVP_SmallCaliberSoundPolicy() {}

	/** Small arms are guns with a finite, positive caliber below 45 mm. */
	public static boolean isSmallCaliber(float caliberMm) {
		return Float.isFinite(caliberMm) && caliberMm > 0.0F && caliberMm < CALIBER_LIMIT_MM;
	}

	/**
	 * A bullet entity is judged by its own caliber. Any other projectile needs a resolved weapon
	 * config whose effects data carries a caliber override; without one it is never small.
	 */
	public static boolean isSmallProjectile(@Nullable final RVP_BaseBullet projectile) {
		if (projectile == null) {
			return false;
		}
		if (projectile instanceof RVP_BulletEntity bullet) {
			return isSmallCaliber(bullet.getCaliber());
		}
		final RVP_WeaponData weaponData = projectile.getResolvedWeaponConfig();
		if (weaponData == null) {
			return false;
		}
		final RVP_EffectsData effects = weaponData.getEffectsData();
		return effects.hasCaliberOverride() && isSmallCaliber(effects.getCaliber());
	}

	/**
	 * Example: 7.62 mm exploding with radius 0.5 is allowed, but radius 1.0 is rejected; a
	 * non-exploding shot ignores the radius.
	 */
	public static boolean allowsBlockImpact(
			final float caliberMm,
			final boolean explodes,
			final float explosionRadius) {
		return isSmallCaliber(caliberMm)
				&& !(explodes && explosionRadius >= EXPLOSION_RADIUS_LIMIT);
	}

	/**
	 * The segment must point along forward by more than the tolerance, so zero-length, sideways or
	 * backward segments return false.
	 */
	public static boolean isForwardSegment(final Vec3 start, final Vec3 end, final Vec3 forward) {
		return finite(start) && finite(end) && finite(forward)
				&& end.m_82546_(start).m_82526_(forward) > MIN_SEGMENT_LENGTH_SQUARED;
	}

	/** Returns the closest segment point ahead of the start within the audible distance of the listener, or null. */
	@Nullable
	public static Vec3 incomingPosition(
			final Vec3 start,
			final Vec3 end,
			final Vec3 listener,
			final double audibleDistance) {
		if (!finite(start) || !finite(end) || !finite(listener)
				|| !Double.isFinite(audibleDistance) || audibleDistance <= 0.0) {
			return null;
		}
		final Vec3 segment = end.m_82546_(start);
		final double lengthSquared = segment.m_82556_();
		// Segments with a near-zero length are rejected so the division below cannot blow up.
		if (!Double.isFinite(lengthSquared) || lengthSquared < MIN_SEGMENT_LENGTH_SQUARED) {
			return null;
		}
		// Fraction of the way along the segment nearest the listener: 0 at start, 1 at end.
		final double projection = listener.m_82546_(start).m_82526_(segment) / lengthSquared;
		// A listener level with or behind the start gets nothing.
		if (projection <= 0.0) {
			return null;
		}
		// Past the end, the point is clamped to the end. Example: start (0,0,0), end (10,0,0),
		// listener (4,3,0) gives projection 0.4, point (4,0,0) and distance 3, within 8.
		final Vec3 closestPoint = start.m_82549_(segment.m_82490_(Math.min(projection, 1.0)));
		return closestPoint.m_82557_(listener) <= audibleDistance * audibleDistance
				? closestPoint
				: null;
	}

	/**
	 * Null counts as not finite, so null vectors make the callers return false or null.
	 */
	private static boolean finite(@Nullable final Vec3 value) {
		return value != null
				&& Double.isFinite(value.f_82479_)
				&& Double.isFinite(value.f_82480_)
				&& Double.isFinite(value.f_82481_);
	}
}
