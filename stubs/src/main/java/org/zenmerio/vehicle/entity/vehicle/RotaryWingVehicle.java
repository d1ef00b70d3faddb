// Stand-in for the vehicle mod's RotaryWingVehicle (ywzj_vehicle): a helicopter holding rotor, power and hover state.
package org.zenmerio.vehicle.entity.vehicle;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class RotaryWingVehicle extends AbstractVehicle {
    public float mainRotorForce;
    public boolean hoverMode;
    protected float power;
    protected float collectivePitch;

    public RotaryWingVehicle(EntityType<?> type, Level level) {
        super(type, level);
    }

    public void toggleEngine(boolean on) { this.engineOn = on; }
    public void setPower(float power) { this.power = power; }
    public float getCollectivePitch() { return collectivePitch; }
    public void setCollectivePitch(float collectivePitch) { this.collectivePitch = collectivePitch; }
}
