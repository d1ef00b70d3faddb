// Stand-in for the vehicle mod's ControlUnit (ywzj_vehicle): the driver's held control inputs.
package org.zenmerio.vehicle.vehicle.control;

public class ControlUnit {
    public boolean forward, backward, up, down, left, right, leftYaw, rightYaw;
    public float xRot, yRot;
    public boolean xRotKeep, yRotKeep;

    /** Releases every input. */
    public void reset() {
        forward = backward = up = down = left = right = leftYaw = rightYaw = false;
        xRotKeep = yRotKeep = false;
    }
}
