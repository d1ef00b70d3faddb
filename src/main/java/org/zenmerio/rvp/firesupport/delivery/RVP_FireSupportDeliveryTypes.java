/*
 * Maps each delivery type id to a factory that reads the type's JSON data into a record and builds
 * a delivery from it. The order of use is: get for the type, parse on its data (reporting bad
 * fields to the collector), then create on the parsed record. launchPoint and deliver then place
 * and fire one round. Both delivery kinds compute a start point behind and above the aim point and
 * share launch, which spawns the weapon's projectile flying straight at the aim point.
 */
package org.zenmerio.rvp.firesupport.delivery;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.rvp.entity.projectile.RVP_BaseBullet;
import org.zenmerio.rvp.firesupport.api.RVP_FireSupportDelivery;
import org.zenmerio.rvp.firesupport.api.RVP_FireSupportDeliveryFactory;
import org.zenmerio.rvp.firesupport.api.RVP_FireSupportProblemCollector;
import org.zenmerio.rvp.firesupport.server.RVP_FireSupportEndReason;
import org.zenmerio.rvp.weapon.core.RVP_ProjectileEntityFactory;
import org.zenmerio.rvp.weapon.data.RVP_EnumWeaponKind;
import org.zenmerio.rvp.weapon.data.RVP_WeaponData;
import org.zenmerio.vehicle.custom.CommonAssetsManager;

/**
 * The delivery types a fire-support munition weapon names by "type":
 * <ul>
 * <li>rvp:artillery: the round comes down on the aim point from spawn_height_m above it, at
 * descent_angle_deg from the horizontal along the inbound heading, at speed_mps (0: the weapon's
 * own muzzle speed);</li>
 * <li>rvp:air_launched_projectile: the aircraft (a loaded vehicle id) launches the round from
 * altitude_m above the aim point, standoff_m short of it along the inbound heading, at speed_mps.</li>
 * </ul>
 */
public final class RVP_FireSupportDeliveryTypes {
    public static final ResourceLocation ARTILLERY = new ResourceLocation("rvp", "artillery");
    public static final ResourceLocation AIR_LAUNCHED_PROJECTILE = new ResourceLocation("rvp", "air_launched_projectile");

    public record ArtilleryData(double spawnHeightM, double descentAngleDeg, double speedMps) {
    }

    public record AirLaunchedProjectileData(ResourceLocation aircraftId, double altitudeM, double standoffM, double speedMps) {
    }

    /**
     * The map is fixed when the class loads; each Factory ties one data record class to its parser
     * and to the delivery built from that record.
     */
    private static final Map<ResourceLocation, RVP_FireSupportDeliveryFactory> FACTORIES = Map.of(
            ARTILLERY, new Factory<>(ArtilleryData.class, RVP_FireSupportDeliveryTypes::parseArtillery, Artillery::new),
            AIR_LAUNCHED_PROJECTILE, new Factory<>(AirLaunchedProjectileData.class, RVP_FireSupportDeliveryTypes::parseAir, Air::new));

    private RVP_FireSupportDeliveryTypes() {
    }

    @Nullable
    public static RVP_FireSupportDeliveryFactory get(ResourceLocation type) {
        // The null check is needed because maps made by Map.of throw on a null key lookup.
        return type == null ? null : FACTORIES.get(type);
    }

    private static ArtilleryData parseArtillery(Reader reader) {
        // The defaults are a 96 m height, a 70-degree descent and 250 m/s. Out-of-range values are
        // reported and replaced by these defaults.
        return new ArtilleryData(
                reader.number("spawn_height_m", 96.0D, 8.0D, 512.0D),
                reader.number("descent_angle_deg", 70.0D, 10.0D, 90.0D),
                reader.number("speed_mps", 250.0D, 0.0D, 4000.0D));
    }

    @Nullable
    private static AirLaunchedProjectileData parseAir(Reader reader) {
        ResourceLocation aircraft = reader.location("aircraft");
        // An unusable aircraft id makes the whole data unusable, and the number fields are then
        // neither read nor reported.
        if (aircraft == null) {
            return null;
        }
        return new AirLaunchedProjectileData(aircraft,
                reader.number("altitude_m", 120.0D, 8.0D, 512.0D),
                reader.number("standoff_m", 64.0D, 0.0D, 2048.0D),
                reader.number("speed_mps", 200.0D, 0.0D, 4000.0D));
    }

    /** Artillery: from above, at the descent angle. */
    private record Artillery(ArtilleryData data) implements RVP_FireSupportDelivery {
        @Override
        public Vec3 launchPoint(Vec3 aimPoint, double inboundHeadingDegrees) {
            // The horizontal distance is the height over the tangent of the descent angle: 96 m at
            // 70 degrees starts about 34.9 m back, and at 90 degrees the distance is effectively
            // zero, so the round starts straight above the aim point.
            double back = data.spawnHeightM() / Math.tan(Math.toRadians(data.descentAngleDeg()));
            return behind(aimPoint, inboundHeadingDegrees, back, data.spawnHeightM());
        }

        @Override
        public RVP_FireSupportEndReason deliver(Round round) {
            return launch(round, launchPoint(round.aimPoint(), round.inboundHeadingDegrees()), data.speedMps());
        }
    }

