/*
 * Numeric helpers shared by the flight classes: checks that throw on bad input, clamping with a
 * fallback for non-finite values, angle wrapping, heading from a horizontal offset, rate-limited
 * approach and a minimum flying speed estimate. Time is counted at 20 ticks per second and gravity
 * is taken as 9.8.
 */
package org.zenmerio.rvp.flight;

public final class RVP_FlightMath {
	public static final double TICKS_PER_SECOND = 20.0;
	public static final double GRAVITY = 9.8;
	private RVP_FlightMath() {}

	public static double finite(double value, String name) {
		if (!Double.isFinite(value)) throw new IllegalArgumentException(name + " 必须为有限数值");
		return value;
	}
	public static double range(double value, double min, double max, String name) {
		finite(value, name);
		if (value < min || value > max) throw new IllegalArgumentException(name + " 超出范围");
		return value;
	}
	/**
	 * A NaN value passes through unchanged, which is why `bounded` substitutes its fallback first.
	 */
	public static double clamp(double value, double min, double max) { return Math.max(min, Math.min(max, value)); }
	public static double bounded(double value, double fallback, double min, double max) {
		return clamp(Double.isFinite(value) ? value : fallback, min, max);
	}
	public static double wrap(double degrees) {
		// Gives a result in [-180, 180); for example 190 becomes -170 and 180 becomes -180.
		return ((degrees + 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
	}
	public static double yawTo(double dx, double dz) {
		// Offset (0, 1) gives 0 degrees and offset (1, 0) gives -90 degrees.
		return Math.toDegrees(Math.atan2(-dx, dz));
	}
	public static double approach(double current, double target, double maximumChange) {
		// Example: current 10, target 20, maximum change 3 gives 13.
		return current + clamp(target - current, -maximumChange, maximumChange);
	}
	public static double minimumSpeed(double mass, double dragMin, double dragMax,
			double liftToDrag, double airScale, double aoaMax, double margin) {
		// The angle is held within 0.1 to 5 degrees, drag is interpolated by its sine, and the
		// drag-lift product is floored at 1e-6 before speed = sqrt(g·mass / (drag·lift)) · margin.
		var alpha = Math.max(0.1, Math.min(5.0, aoaMax));
		var drag = dragMin + (dragMax - dragMin) * Math.abs(Math.sin(Math.toRadians(alpha)));
		var lift = airScale * (liftToDrag + 2.0 * alpha / aoaMax);
		return Math.sqrt(GRAVITY * mass / Math.max(1e-6, drag * lift)) * margin;
	}
}
