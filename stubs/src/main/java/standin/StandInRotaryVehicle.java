// Part of the stand-in host: a plain helicopter built from a vehicle JSON of the data packs ("type" naming a
// rotary kind): its parts and seats, its "mass", "main_rotor_force" and "ceiling"; "uav" marks a native UAV.
// It flies not at all; it holds the engine, power, collective and hover state it is given.
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.ForgeRegistry;

import org.zenmerio.vehicle.custom.CommonAssetsManager;
import org.zenmerio.vehicle.entity.vehicle.RotaryWingVehicle;

/**
 * Loading the class puts TYPE in the vanilla and Forge entity registries; create builds from it
 * only when the data manager caches the id, and initData falls back to 1000 mass, 20000 rotor
 * force, 320 ceiling and no UAV for absent keys.
 */
public class StandInRotaryVehicle extends RotaryWingVehicle {
    public static final ResourceLocation TYPE_ID = new ResourceLocation("ywzj_vehicle", "standin_rotary_vehicle");
    public static final EntityType<StandInRotaryVehicle> TYPE = new EntityType<>(TYPE_ID.toString(), StandInRotaryVehicle::new, 4.0F, 3.0F, 10);

    static {
        ((MappedRegistry<EntityType<?>>) (Object) BuiltInRegistries.f_256780_).register(TYPE_ID, TYPE);
        ((ForgeRegistry<EntityType<?>>) ForgeRegistries.ENTITY_TYPES).register(TYPE_ID, TYPE);
    }

    public StandInRotaryVehicle(EntityType<?> type, Level level) {
        super(type, level);
    }

    /** A helicopter of the given id from the loaded vehicle JSON, or null when there is no such vehicle. */
    public static StandInRotaryVehicle create(Level level, ResourceLocation vehicleId) {
        if (!CommonAssetsManager.vehicleDataManager().getCache().containsKey(vehicleId)) {
            return null;
        }
        StandInRotaryVehicle vehicle = new StandInRotaryVehicle(TYPE, level);
        vehicle.setVehicleId(vehicleId);
        vehicle.initData();
        return vehicle;
    }

    /** The parts and seats as every vehicle, then the rotary JSON: "mass", "main_rotor_force", "ceiling", "uav". */
    @Override
    public void initData() {
        super.initData();
        String json = vehicleId == null ? null : CommonAssetsManager.vehicleDataManager().getCache().get(vehicleId);
        if (json == null) {
            return;
        }
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        physicsEngine.physicsInfo.mass = GsonHelper.m_13820_(root, "mass", 1000.0F);
        mainRotorForce = GsonHelper.m_13820_(root, "main_rotor_force", 20000.0F);
        ceiling = GsonHelper.m_13820_(root, "ceiling", 320.0F);
        uav = GsonHelper.m_13855_(root, "uav", false);
    }
}
