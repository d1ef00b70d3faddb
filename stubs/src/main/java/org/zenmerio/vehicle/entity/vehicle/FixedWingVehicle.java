// Stand-in for the vehicle mod's FixedWingVehicle (ywzj_vehicle): an aircraft holding its flight parameters and inputs;
// on the server it flies plainly by its control unit.
package org.zenmerio.vehicle.entity.vehicle;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.util.GsonHelper;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.zenmerio.vehicle.custom.CommonAssetsManager;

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
    protected float maxSpeed = 2.0F;

    public FixedWingVehicle(EntityType<?> type, Level level) {
        super(type, level);
    }

    /** Every vehicle's parts, then the JSON "attributes": "x_turn_rate", "y_turn_rate" (degrees a tick) and
     * "max_speed" (blocks a tick at full power). */
    @Override
    public void initData() {
        super.initData();
        String json = vehicleId == null ? null : CommonAssetsManager.vehicleDataManager().getCache().get(vehicleId);
        JsonObject root = json == null ? null : JsonParser.parseString(json).getAsJsonObject();
        JsonObject attributes = root == null ? null : root.has("attributes") ? root.getAsJsonObject("attributes") : new JsonObject();
        if (attributes != null) {
            xTurnRate = GsonHelper.m_13820_(attributes, "x_turn_rate", 3.0F);
            yTurnRate = GsonHelper.m_13820_(attributes, "y_turn_rate", 3.0F);
            maxSpeed = GsonHelper.m_13820_(attributes, "max_speed", 2.0F);
        }
    }

    /** As the vehicle mod flies it, plainly, on the server: a held forward (backward) input raises (lowers) the
     * power by 5 a tick within 0..100; the nose turns toward the control unit's pitch and yaw, held (kept) or
     * not, by at most the turn rates; it moves along its nose at power/100 of its top speed, never into the
     * ground. Then it ticks as every vehicle. */
    @Override
    public void m_8119_() {
        if (m_9236_() != null && !m_9236_().m_5776_() && !destroyed) {
            power = Mth.m_14036_(power + (controlUnit.forward ? 5.0F : controlUnit.backward ? -5.0F : 0.0F), 0.0F, 100.0F);
            m_146926_(m_146909_() + Mth.m_14036_(Mth.m_14177_(controlUnit.xRot - m_146909_()), -xTurnRate, xTurnRate));
            m_146922_(m_146908_() + Mth.m_14036_(Mth.m_14177_(controlUnit.yRot - m_146908_()), -yTurnRate, yTurnRate));
            Vec3 velocity = m_20154_().m_82490_(maxSpeed * power / 100.0F);
            Vec3 next = m_20182_().m_82549_(velocity);
            int ground = m_9236_().m_6924_(Heightmap.Types.MOTION_BLOCKING, Mth.m_14107_(next.f_82479_), Mth.m_14107_(next.f_82481_));
            m_20256_(velocity);
            m_146884_(new Vec3(next.f_82479_, Math.max(ground, next.f_82480_), next.f_82481_));
        }
        super.m_8119_();
    }

    public float getPower() { return power; }
    public float getThrottleLevel() { return throttleLevel; }
    public void setThrottleLevel(float throttleLevel) { this.throttleLevel = throttleLevel; }
    public void setPitchInput(float pitchInput) { this.pitchInput = pitchInput; }
    public void setYawInput(float yawInput) { this.yawInput = yawInput; }
    public void setRollInput(float rollInput) { this.rollInput = rollInput; }
}
