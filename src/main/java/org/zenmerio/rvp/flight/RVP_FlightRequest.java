/*
 * Describes one flight request as a goal plus altitude, speed, limits and gear and airbrake
 * switches. Every record normalises its inputs in its compact constructor, so readers get bounded,
 * finite values or an explicit NaN heading. A navigation point that is missing or non-finite
 * becomes null inside the goal. The top-level constructor then replaces such a goal with
 * `Stabilize` and fills any missing part with a default.
 */
package org.zenmerio.rvp.flight;

public record RVP_FlightRequest(String goalId, long revision, Goal goal, Altitude altitude,
		Speed speed, Limits limits, RVP_FlightTypes.Switch landingGear,
		RVP_FlightTypes.Switch airbrake) {
	public sealed interface Goal permits Stabilize, HoldCourse, FlyTo, Orbit, TrackPoint, Takeoff {}
	public record Stabilize() implements Goal {}
	public record HoldCourse(double headingDeg) implements Goal {
		/**
		 * Finite headings are wrapped, so 370 becomes 10, while a non-finite heading stays NaN.
		 */
		public HoldCourse { headingDeg = Double.isFinite(headingDeg) ? RVP_FlightMath.wrap(headingDeg) : Double.NaN; }
	}
	public record FlyTo(RVP_FlightTypes.Vector point, double arrivalRadius, double exitHeadingDeg) implements Goal {
		public FlyTo {
			// A null point here is replaced by `Stabilize` only when the goal is passed through
			// the request constructor.
			point = navigationPoint(point);
			// The sign is dropped and a non-finite radius becomes 20; for example -0.5 ends up as
			// 1.
			arrivalRadius = RVP_FlightMath.bounded(Math.abs(arrivalRadius), 20.0, 1.0, 100_000.0);
			exitHeadingDeg = Double.isFinite(exitHeadingDeg) ? RVP_FlightMath.wrap(exitHeadingDeg) : Double.NaN;
		}
	}
	public record Orbit(RVP_FlightTypes.Vector center, double radius, int direction) implements Goal {
		public Orbit {
			center = navigationPoint(center);
			radius = RVP_FlightMath.bounded(Math.abs(radius), 150.0, 1.0, 100_000.0);
			// Only the sign is kept, and 0 counts as 1.
			direction = direction < 0 ? -1 : 1;
		}
	}
	public record TrackPoint(RVP_FlightTypes.Vector point, RVP_FlightTypes.Vector velocity,
			long sampleTick, double predictionSeconds, double spacing) implements Goal {
		public TrackPoint {
			point = navigationPoint(point);
			// A missing velocity is treated as zero; each component then falls back to 0 if
			// non-finite and is held within ±2000.
			velocity = velocity == null ? new RVP_FlightTypes.Vector(0.0, 0.0, 0.0) : velocity;
			velocity = new RVP_FlightTypes.Vector(
					RVP_FlightMath.bounded(velocity.x(), 0.0, -2_000.0, 2_000.0),
					RVP_FlightMath.bounded(velocity.y(), 0.0, -2_000.0, 2_000.0),
					RVP_FlightMath.bounded(velocity.z(), 0.0, -2_000.0, 2_000.0));
			// A non-finite horizon becomes 0.5 seconds, and the result is kept within 0 to 3
			// seconds.
			predictionSeconds = RVP_FlightMath.bounded(predictionSeconds, 0.5, 0.0, 3.0);
			spacing = RVP_FlightMath.bounded(Math.abs(spacing), 0.0, 0.0, 100_000.0);
		}
	}
	public record Takeoff(double headingDeg) implements Goal {
		public Takeoff { headingDeg = Double.isFinite(headingDeg) ? RVP_FlightMath.wrap(headingDeg) : Double.NaN; }
	}
	public record Altitude(boolean aboveGround, double value, boolean keepCurrent) {
		public Altitude {
			// `|=` keeps a true flag as passed and also sets it when the value is unusable, before
			// the value itself is replaced by 0.
			keepCurrent |= !Double.isFinite(value);
			// Heights above ground cannot go negative, so `agl(-5)` stores 0.
			value = RVP_FlightMath.bounded(value, 0.0, aboveGround ? 0.0 : -100_000.0, 100_000.0);
		}
		public Altitude(boolean aboveGround, double value) { this(aboveGround, value, false); }
		public static Altitude current() { return new Altitude(false, 0.0, true); }
		public static Altitude agl(double value) { return new Altitude(true, value); }
		public static Altitude worldY(double value) { return new Altitude(false, value); }
	}
	public record Speed(boolean minimumSpeedFactor, double value) {
		public Speed {
			// As a factor the value falls back to 1.25 within 1.05 to 3; in metres per second it
			// falls back to 35 within 1 to 2000, so `safeCruise(1.0)` stores 1.05.
			value = RVP_FlightMath.bounded(value, minimumSpeedFactor ? 1.25 : 35.0,
					minimumSpeedFactor ? 1.05 : 1.0, minimumSpeedFactor ? 3.0 : 2_000.0);
		}
		public static Speed safeCruise(double factor) { return new Speed(true, factor); }
		public static Speed metresPerSecond(double value) { return new Speed(false, value); }
	}
	public record Limits(double maxBankDeg, double maxPitchUpDeg, double maxPitchDownDeg,
			double maxClimbMps, double maxDescentMps, double minimumClearance,
			double minimumWorldY, double maximumWorldY, double minimumSpeedMps,
			double maximumSpeedMps, boolean allowAfterburner) {
		public Limits {
			maxBankDeg = RVP_FlightMath.bounded(Math.abs(maxBankDeg), 35.0, 5.0, 60.0);
			maxPitchUpDeg = RVP_FlightMath.bounded(Math.abs(maxPitchUpDeg), 18.0, 5.0, 35.0);
			maxPitchDownDeg = RVP_FlightMath.bounded(Math.abs(maxPitchDownDeg), 10.0, 0.0, 25.0);
			maxClimbMps = RVP_FlightMath.bounded(Math.abs(maxClimbMps), 4.0, 0.1, 30.0);
			maxDescentMps = RVP_FlightMath.bounded(Math.abs(maxDescentMps), 4.0, 0.1, 20.0);
			// Unlike the angle and rate limits, clearance keeps its sign, so a negative value is
			// raised to 10.
			minimumClearance = RVP_FlightMath.bounded(minimumClearance, 20.0, 10.0, 2048.0);
			var firstY = RVP_FlightMath.bounded(minimumWorldY, -100_000.0, -100_000.0, 100_000.0);
			var secondY = RVP_FlightMath.bounded(maximumWorldY, 4096.0, -100_000.0, 100_000.0);
			// Bounds given in the wrong order are swapped, so a minimum of 500 and a maximum of
			// 100 give the range 100 to 500.
			minimumWorldY = Math.min(firstY, secondY);
			maximumWorldY = Math.max(firstY, secondY);
			var firstSpeed = RVP_FlightMath.bounded(minimumSpeedMps, 0.0, 0.0, 2_000.0);
			var secondSpeed = RVP_FlightMath.bounded(maximumSpeedMps, 2_000.0, 0.0, 2_000.0);
			minimumSpeedMps = Math.min(firstSpeed, secondSpeed);
			// The maximum is at least 1, so two zero speeds give the range 0 to 1.
			maximumSpeedMps = Math.max(1.0, Math.max(firstSpeed, secondSpeed));
		}
		public static Limits cruiseDefaults() {
			return new Limits(35.0, 18.0, 10.0, 4.0, 4.0, 20.0, -100_000.0, 4096.0, 0.0, 2_000.0, false);
		}
		public Limits withMaxBankDeg(double value) {
			return new Limits(value, maxPitchUpDeg, maxPitchDownDeg, maxClimbMps, maxDescentMps,
					minimumClearance, minimumWorldY, maximumWorldY, minimumSpeedMps, maximumSpeedMps, allowAfterburner);
		}
		/**
		 * The ceiling replaces the maximum world Y and is normalised again, so a ceiling below the
		 * minimum swaps the two.
		 */
		public Limits withAltitudeLimits(double clearance, double ceiling) {
			return new Limits(maxBankDeg, maxPitchUpDeg, maxPitchDownDeg, maxClimbMps, maxDescentMps,
					clearance, minimumWorldY, ceiling, minimumSpeedMps, maximumSpeedMps, allowAfterburner);
		}
		public Limits withWorldAltitudeRange(double minimumY, double maximumY) {
			return new Limits(maxBankDeg, maxPitchUpDeg, maxPitchDownDeg, maxClimbMps, maxDescentMps,
					minimumClearance, minimumY, maximumY, minimumSpeedMps, maximumSpeedMps, allowAfterburner);
		}
		public Limits withSpeedRange(double minimumMps, double maximumMps) {
			return new Limits(maxBankDeg, maxPitchUpDeg, maxPitchDownDeg, maxClimbMps, maxDescentMps,
					minimumClearance, minimumWorldY, maximumWorldY, minimumMps, maximumMps, allowAfterburner);
		}
	}

	public RVP_FlightRequest {
		// A null or blank id becomes "anonymous", and a negative revision becomes 0.
		goalId = goalId == null || goalId.isBlank() ? "anonymous" : goalId;
		revision = Math.max(0, revision);
		// The goal falls back to `Stabilize` when it is null or when its navigation point was
		// rejected.
		if (goal == null || goal instanceof FlyTo f && f.point() == null
				|| goal instanceof Orbit o && o.center() == null
				|| goal instanceof TrackPoint t && t.point() == null) goal = new Stabilize();
		altitude = altitude == null ? Altitude.current() : altitude;
		speed = speed == null ? Speed.safeCruise(1.25) : speed;
		limits = limits == null ? Limits.cruiseDefaults() : limits;
		landingGear = landingGear == null ? RVP_FlightTypes.Switch.KEEP : landingGear;
		airbrake = airbrake == null ? RVP_FlightTypes.Switch.KEEP : airbrake;
	}

	public RVP_FlightRequest(String id, long version, Goal goal, Altitude altitude, Speed speed, Limits limits) {
		this(id, version, goal, altitude, speed, limits, RVP_FlightTypes.Switch.KEEP, RVP_FlightTypes.Switch.KEEP);
	}
	private static RVP_FlightTypes.Vector navigationPoint(RVP_FlightTypes.Vector point) {
		// Returns null when the point is null or `finite()` reports false; otherwise x and z are
		// held within ±30,000,000 and y within ±100,000.
		if (point == null || !point.finite()) return null;
		return new RVP_FlightTypes.Vector(RVP_FlightMath.clamp(point.x(), -30_000_000.0, 30_000_000.0),
				RVP_FlightMath.clamp(point.y(), -100_000.0, 100_000.0),
				RVP_FlightMath.clamp(point.z(), -30_000_000.0, 30_000_000.0));
	}
}
