// Stand-in for the vehicle mod's PartUnit (ywzj_vehicle): one part of a vehicle, holding index, data, cubes and owner.
package org.zenmerio.vehicle.vehicle.part;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.zenmerio.vehicle.custom.part.data.PartUnitData;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.network.message.ClientVehicleAction;
import org.zenmerio.vehicle.vehicle.structure.VehicleCubeGroup;
import org.zenmerio.vehicle.vehicle.structure.VehicleCubeOBB;

public class PartUnit<D extends PartUnitData> {
    protected final int index;
    protected AbstractVehicle vehicle;
    protected D data;
    protected VehicleCubeGroup structureGroup;
    protected List<VehicleCubeOBB> partCubeOBBs = new ArrayList<>();
    protected LivingEntity owner;
    protected boolean detached;
    protected boolean destroyed;
    protected float health;
    protected float maxHealth;
    protected float seatRot;

    public PartUnit(int index, AbstractVehicle vehicle, D data) {
        this.index = index;
        this.vehicle = vehicle;
        this.data = data;
        if (data != null) {
            this.structureGroup = data.structureGroup;
            if (data.partCubeOBBs != null) this.partCubeOBBs = new ArrayList<>(data.partCubeOBBs);
        }
    }

    public int getIndex() { return index; }
    public D getData() { return data; }
    public AbstractVehicle getVehicle() { return vehicle; }
    public String getId() { return data == null || data.id == null ? String.valueOf(index) : data.id; }
    public Component getName() { return Component.m_237113_(getId()); }
    public VehicleCubeGroup getStructureGroup() { return structureGroup; }
    public List<VehicleCubeOBB> getPartCubeOBBs() { return partCubeOBBs; }
    public boolean isDetached() { return detached; }
    public void setDetached(boolean detached) { this.detached = detached; }
    public boolean isDestroyed() { return destroyed; }
    public float getHealth() { return health; }
    public void setHealth(float health) { this.health = health; }
    public float getMaxHealth() { return maxHealth; }
    public float getSeatRot() { return seatRot; }
    /** The operator: the one given, else the living passenger of the seat this part is. */
    public LivingEntity getOwner() {
        if (owner != null || vehicle == null || vehicle.m_9236_() == null) return owner;
        for (AbstractVehicle.Seat seat : vehicle.seats) {
            if (seat != null && seat.partUnit == this && seat.passengerId != null
                    && vehicle.m_9236_().m_6815_(seat.passengerId) instanceof LivingEntity passenger) return passenger;
        }
        return null;
    }

    public Vec3 getPivotOffset() {
        return data == null || data.pivotOffset == null ? Vec3.f_82478_ : data.pivotOffset;
    }

    /** Vehicle-local offset to world position: rotated by the vehicle's YXZ rotation about its position. */
    public Vec3 worldPosition(Vec3 local, float partialTick) {
        if (vehicle == null) return local;
        Vector3f rotated = vehicle.rotYXZ(partialTick).transform(local.m_252839_());
        return vehicle.m_20182_().m_82520_(rotated.x, rotated.y, rotated.z);
    }

    public Vec3 worldPositionWithGroupRot(Vec3 local, VehicleCubeGroup group, float partialTick) {
        Vec3 grouped = local;
        if (group != null && group.rotation != null) {
            Vector3f r = new Quaternionf(group.rotation).transform(local.m_252839_());
            grouped = new Vec3(r);
        }
        return worldPosition(grouped, partialTick);
    }

    public Vec3 worldPivotPosition() { return worldPosition(getPivotOffset(), 1.0F); }

    public void onClientMessageReceived(ClientVehicleAction message, Player player) { }

    public void deserializeNBT(CompoundTag nbt) { }
}
