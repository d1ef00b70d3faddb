// Stand-in for the vehicle mod's AbstractVehicle (ywzj_vehicle): a vehicle entity holding its parts, seats, ids and state.
// As the vehicle mod's vehicle, it builds its parts from its vehicle JSON, ticks its parts and weapons, posts
// VehicleMoveEvent each server tick, and takes damage (VehicleAttackEvent) down to its destruction blast,
// which its client copy plays.
package org.zenmerio.vehicle.entity.vehicle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.runtime.BakedModelInstance;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.registries.RegistryManager;

import org.joml.Quaternionf;
import org.zenmerio.vehicle.all.ModRegistries;
import org.zenmerio.vehicle.api.entity.OBBEntity;
import org.zenmerio.vehicle.api.event.VehicleAttackEvent;
import org.zenmerio.vehicle.api.event.VehicleMoveEvent;
import org.zenmerio.vehicle.custom.CommonAssetsManager;
import org.zenmerio.vehicle.custom.VehicleWeaponManager;
import org.zenmerio.vehicle.custom.part.PartUnitType;
import org.zenmerio.vehicle.custom.part.PartUnitTypes;
import org.zenmerio.vehicle.custom.part.data.PartUnitData;
import org.zenmerio.vehicle.custom.part.data.WeaponUnitData;
import org.zenmerio.vehicle.custom.serialize.GsonUtil;
import org.zenmerio.vehicle.custom.weapon.VehicleWeaponIndex;
import org.zenmerio.vehicle.custom.weapon.data.BaseVehicleWeaponData;
import org.zenmerio.vehicle.vehicle.PhysicsEngine;
import org.zenmerio.vehicle.vehicle.control.ControlUnit;
import org.zenmerio.vehicle.vehicle.part.DecorationUnit;
import org.zenmerio.vehicle.vehicle.part.PartUnit;
import org.zenmerio.vehicle.vehicle.part.RadarUnit;
import org.zenmerio.vehicle.vehicle.part.RotatableUnit;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;
import org.zenmerio.vehicle.vehicle.passenger.WarningReceiver;
import org.zenmerio.vehicle.vehicle.structure.OBB;
import org.zenmerio.vehicle.vehicle.structure.VehicleCubeOBB;
import org.zenmerio.vehicle.vehicle.weapon.AbstractVehicleWeapon;
import org.zenmerio.vehicle.vehicle.weapon.VehicleMultiWeapons;

public abstract class AbstractVehicle extends Entity implements OBBEntity, ICapabilityProvider {
    private static final SoundEvent EXPLOSION_SOUND = SoundEvent.m_262824_(new ResourceLocation("entity.generic.explode"));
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

    /** Saves the vehicle id, so a saved vehicle loads back with the same parts. */
    @Override
    public void m_7380_(CompoundTag tag) {
        if (vehicleId != null) tag.m_128359_("VehicleId", vehicleId.toString());
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        if (tag.m_128441_("VehicleId")) {
            vehicleId = new ResourceLocation(tag.m_128461_("VehicleId"));
            initData();
        }
    }

    /** As the vehicle mod's vehicle tick: each turning part turns and each weapon ticks (reload, heat,
     * charge); on the server it posts VehicleMoveEvent. */
    @Override
    public void m_8119_() {
        super.m_8119_();
        for (PartUnit<?> part : List.copyOf(partUnits)) {
            if (part instanceof RotatableUnit<?> unit) unit.tick();
        }
        tickWeapons();
        if (!m_9236_().m_5776_()) MinecraftForge.EVENT_BUS.post(new VehicleMoveEvent(this));
    }

    /** Each weapon of each weapon unit ticks. */
    public void tickWeapons() {
        for (PartUnit<?> part : List.copyOf(partUnits)) {
            if (part instanceof WeaponUnit unit) {
                for (List<AbstractVehicleWeapon<?>> list : List.of(unit.weapons, unit.secondaryWeapons, unit.independentWeapons)) {
                    List.copyOf(list).forEach(AbstractVehicleWeapon::tick);
                }
            }
        }
    }

