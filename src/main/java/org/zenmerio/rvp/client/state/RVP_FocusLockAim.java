/*
 * Tracks an aim point for one sight instance, either as a fixed world target or as a direction
 * lock from a ray origin with a placeholder target UNKNOWN_RANGE out. Every accepted change
 * increments revision. tryBeginTerrainQuery and acceptTerrainTarget use it so that a terrain hit
 * found later replaces a direction lock only if nothing changed in between. direction keeps an
 * accumulating yaw in step with the aim, which turn and turnInView then adjust. A cached view
 * quaternion follows the aim.
 */
package org.zenmerio.rvp.client.state;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.zenmerio.rvp.vehicle.RVP_OpticalSightMath;

public final class RVP_FocusLockAim
{
	/**
	 * Squared-length threshold below which a target sits too close to its origin to define a
	 * direction.
	 */
	private static final double MIN_DISTANCE_SQUARED = 1.0E-12D;
	private static final double UNKNOWN_RANGE = 4096.0D;
	/**
	 * One second; a terrain query for an unchanged revision is not repeated sooner than this.
	 */
	private static final long TERRAIN_RETRY_NANOS = 1_000_000_000L;

	@Nullable
	private Vec3 target;
	@Nullable
	private Vec3 directionLock;
	@Nullable
	private Vec3 rayOrigin;
	private long revision;
	/**
	 * Starts at Long.MIN_VALUE so the first query never matches the current revision.
	 */
	private long terrainQueryRevision = Long.MIN_VALUE;
	private long terrainQueryNanos;
	private double yawDeg;
	@Nullable
	private Quaterniond viewRotation;

	public void clear()
	{
		this.target = null;
		this.rayOrigin = null;
		this.directionLock = null;
		this.yawDeg = 0.0D;
		this.viewRotation = null;
		// Revision is bumped rather than reset, so a terrain query begun before clearing cannot be
		// accepted afterwards.
		this.revision++;
	}

	public void acceptTarget(final Vec3 origin, @Nullable final Vec3 requestedTarget)
	{
		// Non-finite input and targets almost on the origin are ignored; the direction call only
		// syncs yawDeg to the new aim.
		if (!isFinite(origin) || !isFinite(requestedTarget) || requestedTarget.m_82557_(origin) < MIN_DISTANCE_SQUARED) return;
		this.target = requestedTarget;
		this.rayOrigin = null;
		this.directionLock = null;
		this.revision++;
		direction(origin);
	}

	public void acceptRay(final Vec3 origin, final Vec3 direction, @Nullable final Vec3 surfaceHit)
	{
		// A surface hit becomes a plain target lock; otherwise the direction is locked with a
		// placeholder target UNKNOWN_RANGE along it.
		if (surfaceHit != null)
		{
			acceptTarget(origin, surfaceHit);
			return;
		}
		if (!isFinite(origin) || !isFinite(direction) || direction.m_82556_() < 1.0E-8D) return;
		this.directionLock = direction.m_82541_();
		this.rayOrigin = origin;
		this.target = origin.m_82549_(this.directionLock.m_82490_(UNKNOWN_RANGE));
		this.revision++;
		direction(origin);
	}

	public boolean isDirectionLocked()
	{
		return this.directionLock != null;
	}

	public long revision()
	{
		return this.revision;
	}

	public boolean tryBeginTerrainQuery(final long nowNanos)
	{
		if (this.directionLock == null || this.rayOrigin == null) return false;
		// Same revision within a second is refused: after a query at t=0 for revision 3, a call at
		// 0.4 s returns false, one at 1.0 s returns true, and any new revision passes at once.
		if (this.terrainQueryRevision == this.revision && nowNanos - this.terrainQueryNanos < TERRAIN_RETRY_NANOS) return false;
		this.terrainQueryRevision = this.revision;
		this.terrainQueryNanos = nowNanos;
		return true;
	}

	@Nullable
	public Vec3 rayOrigin()
	{
		return this.rayOrigin;
	}

	@Nullable
	public Vec3 rebase(final Vec3 origin)
	{
		// Under a lock the placeholder target is moved to stay UNKNOWN_RANGE ahead of the new
		// origin; a fixed target is returned unchanged.
		if (this.directionLock != null && isFinite(origin)) this.target = origin.m_82549_(this.directionLock.m_82490_(UNKNOWN_RANGE));
		return this.target;
	}

