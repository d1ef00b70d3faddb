// Stand-in for the vehicle mod's FixedWingVehicle (ywzj_vehicle): an aircraft holding its flight parameters and inputs.
package org.zenmerio.vehicle.entity.vehicle;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

import org.zenmerio.vehicle.vehicle.part.SwitchableUnit;
import org.zenmerio.vehicle.vehicle.structure.VehicleCubeOBB;

public class FixedWingVehicle extends AbstractVehicle {
    public float xRotInputStep, yRotInputStep, zRotInputStep;
    public float thrustK, thrust, turnRateBySpeed;
    public float airDragKMin, airDragKMax, liftToDragK;
    public float angleOfAttackMin, angleOfAttackMax;
    public float xTurnRate, yTurnRate, zTurnRate;
    public SwitchableUnit<?> landingGear;
    public SwitchableUnit<?> airbrakeUnit;
    public VehicleCubeOBB aerodynamicCubeOBB;
    protected float power;
    protected float throttleLevel;
    protected float pitchInput, yawInput, rollInput;

    public FixedWingVehicle(EntityType<?> type, Level level) {
        super(type, level);
    }

    public float getPower() { return power; }
    public float getThrottleLevel() { return throttleLevel; }
    public void setThrottleLevel(float throttleLevel) { this.throttleLevel = throttleLevel; }
    public void setPitchInput(float pitchInput) { this.pitchInput = pitchInput; }
    public void setYawInput(float yawInput) { this.yawInput = yawInput; }
    public void setRollInput(float rollInput) { this.rollInput = rollInput; }
}