    /** hurt: on the server, an intact vehicle with vehicle data is attacked (VehicleAttackEvent), loses the
     * damage and at 0 health is destroyed: its blast starts at its position (ExplosionEvent.Start). */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (m_9236_() == null || m_9236_().m_5776_() || destroyed || maxHealth <= 0.0F || amount <= 0.0F) return false;
        MinecraftForge.EVENT_BUS.post(new VehicleAttackEvent(this));
        health = Math.max(0.0F, health - amount);
        if (health <= 0.0F) {
            setDestroyed();
            Vec3 at = m_20182_();
            float radius = mainCubeOBB == null ? 4.0F : (float) mainCubeOBB.depth / 2.0F;
            MinecraftForge.EVENT_BUS.post(new ExplosionEvent.Start(m_9236_(), new Explosion(m_9236_(), at.f_82479_, at.f_82480_, at.f_82481_, radius)));
        }
        return true;
    }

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
    /** On the client (the server's destruction synced to its copy) the blast is heard as the vehicle mod plays it:
     * Minecraft's entity.generic.explode, source HOSTILE, at the vehicle's position on the client level. */
    public void setDestroyed() {
        if (!destroyed && m_9236_() != null && m_9236_().m_5776_()) {
            Vec3 at = m_20182_();
            m_9236_().m_6263_(net.minecraft.client.Minecraft.m_91087_().f_91074_, at.f_82479_, at.f_82480_, at.f_82481_,
                    EXPLOSION_SOUND, SoundSource.HOSTILE, 4.0F, 1.0F);
        }
        this.destroyed = true;
    }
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

    /** Builds the vehicle from its vehicle JSON: "max_health", "main_cube" ([width, height, depth], the size
     * the vehicle mod takes from the structure model), the display id ("display", else the vehicle id) and
     * its "parts": part units of their registered type (weapon stations with their weapons and "radars"),
     * a part with "seat_offset" being a seat (the passenger capacity their count). */
    public void initData() {
        partUnits.clear();
        seats.clear();
        String json = vehicleId == null ? null : CommonAssetsManager.vehicleDataManager().getCache().get(vehicleId);
        if (json == null) return;
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        maxHealth = health = GsonHelper.m_13820_(root, "max_health", 100.0F);
        if (root.has("main_cube")) {
            var size = root.getAsJsonArray("main_cube");
            mainCubeOBB = new VehicleCubeOBB(size.get(0).getAsDouble(), size.get(1).getAsDouble(), size.get(2).getAsDouble());
        }
        displayId = new ResourceLocation(GsonHelper.m_13851_(root, "display", vehicleId.toString()));
        if (!root.has("parts")) return;
        for (JsonElement element : root.getAsJsonArray("parts")) {
            JsonObject part = element.getAsJsonObject();
            PartUnit<?> unit = createPart(part, partUnits.size());
            if (unit == null) continue;
            partUnits.add(unit);
            if (unit instanceof WeaponUnit weaponUnit && part.has("weapons")) {
                for (JsonElement weapon : part.getAsJsonArray("weapons")) {
                    weaponUnit.weapons.add(createWeapon(weaponUnit, weapon.getAsJsonObject(), weaponUnit.weapons.size()));
                }
            }
            if (unit instanceof WeaponUnit weaponUnit && part.has("radars")) {
                // {"id": "radar", "max_scan_distance": 300, "on": true}: a radar of the station, itself a part.
                for (JsonElement radar : part.getAsJsonArray("radars")) {
                    PartUnitData data = GsonUtil.GSON.fromJson(radar, PartUnitData.class);
                    RadarUnit radarUnit = new RadarUnit(partUnits.size(), this, data);
                    radarUnit.toggle(GsonHelper.m_13855_(radar.getAsJsonObject(), "on", true));
                    radarUnit.setMaxScanDistance(GsonHelper.m_13820_(radar.getAsJsonObject(), "max_scan_distance", 0.0F));
                    partUnits.add(radarUnit);
                    weaponUnit.getRadarUnits().add(radarUnit);
                }
            }
            if (part.has("seat_offset")) {
                Seat seat = new Seat();
                seat.seatIndex = seats.size();
                seat.partUnit = unit;
                var offset = part.getAsJsonArray("seat_offset");
                seat.offset = new Vec3(offset.get(0).getAsDouble(), offset.get(1).getAsDouble(), offset.get(2).getAsDouble());
                seats.add(seat);
            }
        }
        passengerCapacity = seats.size();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private PartUnit<?> createPart(JsonObject part, int index) {
        ResourceLocation typeId = new ResourceLocation(GsonHelper.m_13851_(part, "type", "ywzj_vehicle:weapon"));
        PartUnitType type = typeId.equals(PartUnitTypes.WEAPON.getId()) ? PartUnitTypes.WEAPON
                : RegistryManager.ACTIVE.getRegistry(ModRegistries.PART_UNIT_TYPE).getValue(typeId);
        if (type == null) return null;
        PartUnitData data = (PartUnitData) type.parseAndCreate(part).data();
        data.id = GsonHelper.m_13851_(part, "id", String.valueOf(index));
        if (data instanceof WeaponUnitData weaponData && part.has("rot_info")) {
            weaponData.rotInfo.yRotSpeed = GsonHelper.m_13820_(part.getAsJsonObject("rot_info"), "y_rot_speed", 0.0F);
        }
        PartUnit<?> unit = (PartUnit<?>) type.createUnit(index, this, data);
        if (unit instanceof WeaponUnit weaponUnit && data instanceof WeaponUnitData weaponData) {
            weaponUnit.yRotSpeed = weaponData.rotInfo.yRotSpeed;
            if (part.has("rot_info")) weaponUnit.xRotSpeed = GsonHelper.m_13820_(part.getAsJsonObject("rot_info"), "x_rot_speed", 0.0F);
            if (part.has("firing_mode")) {
                weaponUnit.setFiringMode(WeaponUnitData.FiringMode.valueOf(part.get("firing_mode").getAsString()));
            }
            weaponUnit.rotByAim = GsonHelper.m_13855_(part, "rot_by_aim", false);
            if (part.has("optical_sight_type")) {
                weaponUnit.setOpticalSightType(WeaponUnitData.OpticalSightType.valueOf(part.get("optical_sight_type").getAsString()));
            }
        }
        return unit;
    }

    /** {"id": "ns:weapon"} is one weapon, built by the kind its weapon JSON "type" names; {"id": "slot",
     * "multi": [...]} a multi-weapon of the listed ones. A weapon of no loaded kind (unknown, or skipped
     * as broken JSON) is a plain weapon. */
    private AbstractVehicleWeapon<?> createWeapon(WeaponUnit unit, JsonObject weapon, int index) {
        String id = GsonHelper.m_13851_(weapon, "id", String.valueOf(index));
        if (weapon.has("multi")) {
            List<AbstractVehicleWeapon<?>> subWeapons = new ArrayList<>();
            for (JsonElement sub : weapon.getAsJsonArray("multi")) {
                subWeapons.add(createWeapon(unit, sub.getAsJsonObject(), subWeapons.size()));
            }
            return new VehicleMultiWeapons(this, unit, index, subWeapons, id);
        }
        ResourceLocation weaponId = new ResourceLocation(id);
        VehicleWeaponManager weapons = CommonAssetsManager.vehicleWeaponManager();
        return weapons.createWeapon(weaponId, this, unit, index, id).orElseGet(() -> {
            BaseVehicleWeaponData data = weapons.getIndex(weaponId).map(VehicleWeaponIndex::data).orElse(null);
            if (data == null) {
                data = new BaseVehicleWeaponData();
                data.weaponId = weaponId;
            }
            return new standin.StandInVehicle.StandInWeapon(this, unit, index, data, id);
        });
    }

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
