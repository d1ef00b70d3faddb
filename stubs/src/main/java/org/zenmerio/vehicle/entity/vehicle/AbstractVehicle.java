// Stand-in for the vehicle mod's AbstractVehicle (ywzj_vehicle): a vehicle entity holding its parts, seats, ids and state.
package org.zenmerio.vehicle.entity.vehicle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.runtime.BakedModelInstance;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.ICapabilityProvider;

import org.joml.Quaternionf;
import org.zenmerio.vehicle.api.entity.OBBEntity;
import org.zenmerio.vehicle.vehicle.PhysicsEngine;
import org.zenmerio.vehicle.vehicle.control.ControlUnit;
import org.zenmerio.vehicle.vehicle.part.DecorationUnit;
import org.zenmerio.vehicle.vehicle.part.PartUnit;
import org.zenmerio.vehicle.vehicle.passenger.WarningReceiver;
import org.zenmerio.vehicle.vehicle.structure.OBB;
import org.zenmerio.vehicle.vehicle.structure.VehicleCubeOBB;

public abstract class AbstractVehicle extends Entity implements OBBEntity, ICapabilityProvider {
    public boolean renderBeyondRenderDistance;
    public boolean remote;
    public boolean uav;
    public List<Seat> seats = new ArrayList<>();
    public Vec3 centerOffset = Vec3.f_82478_;
    public float xRotO, yRotO, zRotO;
    protected float zRot;
    public WarningReceiver warningReceiver = new WarningReceiver();
    public ControlUnit controlUnit = new ControlUnit();
    public PhysicsEngine physicsEngine = new PhysicsEngine();
    public float ceiling;
    protected ResourceLocation vehicleId;
    protected ResourceLocation displayId;
    protected final List<PartUnit<?>> partUnits = new ArrayList<>();
    protected final Map<String, DecorationUnit> decorationUnits = new LinkedHashMap<>();
    protected final List<VehicleCubeOBB> vehicleCubeOBBs = new ArrayList<>();
    protected VehicleCubeOBB mainCubeOBB;
    protected boolean destroyed;
    protected boolean engineOn;
    protected boolean power = true;
    protected boolean viewZoomed;
    protected float health;
    protected float maxHealth;
    protected int passengerCapacity;
    protected double structureLength;
    protected BakedModelInstance vehicleModelInstance;
    private final CompoundTag persistentData = new CompoundTag();

    protected AbstractVehicle(EntityType<?> type, Level level) {
        super(type, level);
    }

    @Override
    protected void m_8097_() { }

    @Override
    public void m_7378_(CompoundTag tag) { }

    @Override
    public void m_7380_(CompoundTag tag) { }

    /** isPickable: a vehicle is clicked to board it, as long as it is not removed. */
    @Override
    public boolean m_6087_() { return !m_213877_(); }

    public ResourceLocation getVehicleId() { return vehicleId; }
    public void setVehicleId(ResourceLocation vehicleId) { this.vehicleId = vehicleId; }
    public ResourceLocation getDisplayId() { return displayId; }
    public void setDisplayId(ResourceLocation displayId) { this.displayId = displayId; }

    public List<PartUnit<?>> getPartUnits() { return partUnits; }

    public Optional<PartUnit<?>> getPartUnit(int index) {
        return index >= 0 && index < partUnits.size() ? Optional.ofNullable(partUnits.get(index)) : Optional.empty();
    }

    public Optional<PartUnit<?>> getPartUnit(String id) {
        for (PartUnit<?> part : partUnits) {
            if (part != null && id != null && id.equals(part.getId())) return Optional.of(part);
        }
        return Optional.empty();
    }

    public Map<String, DecorationUnit> getDecorationUnits() { return decorationUnits; }
    public List<VehicleCubeOBB> getVehicleCubeOBBs() { return vehicleCubeOBBs; }
    public VehicleCubeOBB getMainCubeOBB() { return mainCubeOBB; }

