// Part of the stand-in host: a plain vehicle built from a vehicle JSON of the data packs (the vehicle mod's
// AbstractVehicle builds, ticks and damages it). Vehicles of the data packs come out as the kind their JSON
// "type" names (fromData): ywzj_vehicle:land_vehicle tracked, ywzj_vehicle:wheeled_vehicle wheeled,
// ywzj_vehicle:fixed_wing_vehicle fixed-wing, a rotary type a helicopter, else this plain vehicle.
package standin;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.MappedRegistry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.ForgeRegistry;

import org.zenmerio.vehicle.custom.CommonAssetsManager;
import org.zenmerio.vehicle.custom.weapon.data.BaseVehicleWeaponData;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.entity.vehicle.FixedWingVehicle;
import org.zenmerio.vehicle.entity.vehicle.TrackedVehicle;
import org.zenmerio.vehicle.entity.vehicle.WheeledVehicle;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;
import org.zenmerio.vehicle.vehicle.weapon.AbstractVehicleWeapon;

/**
 * Entity types for the plain vehicle and the tracked, wheeled and fixed-wing kinds go into both
 * the vanilla and the Forge entity registries as the class loads. fromData and create look the id
 * up in the vehicle data manager and return null when its cache lacks it; otherwise they build the
 * entity from the chosen type, set its id and run initData.
 */
public class StandInVehicle extends AbstractVehicle {
    public static final ResourceLocation TYPE_ID = new ResourceLocation("ywzj_vehicle", "standin_vehicle");
    public static final EntityType<StandInVehicle> TYPE = register(TYPE_ID, new EntityType<>(TYPE_ID.toString(), StandInVehicle::new, 3.0F, 2.0F, 10));
    public static final EntityType<TrackedVehicle> TRACKED_TYPE = register(new ResourceLocation("ywzj_vehicle", "tracked_vehicle"),
            new EntityType<>("ywzj_vehicle:tracked_vehicle", TrackedVehicle::new, 3.0F, 2.0F, 10));
    public static final EntityType<WheeledVehicle> WHEELED_TYPE = register(new ResourceLocation("ywzj_vehicle", "wheeled_vehicle"),
            new EntityType<>("ywzj_vehicle:wheeled_vehicle", WheeledVehicle::new, 3.0F, 2.0F, 10));
    public static final EntityType<FixedWingVehicle> FIXED_WING_TYPE = register(new ResourceLocation("ywzj_vehicle", "fixed_wing_vehicle"),
            new EntityType<>("ywzj_vehicle:fixed_wing_vehicle", FixedWingVehicle::new, 4.0F, 2.0F, 10));

    private static <T extends AbstractVehicle> EntityType<T> register(ResourceLocation id, EntityType<T> type) {
        ((MappedRegistry<EntityType<?>>) (Object) BuiltInRegistries.f_256780_).register(id, type);
        ((ForgeRegistry<EntityType<?>>) ForgeRegistries.ENTITY_TYPES).register(id, type);
        return type;
    }

    public StandInVehicle(EntityType<?> type, Level level) {
        super(type, level);
    }

    /** A plain vehicle of the given id from the loaded vehicle JSON, or null when there is no such vehicle. */
    public static StandInVehicle create(Level level, ResourceLocation vehicleId) {
        return create(TYPE, level, vehicleId);
    }

    /** A vehicle of the given id as the kind its JSON "type" names, or null when there is no such vehicle. */
    public static AbstractVehicle fromData(Level level, ResourceLocation vehicleId) {
        String type = CommonAssetsManager.vehicleDataManager().getVehicleData(vehicleId).map(data -> data.type).orElse(null);
        if (type != null && type.contains("rotary")) {
            return StandInRotaryVehicle.create(level, vehicleId);
        }
        EntityType<? extends AbstractVehicle> kind = type == null ? TYPE : type.endsWith(":land_vehicle") ? TRACKED_TYPE
                : type.endsWith(":wheeled_vehicle") ? WHEELED_TYPE : type.endsWith(":fixed_wing_vehicle") ? FIXED_WING_TYPE : TYPE;
        return create(kind, level, vehicleId);
    }

    private static <T extends AbstractVehicle> T create(EntityType<T> type, Level level, ResourceLocation vehicleId) {
        if (!CommonAssetsManager.vehicleDataManager().getCache().containsKey(vehicleId)) {
            return null;
        }
        T vehicle = type.m_20615_(level);
        vehicle.setVehicleId(vehicleId);
        vehicle.initData();
        return vehicle;
    }

    /** A weapon of no weapon kind a mod registered: it holds its data and ammo and fires nothing. */
    public static class StandInWeapon extends AbstractVehicleWeapon<BaseVehicleWeaponData> {
        public StandInWeapon(AbstractVehicle vehicle, WeaponUnit unit, int index, BaseVehicleWeaponData data, String serializeId) {
            super(vehicle, unit, index, data, serializeId);
        }
    }
}
