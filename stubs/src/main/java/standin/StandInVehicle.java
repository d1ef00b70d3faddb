// Part of the stand-in host: a plain vehicle built from a vehicle JSON of the data packs: its "parts" become
// part units (weapon stations with their weapons), a part with "seat_offset" is a seat. It moves and fights
// not at all; it saves its vehicle id so a saved one loads back with the same parts.
package standin;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.MappedRegistry;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.ForgeRegistry;
import net.minecraftforge.registries.RegistryManager;

import org.zenmerio.vehicle.all.ModRegistries;
import org.zenmerio.vehicle.custom.CommonAssetsManager;
import org.zenmerio.vehicle.custom.part.PartUnitType;
import org.zenmerio.vehicle.custom.part.PartUnitTypes;
import org.zenmerio.vehicle.custom.part.data.PartUnitData;
import org.zenmerio.vehicle.custom.part.data.WeaponUnitData;
import org.zenmerio.vehicle.custom.weapon.VehicleWeaponIndex;
import org.zenmerio.vehicle.custom.weapon.data.BaseVehicleWeaponData;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.vehicle.part.PartUnit;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;
import org.zenmerio.vehicle.vehicle.weapon.AbstractVehicleWeapon;
import org.zenmerio.vehicle.vehicle.weapon.VehicleMultiWeapons;

public class StandInVehicle extends AbstractVehicle {
    public static final ResourceLocation TYPE_ID = new ResourceLocation("ywzj_vehicle", "standin_vehicle");
    public static final EntityType<StandInVehicle> TYPE = new EntityType<>(TYPE_ID.toString(), StandInVehicle::new, 3.0F, 2.0F, 10);

    static {
        ((MappedRegistry<EntityType<?>>) (Object) BuiltInRegistries.f_256780_).register(TYPE_ID, TYPE);
        ((ForgeRegistry<EntityType<?>>) ForgeRegistries.ENTITY_TYPES).register(TYPE_ID, TYPE);
    }

    public StandInVehicle(EntityType<?> type, Level level) {
        super(type, level);
    }

    /** A vehicle of the given id from the loaded vehicle JSON, or null when there is no such vehicle. */
    public static StandInVehicle create(Level level, ResourceLocation vehicleId) {
        if (!CommonAssetsManager.vehicleDataManager().getCache().containsKey(vehicleId)) {
            return null;
        }
        StandInVehicle vehicle = new StandInVehicle(TYPE, level);
        vehicle.setVehicleId(vehicleId);
        // Its display is the vehicle's own (the display of its id) until one is chosen.
        vehicle.setDisplayId(vehicleId);
        vehicle.initData();
        return vehicle;
    }

    /** Builds the parts and seats from the vehicle JSON; part types are looked up in the part type registry. */
    @Override
    public void initData() {
        partUnits.clear();
        seats.clear();
        String json = CommonAssetsManager.vehicleDataManager().getCache().get(vehicleId);
        if (json == null) {
            return;
        }
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        maxHealth = health = GsonHelper.m_13820_(root, "health", 100.0F);
        // "main_cube": [width, height, depth], the size the vehicle mod takes from the structure model.
        if (root.has("main_cube")) {
            var size = root.getAsJsonArray("main_cube");
            mainCubeOBB = new org.zenmerio.vehicle.vehicle.structure.VehicleCubeOBB(
                    size.get(0).getAsDouble(), size.get(1).getAsDouble(), size.get(2).getAsDouble());
        }
        if (!root.has("parts")) {
            return;
        }
        for (JsonElement element : root.getAsJsonArray("parts")) {
            JsonObject part = element.getAsJsonObject();
            PartUnit<?> unit = createPart(part, partUnits.size());
            if (unit == null) {
                continue;
            }
            partUnits.add(unit);
            if (unit instanceof WeaponUnit weaponUnit && part.has("weapons")) {
                for (JsonElement weapon : part.getAsJsonArray("weapons")) {
                    weaponUnit.weapons.add(createWeapon(weaponUnit, weapon.getAsJsonObject(), weaponUnit.weapons.size()));
                }
            }
            if (part.has("seat_offset")) {
                Seat seat = new Seat();
                seat.seatIndex = seats.size();
                seat.partUnit = unit;
                seat.offset = seatOffset(part);
                seats.add(seat);
            }
        }
    }