    /** Air launch: from the aircraft's release point; the aircraft must be a loaded vehicle. */
    private record Air(AirLaunchedProjectileData data) implements RVP_FireSupportDelivery {
        @Override
        public Vec3 launchPoint(Vec3 aimPoint, double inboundHeadingDegrees) {
            // Standoff and altitude are used directly, so by default the release point is 64 m
            // back and 120 m up, and the round dives along the line to the aim point.
            return behind(aimPoint, inboundHeadingDegrees, data.standoffM(), data.altitudeM());
        }

        @Override
        public RVP_FireSupportEndReason deliver(Round round) {
            // Only the aircraft's vehicle data is checked to exist; the round itself is launched
            // exactly as for artillery, and no aircraft entity is spawned here.
            if (CommonAssetsManager.vehicleDataManager().getVehicleData(data.aircraftId()).isEmpty()) {
                return RVP_FireSupportEndReason.AIRCRAFT_SPAWN_FAILED;
            }
            return launch(round, launchPoint(round.aimPoint(), round.inboundHeadingDegrees()), data.speedMps());
        }
    }

    /**
     * The point `back` metres before the aim point along the heading (0 = north, 90 = east) and
     * `up` metres above it.
     */
    private static Vec3 behind(Vec3 aimPoint, double headingDegrees, double back, double up) {
        double heading = Math.toRadians(headingDegrees);
        // With Minecraft's north as -z and east as +x, heading 0 puts the point `back` metres to
        // the south (+z) and heading 90 puts it to the west (-x), so the round travels along the
        // heading toward the aim point.
        return aimPoint.m_82520_(-Math.sin(heading) * back, up, Math.cos(heading) * back);
    }

    /** Spawns the weapon's projectile at `from`, flying straight at the aim point. */
    private static RVP_FireSupportEndReason launch(RVP_FireSupportDelivery.Round round, Vec3 from, double speedMps) {
        RVP_WeaponData weapon = round.weapon();
        RVP_EnumWeaponKind kind = weapon.getWeaponKind();
        // Speeds are per tick: 250 m/s becomes 12.5 per tick at 20 ticks a second, and a speed of
        // 0 falls back to the weapon's muzzle speed for its kind.
        double speed = speedMps > 0.0D ? speedMps / 20.0D : weapon.resolveMuzzleSpeed(kind);
        Vec3 path = round.aimPoint().m_82546_(from);
        // A start point that sits on the aim point gives no direction to fly, so it is refused
        // before any entity is made.
        if (path.m_82556_() < 1.0E-6D) {
            return RVP_FireSupportEndReason.TRAJECTORY_UNREACHABLE;
        }
        RVP_BaseBullet projectile = RVP_ProjectileEntityFactory.create(kind, null, round.level(), weapon);
        if (projectile == null) {
            return RVP_FireSupportEndReason.DELIVERY_FAILED;
        }
        // Velocity and rotation both come from the same path vector, so the round spawns facing
        // along its flight.
        Vec3 velocity = path.m_82541_().m_82490_(speed);
        RVP_BaseBullet.AimRot rot = RVP_BaseBullet.AimRot.of(velocity);
        projectile.initFromWeapon(weapon, kind, round.caller(), null, from, rot, velocity);
        projectile.finalizeSpawnOrientation(rot);
        // The orientation is finalized before the entity is added to the level, and a refused add
        // is reported as DELIVERY_FAILED.
        return round.level().m_7967_(projectile) ? RVP_FireSupportEndReason.NONE : RVP_FireSupportEndReason.DELIVERY_FAILED;
    }

    /** A factory over one data record type. */
    private record Factory<D>(Class<D> type, Function<Reader, D> parser, Function<D, RVP_FireSupportDelivery> maker)
            implements RVP_FireSupportDeliveryFactory {
        @Override
        public Object parse(JsonObject data, RVP_FireSupportProblemCollector problems, String key) {
            // The parser may return null, as the air parser does without an aircraft, and the
            // factory contract treats that as unusable data.
            return parser.apply(new Reader(data, problems, key));
        }

        @Override
        public RVP_FireSupportDelivery create(Object data) {
            // Data of another type, such as ArtilleryData handed to the air factory, or null data
            // gives null instead of a cast error.
            return type.isInstance(data) ? maker.apply(type.cast(data)) : null;
        }
    }

    /** Reads fields of a data object, reporting wrong ones and falling back to the default. */
    private record Reader(JsonObject json, RVP_FireSupportProblemCollector problems, String key) {
        double number(String field, double fallback, double min, double max) {
            JsonElement element = json.get(field);
            // A missing field or a JSON null takes the fallback without a report; only values that
            // are present but wrong are reported.
            if (element == null || element.isJsonNull()) {
                return fallback;
            }
            try {
                double value = element.getAsDouble();
                // Non-numbers that make getAsDouble throw, non-finite values and values outside
                // min..max all reach the report: spawn_height_m 600 is logged as outside
                // 8.0..512.0, and 96.0 is used instead.
                if (Double.isFinite(value) && value >= min && value <= max) {
                    return value;
                }
            } catch (RuntimeException ignored) {
                // Reported below like an out-of-range value.
            }
            problems.report(key, field, "expected a number in " + min + ".." + max + ", using " + fallback);
            return fallback;
        }

        @Nullable
        ResourceLocation location(String field) {
            JsonElement element = json.get(field);
            ResourceLocation location = null;
            // A missing field, a value that is not a primitive, or text for which m_135820_ gives
            // null is reported, and null is returned.
            if (element != null && element.isJsonPrimitive()) {
                location = ResourceLocation.m_135820_(element.getAsString().trim());
            }
            if (location == null) {
                problems.report(key, field, "expected a resource location");
            }
            return location;
        }
    }
}