	public boolean acceptTerrainTarget(final long requestedRevision, @Nullable final Vec3 terrainHit)
	{
		// A revision mismatch means the aim moved since the query began; a valid hit becomes a
		// fixed target through acceptTarget, which clears the lock.
		if (this.directionLock == null || this.rayOrigin == null || this.revision != requestedRevision || !isFinite(terrainHit)) return false;
		// Hits that do not lie ahead of the ray origin along the locked direction are rejected.
		if (terrainHit.m_82546_(this.rayOrigin).m_82526_(this.directionLock) <= 0.0D) return false;
		acceptTarget(this.rayOrigin, terrainHit);
		return true;
	}

	@Nullable
	public Vec3 target()
	{
		return this.target;
	}

	@Nullable
	public Vec3 direction(final Vec3 origin)
	{
		if (this.target == null || !isFinite(origin)) return null;
		// Under a lock the stored direction is used, so a moving origin does not swing the aim.
		final Vec3 offset = this.directionLock != null ? this.directionLock : this.target.m_82546_(origin);
		if (offset.m_82556_() < MIN_DISTANCE_SQUARED) return null;
		// Yaw only follows when there is a horizontal component; straight up or down keeps the
		// last yaw. With yawDeg 350 and principal -170, wrapDegrees(-520) gives -160, so yawDeg
		// becomes 190 instead of jumping.
		if (Math.hypot(offset.f_82479_, offset.f_82481_) > 1.0E-8D)
		{
			final double principalYaw = Math.toDegrees(Math.atan2(-offset.f_82479_, offset.f_82481_));
			this.yawDeg += wrapDegrees(principalYaw - this.yawDeg);
		}
		return offset.m_82541_();
	}

	@Nullable
	public Vec3 turn(final Vec3 origin, final double yawDeltaDeg, final double pitchDeltaDeg)
	{
		if (!Double.isFinite(yawDeltaDeg) || !Double.isFinite(pitchDeltaDeg)) return this.target;
		final Vec3 currentDirection = direction(origin);
		if (currentDirection == null || (yawDeltaDeg == 0.0D && pitchDeltaDeg == 0.0D)) return this.target;
		// A fixed target keeps its distance; target is non-null here because direction returned
		// non-null.
		final double range = this.directionLock != null ? UNKNOWN_RANGE : this.target.m_82554_(origin);
		// Pitch is negated so positive pitch points down, matching the -sin y term below, and it
		// is clamped to ±90.
		final double pitchDeg = Math.max(-90.0D, Math.min(90.0D,
				-Math.toDegrees(Math.atan2(currentDirection.f_82480_, Math.hypot(currentDirection.f_82479_, currentDirection.f_82481_))) + pitchDeltaDeg));
		this.yawDeg = wrapDegrees(this.yawDeg + yawDeltaDeg);
		final double pitchRadians = Math.toRadians(pitchDeg);
		final double yawRadians = Math.toRadians(this.yawDeg);
		final double horizontal = Math.cos(pitchRadians);
		final Vec3 requestedDirection = new Vec3(
				-Math.sin(yawRadians) * horizontal,
				-Math.sin(pitchRadians),
				Math.cos(yawRadians) * horizontal);
		this.target = origin.m_82549_(requestedDirection.m_82490_(range));
		// Under a lock the turned direction and current origin become the new lock, and the
		// revision bump invalidates pending terrain queries.
		if (this.directionLock != null)
		{
			this.directionLock = requestedDirection;
			this.rayOrigin = origin;
		}
		this.revision++;
		return this.target;
	}

