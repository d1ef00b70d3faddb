// Stand-in for the vehicle mod's RotatableUnit (ywzj_vehicle): a part that turns in pitch and yaw within limits.
package org.zenmerio.vehicle.vehicle.part;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.zenmerio.vehicle.custom.part.data.PartUnitData;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.util.VectorUtil;
import org.zenmerio.vehicle.vehicle.structure.VehicleCubeGroup;

public class RotatableUnit<D extends PartUnitData> extends PartUnit<D> {
    public float xRot, yRot, xRotO, yRotO;
    public float xAimRot, yAimRot;
    public float xRemoteAimRot, yRemoteAimRot;
    public float xRotMin = -90.0F, xRotMax = 90.0F, yRotMin = -180.0F, yRotMax = 180.0F;
    public float xSelfRot, ySelfRot, xBarrelSelfRot, yBarrelSelfRot;
    public float xRotSpeed, yRotSpeed;
    public VehicleCubeGroup xTurnGroup;

    public RotatableUnit(int index, AbstractVehicle vehicle, D data) {
        super(index, vehicle, data);
    }

    public float getXRot() { return xRot; }
    public void setXRot(float xRot) { this.xRot = xRot; }
    public float getYRot() { return yRot; }
    public void setYRot(float yRot) { this.yRot = yRot; }
    public float getXAimRot() { return xAimRot; }
    public void setXAimRot(float xAimRot) { this.xAimRot = xAimRot; }
    public float getYAimRot() { return yAimRot; }
    public void setYAimRot(float yAimRot) { this.yAimRot = yAimRot; }
    public float getXRotMin() { return xRotMin; }
    public float getXRotMax() { return xRotMax; }
    public void setXRotMax(float xRotMax) { this.xRotMax = xRotMax; }
    public float getYRotMin() { return yRotMin; }
    public float getYRotMax() { return yRotMax; }
    public float getXRotSpeed() { return xRotSpeed; }
    public float getYRotSpeed() { return yRotSpeed; }
    public void setYRotSpeed(float yRotSpeed) { this.yRotSpeed = yRotSpeed; }

    /** Host side, as the vehicle ticks its parts: on the client a unit first follows the server's aim
     * (tickRemoteRot), then on both sides it turns (tickRot). */
    public void tick() {
        if (vehicle != null && vehicle.m_9236_() != null && vehicle.m_9236_().m_5776_()) tickRemoteRot();
        tickRot();
    }

    /** The unit turns toward its aim angles by at most its speed a tick on each axis (an axis of no speed does
     * not turn); its pitch keeps within its limits. */
    protected void tickRot() {
        xRotO = xRot;
        yRotO = yRot;
        float pitch = Mth.m_14036_(xAimRot, xRotMin, xRotMax) - xRot;
        xRot += Mth.m_14036_(pitch, -Math.max(0.0F, xRotSpeed), Math.max(0.0F, xRotSpeed));
        float yaw = Mth.m_14177_(yAimRot - yRot);
        yRot += Mth.m_14036_(yaw, -Math.max(0.0F, yRotSpeed), Math.max(0.0F, yRotSpeed));
        // A unit that turns all the way round wraps; one within limits stops at them.
        yRot = yRotMax - yRotMin >= 360.0F ? Mth.m_14177_(yRot) : Mth.m_14036_(yRot, yRotMin, yRotMax);
    }

    /** Plain: on the client, copies the aim angles the server sent; here nothing. */
    protected void tickRemoteRot() { }

    /** Plain: re-derives nothing; the unit keeps the angles it was given. */
    public void updateRot() { }

    public void updateWorldAimVec() { }

    public float getViewXRot(float partialTick) { return Mth.m_14179_(partialTick, xRotO, xRot); }
    public float getViewYRot(float partialTick) { return Mth.m_14179_(partialTick, yRotO, yRot); }

    protected Quaternionf getViewGroupRotation(VehicleCubeGroup group, float partialTick) {
        return group == null || group.rotation == null ? new Quaternionf() : new Quaternionf(group.rotation);
    }

    /** Rotation of the frame the unit turns in: the vehicle's rotation. */
    public Quaternionf baseRot() { return vehicle == null ? new Quaternionf() : vehicle.rotYXZ(); }

    public Vec3 worldVec(float pitch, float yaw) {
        return new Vec3(baseRot().transform(VectorUtil.rotToVec(pitch, yaw).m_252839_()));
    }

    public Vec3 worldVec() { return worldVec(xRot + xBarrelSelfRot, yRot + yBarrelSelfRot); }

    public Vec2 worldRot(float pitch, float yaw) { return VectorUtil.vecToRot(worldVec(pitch, yaw)); }

    public Vec3 worldVecToLocalVec(Vec3 world) {
        Vector3f local = new Quaternionf(baseRot()).conjugate().transform(world.m_252839_());
        return new Vec3(local);
    }

    public Vec2 worldVecToLocalRot(Vec3 world) { return VectorUtil.vecToRot(worldVecToLocalVec(world)); }

    /** Plain: the vehicle mod turns the unit toward the position; here nothing moves. */
    public void aim(Vec3 worldPos) { }
}
