/*
 * Turns a flight command into one control frame and writes it to a vehicle port, with at most one
 * write per vehicle and generation in each tick. `execute` rejects the command if the port is
 * unavailable, belongs to another vehicle or dimension, or the generation does not own it. It then
 * builds the frame from the port's step sizes and capabilities and checks ownership again just
 * before writing. The `applied` map holds the last written generation and tick per vehicle, and
 * `release` and `forget` remove that entry only for a matching generation.
 */
package org.zenmerio.rvp.flight;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class RVP_FlightExecutor {
	public interface Port {
		UUID vehicleId();
		String dimension();
		long tick();
		boolean available();
		boolean owns(long generation);
		boolean onGround();
		double pitchStep();
		double yawStep();
		double rollStep();
		double maximumThrottle();
		boolean hasLandingGear();
		boolean hasAirbrake();
		void write(Frame frame);
		void clear();
	}

	public record Frame(double pitchSetter, double yawSetter, double rollSetter,
			boolean leftYaw, boolean rightYaw, double throttle,
			RVP_FlightTypes.Switch landingGear, RVP_FlightTypes.Switch airbrake) {}

	public enum Result {
		APPLIED, APPLIED_ADJUSTED, WAITING_FOR_CONTROL, CONTINUING, NOT_OWNER,
		ALREADY_APPLIED, INVALID_INPUT, VEHICLE_UNAVAILABLE;
		/**
		 * `applied` is true only for the two APPLIED results, while `accepted` also covers
		 * outcomes that wrote nothing but are not errors.
		 */
		public boolean applied() { return this == APPLIED || this == APPLIED_ADJUSTED; }
		public boolean accepted() {
			return applied() || this == WAITING_FOR_CONTROL || this == CONTINUING || this == ALREADY_APPLIED;
		}
	}

	/**
	 * Keyed by vehicle id, so a new generation for the same vehicle replaces the older
	 * generation's entry on its first write.
	 */
	private final Map<UUID, Applied> applied = new HashMap<>();

	public Result execute(Port port, RVP_FlightTypes.Command command) {
		if (port == null || command == null || !port.available()) return Result.VEHICLE_UNAVAILABLE;
		if (!port.vehicleId().equals(command.vehicleId()) || !port.dimension().equals(command.dimension())
				|| !port.owns(command.generation())) return Result.NOT_OWNER;
		var current = port.tick();
		var last = applied.get(command.vehicleId());
		// Example: last entry generation 3 at tick 100; a generation 3 command at port tick 100
		// returns ALREADY_APPLIED, at tick 101 it proceeds, and any other generation always
		// proceeds.
		if (last != null && last.generation() == command.generation() && last.tick() >= current) {
			return Result.ALREADY_APPLIED;
		}
		var pitchStep = port.pitchStep();
		var yawStep = port.yawStep();
		var rollStep = port.rollStep();
		// This check runs before any frame is built, so a non-finite or oversized step never
		// reaches the port.
		if (!validStep(pitchStep) || !validStep(yawStep) || !validStep(rollStep)) return Result.INVALID_INPUT;
		// A non-finite maximum falls back to 100 and is then held within 0 to 1000.
		var maximumThrottle = RVP_FlightMath.bounded(port.maximumThrottle(), 100.0, 0.0, 1000.0);
		var gear = port.hasLandingGear() ? command.landingGear() : RVP_FlightTypes.Switch.KEEP;
		var brake = port.hasAirbrake() ? command.airbrake() : RVP_FlightTypes.Switch.KEEP;
		var throttle = Math.min(maximumThrottle, command.throttlePercent());
		// Example: maximum throttle 80 and a command asking 95 gives throttle 80 and
		// APPLIED_ADJUSTED; a stale command tick or a switch forced to KEEP has the same effect.
		var adjusted = current != command.tick() || gear != command.landingGear()
				|| brake != command.airbrake() || throttle != command.throttlePercent();
		var onGround = port.onGround();
		// In the air `yawLeft` is always set and the step is +yawStep; on the ground the sign of
		// yaw picks a side, and within ±1e-6 neither flag is set and the yaw setter is 0.
		var yawLeft = !onGround || command.yaw() < -1.0e-6;
		var yawRight = onGround && command.yaw() > 1.0e-6;
		var signedYawStep = yawLeft ? yawStep : yawRight ? -yawStep : 0.0;
		// Example: pitch 0.5 with step 0.1 gives -0.5 - (-0.1) = -0.4.
		var pitch = compensated(-command.pitch(), -pitchStep);
		var yaw = onGround && !yawLeft && !yawRight ? 0.0 : compensated(-command.yaw(), signedYawStep);
		var roll = compensated(onGround ? 0.0 : command.roll(), -rollStep);
		var frame = new Frame(pitch, yaw, roll, yawLeft, yawRight, throttle, gear, brake);
		// Ownership can change while the port is read above, so it is checked again and nothing is
		// written or recorded on loss.
		if (!port.owns(command.generation())) return Result.NOT_OWNER;
		port.write(frame);
		applied.put(command.vehicleId(), new Applied(command.generation(), current));
		return adjusted ? Result.APPLIED_ADJUSTED : Result.APPLIED;
	}

	/**
	 * Returns false without touching the port when the generation no longer owns it; otherwise it
	 * clears the port and keeps any record from a different generation.
	 */
	public boolean release(Port port, long generation) {
		if (port == null || !port.owns(generation)) return false;
		port.clear();
		var last = applied.get(port.vehicleId());
		if (last != null && last.generation() == generation) applied.remove(port.vehicleId());
		return true;
	}

	/**
	 * Drops the record without touching the port, again only for a matching generation.
	 */
	public void forget(UUID vehicleId, long generation) {
		var last = applied.get(vehicleId);
		if (last != null && last.generation() == generation) applied.remove(vehicleId);
	}

	/**
	 * A non-finite target becomes 0 before clamping to [-1, 1], while a non-finite step throws
	 * IllegalArgumentException.
	 */
	public static double compensated(double target, double signedStep) {
		target = RVP_FlightMath.bounded(target, 0.0, -1.0, 1.0);
		RVP_FlightMath.finite(signedStep, "signedStep");
		return target - signedStep;
	}

	private static boolean validStep(double step) {
		return Double.isFinite(step) && Math.abs(step) <= 1.7014117331926443E38;
	}

	private record Applied(long generation, long tick) {}
}