    /** A part's "seat_offset": [x, y, z] from the vehicle's origin. */
    static net.minecraft.world.phys.Vec3 seatOffset(JsonObject part) {
        var offset = part.getAsJsonArray("seat_offset");
        return new net.minecraft.world.phys.Vec3(offset.get(0).getAsDouble(), offset.get(1).getAsDouble(), offset.get(2).getAsDouble());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private PartUnit<?> createPart(JsonObject part, int index) {
        ResourceLocation typeId = new ResourceLocation(GsonHelper.m_13851_(part, "type", "ywzj_vehicle:weapon"));
        PartUnitType type = typeId.equals(PartUnitTypes.WEAPON.getId()) ? PartUnitTypes.WEAPON
                : RegistryManager.ACTIVE.getRegistry(ModRegistries.PART_UNIT_TYPE).getValue(typeId);
        if (type == null) {
            return null;
        }
        PartUnitData data = (PartUnitData) type.parseAndCreate(part).data();
        data.id = GsonHelper.m_13851_(part, "id", String.valueOf(index));
        if (data instanceof WeaponUnitData weaponData && part.has("rot_info")) {
            weaponData.rotInfo.yRotSpeed = GsonHelper.m_13820_(part.getAsJsonObject("rot_info"), "y_rot_speed", 0.0F);
        }
        PartUnit<?> unit = (PartUnit<?>) type.createUnit(index, this, data);
        if (unit instanceof WeaponUnit weaponUnit && data instanceof WeaponUnitData weaponData) {
            weaponUnit.yRotSpeed = weaponData.rotInfo.yRotSpeed;
            if (part.has("firing_mode")) {
                weaponUnit.setFiringMode(WeaponUnitData.FiringMode.valueOf(part.get("firing_mode").getAsString()));
            }
        }
        return unit;
    }

    /** {"id": "ns:weapon"} is one weapon; {"id": "slot", "multi": [...]} a multi-weapon of the listed ones. */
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
        BaseVehicleWeaponData data = CommonAssetsManager.vehicleWeaponManager().getIndex(weaponId)
                .map(VehicleWeaponIndex::data).orElse(null);
        if (data == null) {
            data = new BaseVehicleWeaponData();
            data.weaponId = weaponId;
        }
        // A weapon of a kind some mod registered (by its JSON "type") is built by that kind's factory.
        String json = CommonAssetsManager.vehicleWeaponManager().getCache().get(weaponId);
        JsonElement root = json == null ? null : JsonParser.parseString(json);
        ResourceLocation typeId = root != null && root.isJsonObject() && root.getAsJsonObject().has("type")
                ? ResourceLocation.m_135820_(root.getAsJsonObject().get("type").getAsString()) : null;
        var type = typeId == null ? null : org.zenmerio.vehicle.custom.VehicleWeaponManager.getWeaponType(typeId).orElse(null);
        if (type != null) {
            @SuppressWarnings({"unchecked", "rawtypes"})
            AbstractVehicleWeapon<?> built = (AbstractVehicleWeapon<?>) ((org.zenmerio.vehicle.custom.VehicleWeaponManager.WeaponFactory) type.factory())
                    .create(this, unit, index, data, id);
            return built;
        }
        return new StandInWeapon(this, unit, index, data, id);
    }

    /** As the vehicle mod's vehicle tick: each turning part ticks. */
    @Override
    public void m_8119_() {
        super.m_8119_();
        for (PartUnit<?> part : List.copyOf(partUnits)) {
            if (part instanceof org.zenmerio.vehicle.vehicle.part.RotatableUnit<?> unit) {
                unit.tick();
            }
        }
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        if (vehicleId != null) {
            tag.m_128359_("VehicleId", vehicleId.toString());
        }
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        if (tag.m_128441_("VehicleId")) {
            vehicleId = new ResourceLocation(tag.m_128461_("VehicleId"));
            initData();
        }
    }

    /** A weapon of the stand-in vehicle: it holds its data and ammo and fires nothing. */
    public static class StandInWeapon extends AbstractVehicleWeapon<BaseVehicleWeaponData> {
        public StandInWeapon(AbstractVehicle vehicle, WeaponUnit unit, int index, BaseVehicleWeaponData data, String serializeId) {
            super(vehicle, unit, index, data, serializeId);
        }
    }
}