    @Override
    public List<OBB> getOBBs() {
        List<OBB> obbs = new ArrayList<>();
        for (VehicleCubeOBB cube : vehicleCubeOBBs) obbs.add(cube.obb());
        for (PartUnit<?> part : partUnits) {
            if (part != null) for (VehicleCubeOBB cube : part.getPartCubeOBBs()) obbs.add(cube.obb());
        }
        return obbs;
    }

    /** Re-places every cube on the vehicle's current position and rotation. */
    public void updateOBBs() {
        for (VehicleCubeOBB cube : vehicleCubeOBBs) cube.update(this);
        for (PartUnit<?> part : partUnits) {
            if (part != null) for (VehicleCubeOBB cube : part.getPartCubeOBBs()) cube.update(this);
        }
    }

    public Quaternionf rotYXZ() { return rotYXZ(1.0F); }

    /** Body rotation: yaw about Y (negated, Minecraft convention), then pitch about X, then roll about Z. */
    public Quaternionf rotYXZ(float partialTick) {
        float yaw = yRotO + (m_146908_() - yRotO) * partialTick;
        float pitch = xRotO + (m_146909_() - xRotO) * partialTick;
        float roll = zRotO + (zRot - zRotO) * partialTick;
        return new Quaternionf().rotateYXZ((float) Math.toRadians(-yaw), (float) Math.toRadians(pitch), (float) Math.toRadians(roll));
    }

    /** Direction of a world vector seen from the vehicle body (inverse body rotation). */
    public Vec3 relativeRotDirection(Vec3 worldDirection, boolean normalize) {
        Vec3 local = new Vec3(rotYXZ().conjugate().transform(worldDirection.m_252839_()));
        return normalize ? local.m_82541_() : local;
    }

    public float getZRot() { return zRot; }
    public void setZRot(float zRot) { this.zRot = zRot; }
    public boolean isDestroyed() { return destroyed; }
    public void setDestroyed() { this.destroyed = true; }
    public float getHealth() { return health; }
    public void setHealth(float health) { this.health = health; }
    public float getMaxHealth() { return maxHealth; }
    public boolean hasPower() { return power; }
    public boolean isEngineOn() { return engineOn; }
    public boolean isViewZoomed() { return viewZoomed; }
    public int passengerCapacity() { return passengerCapacity; }
    public double getStructureLength() { return structureLength; }
    public BakedModelInstance getVehicleModelInstance() { return vehicleModelInstance; }
    public CompoundTag getPersistentData() { return persistentData; }

    /** The part this entity operates: the part of the seat it sits in. */
    public PartUnit<?> getOwnOperatorUnit(LivingEntity operator) {
        if (operator == null) return null;
        for (Seat seat : seats) {
            if (seat != null && seat.passengerId != null && seat.passengerId == operator.m_19879_()) return seat.partUnit;
        }
        return null;
    }

    /** positionRider: a passenger sits at its seat, the seat's offset turned with the body; one in no seat as
     * any entity's. */
    @Override
    public void positionRider(Entity passenger) {
        for (Seat seat : seats) {
            if (seat != null && seat.passengerId != null && seat.passengerId == passenger.m_19879_() && m_20197_().contains(passenger)) {
                passenger.m_146884_(m_20182_().m_82549_(new Vec3(rotYXZ().transform(seat.offset.m_252839_()))));
                return;
            }
        }
        super.positionRider(passenger);
    }

    /** The passenger in seat 0. */
    public LivingEntity getDriver() {
        for (Seat seat : seats) {
            if (seat != null && Integer.valueOf(0).equals(seat.seatIndex) && seat.passengerId != null
                    && m_9236_() != null && m_9236_().m_6815_(seat.passengerId) instanceof LivingEntity driver) {
                return driver;
            }
        }
        return null;
    }

    /** Plain: the mod builds parts from its vehicle data here. */
    public void initData() { }

    /** Plain: the mod builds the display model here. */
    public void initDisplayData() { }

    public static class Seat {
        public Integer seatIndex;
        public Integer passengerId;
        public PartUnit<?> partUnit;
        /** Where the seat is, from the vehicle's origin in the vehicle's frame. */
        public Vec3 offset = Vec3.f_82478_;
    }
}