	@Nullable
	public Vec3 turnInView(final Vec3 origin, final Quaterniondc fallback, final double yawDeltaDeg, final double pitchDeltaDeg)
	{
		if (!Double.isFinite(yawDeltaDeg) || !Double.isFinite(pitchDeltaDeg)) return this.target;
		final Vec3 current = direction(origin);
		if (current == null) return this.target;
		// The rotation is updated before the zero-delta return, so it follows the current aim even
		// without input.
		this.viewRotation = RVP_OpticalSightMath.turnInView(
				this.viewRotation == null ? fallback : this.viewRotation, current, yawDeltaDeg, pitchDeltaDeg);
		if (yawDeltaDeg == 0.0 && pitchDeltaDeg == 0.0) return this.target;
		final double range = this.directionLock != null ? UNKNOWN_RANGE : this.target.m_82554_(origin);
		final Vec3 requested = RVP_OpticalSightMath.direction(this.viewRotation);
		this.target = origin.m_82549_(requested.m_82490_(range));
		if (this.directionLock != null)
		{
			this.directionLock = requested;
			this.rayOrigin = origin;
		}
		this.revision++;
		// Resyncs yawDeg with the quaternion-driven direction.
		direction(origin);
		return this.target;
	}

	public Quaterniond viewRotation(final Vec3 origin, final Quaterniondc fallback)
	{
		final Vec3 current = direction(origin);
		// Copies are returned so callers cannot change the cached rotation or the fallback.
		if (current == null) return new Quaterniond(fallback);
		this.viewRotation = RVP_OpticalSightMath.followDirection(this.viewRotation == null ? fallback : this.viewRotation, current);
		return new Quaterniond(this.viewRotation);
	}

	@Nullable
	public static Vec3 terrainColumnIntersection(
			final Vec3 origin,
			final Vec3 direction,
			final double maxDistance,
			final int x,
			final int z,
			final int bottomY,
			final int topY,
			final int detailLevel)
	{
		// Column width is 2^detailLevel. At level 2 the width is 4, and x = -3 snaps to minX = -4,
		// so the column spans -4 to 0.
		if (!isFinite(origin) || !isFinite(direction) || direction.m_82556_() < 1.0E-8D || !Double.isFinite(maxDistance) || maxDistance <= 0.0D || bottomY >= topY || detailLevel < 0 || detailLevel > 30) return null;
		// Column width doubles with each detail level; x/z are snapped to the column grid.
		final double width = Math.scalb(1.0D, detailLevel);
		final double minX = Math.floor(x / width) * width;
		final double minZ = Math.floor(z / width) * width;
		final AABB column = new AABB(minX, bottomY, minZ, minX + width, topY, minZ + width);
		// Clips the segment from origin out to maxDistance against the column; a miss yields null.
		return column.m_82371_(origin, origin.m_82549_(direction.m_82541_().m_82490_(maxDistance))).orElse(null);
	}

	public float yaw()
	{
		return (float) this.yawDeg;
	}

	public static double sensitivityScale(final double renderedFov, final double baseFov, final double fallbackZoom)
	{
		if (Double.isFinite(renderedFov) && Double.isFinite(baseFov) && renderedFov > 0.0D && renderedFov < 180.0D
				&& baseFov > 0.0D && baseFov < 180.0D)
		{
			// Ratio of tangents of the half FOVs, capped at 1: rendered 30 and base 70 give 0.2679
			// / 0.7002 ≈ 0.38.
			return Math.min(1.0D, Math.tan(Math.toRadians(renderedFov * 0.5D))
					/ Math.tan(Math.toRadians(baseFov * 0.5D)));
		}
		// Without a usable FOV, a zoom of 4 gives 0.25, and a zoom of at most 1 or a non-finite
		// zoom gives 1.
		return Double.isFinite(fallbackZoom) && fallbackZoom > 1.0D ? 1.0D / fallbackZoom : 1.0D;
	}

	public static double handoffRetention(final double elapsedSeconds)
	{
		// Elapsed time is clamped to 0–0.1 s, so retention falls from 1 to e^-2 ≈ 0.135; at 0.05 s
		// it is ≈ 0.368.
		final double elapsed = Math.max(0.0D, Math.min(0.1D, elapsedSeconds));
		return Math.exp(-elapsed / 0.05D);
	}

	public static double wrapDegrees(final double degrees)
	{
		// Maps into [-180, 180): 190 becomes -170, and 180 becomes -180.
		return degrees - Math.floor((degrees + 180.0D) / 360.0D) * 360.0D;
	}

	public static boolean isFinite(@Nullable final Vec3 position)
	{
		return position != null && Double.isFinite(position.f_82479_) && Double.isFinite(position.f_82480_) && Double.isFinite(position.f_82481_);
	}
}
