/*
 * Turns a per-tick Command from a gunner behaviour into the vehicle's ControlUnit fields, or into
 * a call to RVP_GunnerFlightAdapter when the command carries a flight directive. apply is the only
 * path that writes input. idle builds a blank Command and routes it through apply, while release
 * clears only the key flags when the gunner leaves the seat. All three skip a vehicle whose
 * controls RVP_FlightTickService or RVP_UavLoiterManager hold locked, except that a flight
 * directive reaches the adapter without that check.
 */
package org.zenmerio.rvp.entity.gunner.behavior.action;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.rvp.entity.gunner.GunnerEntity;
import org.zenmerio.rvp.entity.gunner.ai.GunnerBrain;
import org.zenmerio.rvp.entity.gunner.flight.RVP_GunnerFlightAdapter;
import org.zenmerio.rvp.flight.RVP_FlightTickService;
import org.zenmerio.rvp.uav.RVP_UavLoiterManager;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.entity.vehicle.FixedWingVehicle;
import org.zenmerio.vehicle.entity.vehicle.RotaryWingVehicle;
import org.zenmerio.vehicle.vehicle.control.ControlUnit;

/**
 * Drives the gunner's vehicle through its control unit, as a player's keys and mouse would, or
 * hands a flight directive to the shared fixed-wing autopilot.
 */
public final class RVP_GunnerMovementActions {
    RVP_GunnerMovementActions() {
    }

    /**
     * One tick of driver input. Keys start released; a rotation is held at the vehicle's current
     * angle unless its keep flag is cleared.
     */
    public static final class Command {
        public boolean forward;
        public boolean backward;
        public boolean left;
        public boolean right;
        public boolean up;
        public boolean down;
        public boolean leftYaw;
        public boolean rightYaw;
        /**
         * xRot and yRot are read only when the matching keep flag is false.
         */
        public float xRot;
        public float yRot;
        public boolean xRotKeep = true;
        public boolean yRotKeep = true;
        /** Only with setHoverMode does a helicopter's hover flag change, to hoverMode. */
        public boolean setHoverMode;
        public boolean hoverMode;
        /** When set, the autopilot flies a fixed-wing vehicle and the keys are not used. */
        @Nullable
        public RVP_GunnerFlightAdapter.Directive flightDirective;
    }

    /** Only the gunner in the driver seat drives, and not while the autopilot or a loiter holds the controls. */
    public RVP_GunnerActionResult apply(GunnerEntity gunner, AbstractVehicle vehicle, Command command, boolean driverAi) {
        if (gunner == null || vehicle == null || command == null || vehicle.m_9236_().m_5776_()) {
            return RVP_GunnerActionResult.INVALID;
        }
        // The driver_ai flag and the seat are checked before any input is written, so a gunner in
        // another seat never touches the controls.
        if (!driverAi || !GunnerBrain.isDriverSeat(vehicle, gunner)) {
            return RVP_GunnerActionResult.NOT_DRIVER;
        }
        // A directive is handled before the lock check; a vehicle that is not fixed-wing gets
        // UNSUPPORTED, and its keys stay as they were.
        if (command.flightDirective != null) {
            return vehicle instanceof FixedWingVehicle fixedWing
                    ? RVP_GunnerFlightAdapter.apply(gunner, fixedWing, command.flightDirective)
                    : RVP_GunnerActionResult.UNSUPPORTED;
        }
        if (isControlLocked(vehicle)) {
            return RVP_GunnerActionResult.OCCUPIED;
        }
        ControlUnit control = vehicle.controlUnit;
        if (control == null) {
            return RVP_GunnerActionResult.UNSUPPORTED;
        }
        // Every key is written on each call, so a key left false in the Command releases one held
        // since the previous tick.
        control.forward = command.forward;
        control.backward = command.backward;
        control.left = command.left;
        control.right = command.right;
        control.up = command.up;
        control.down = command.down;
        control.leftYaw = command.leftYaw;
        control.rightYaw = command.rightYaw;
        // With keep set, control.xRot gets the vehicle's present m_146909_ instead of the
        // Command's xRot; yRot below works the same way with m_146908_.
        control.xRot = command.xRotKeep ? vehicle.m_146909_() : command.xRot;
        control.xRotKeep = command.xRotKeep;
        control.yRot = command.yRotKeep ? vehicle.m_146908_() : command.yRot;
        control.yRotKeep = command.yRotKeep;
        // Hover mode changes only on request and only on a RotaryWingVehicle; other vehicles
        // ignore both hover fields.
        if (command.setHoverMode && vehicle instanceof RotaryWingVehicle rotary) {
            rotary.hoverMode = command.hoverMode;
        }
        return RVP_GunnerActionResult.EXECUTED;
    }

    /** No movement this tick: the driving gunner lets go of every key and holds its heading. */
    public RVP_GunnerActionResult idle(GunnerEntity gunner, AbstractVehicle vehicle) {
        if (!GunnerBrain.isDriverSeat(vehicle, gunner)) {
            return RVP_GunnerActionResult.NOT_DRIVER;
        }
        if (isControlLocked(vehicle) || vehicle.controlUnit == null) {
            return RVP_GunnerActionResult.OCCUPIED;
        }
        // Passes driverAi as true, so idle ignores the profile's flag; apply's own result is not
        // returned.
        apply(gunner, vehicle, new Command(), true);
        return RVP_GunnerActionResult.EXECUTED;
    }

    /** The gunner left the driver seat: every key of the vehicle is let go. */
    public void release(AbstractVehicle vehicle) {
        // Only the key flags are cleared, and rotation, keep flags and hover mode stay as last
        // set; a locked vehicle is left alone.
        if (vehicle == null || vehicle.controlUnit == null || isControlLocked(vehicle)) {
            return;
        }
        ControlUnit control = vehicle.controlUnit;
        control.forward = false;
        control.backward = false;
        control.left = false;
        control.right = false;
        control.up = false;
        control.down = false;
        control.leftYaw = false;
        control.rightYaw = false;
    }

    private static boolean isControlLocked(AbstractVehicle vehicle) {
        // Either lock is enough: the flight service checks the vehicle itself, the loiter manager
        // checks its m_20148_.
        return RVP_FlightTickService.isControlLocked(vehicle) || RVP_UavLoiterManager.isControlLocked(vehicle.m_20148_());
    }
}
