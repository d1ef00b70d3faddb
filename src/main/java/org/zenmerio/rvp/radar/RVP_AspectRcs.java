/*
 * Keeps per-vehicle aspect factors in a concurrent map: parse fills it from each vehicle's JSON,
 * clear empties it, factors looks one up with a neutral fallback, and detectionFactor turns the
 * target's yaw and the observer's position into one factor.
 */
package org.zenmerio.rvp.radar;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;

/**
 * Radar cross-section of a vehicle by the aspect it is seen from, read from the vehicle JSON key
 * "rvp_aspect_rcs": {"front", "side", "rear", "top"} (each a factor, 1 when absent). A seeker's
 * acquire radius is scaled by the factor of the aspect it looks from.
 */
public final class RVP_AspectRcs {
    public static final String KEY = "rvp_aspect_rcs";

    /**
     * Factors of one vehicle, each at least 0.
     */
    public record Factors(float front, float side, float rear, float top) {
        public static final Factors NEUTRAL = new Factors(1.0F, 1.0F, 1.0F, 1.0F);
    }

    /**
     * Shared across threads; only parse adds or replaces entries and only clear removes them, so a
     * reload needs clear before the new parses to drop vehicles that lost the key.
     */
    private static final Map<ResourceLocation, Factors> BY_VEHICLE = new ConcurrentHashMap<>();

    private RVP_AspectRcs() {
    }

    public static void clear() {
        BY_VEHICLE.clear();
    }

    /**
     * A vehicle without the key, or with a key that is not an object, keeps no entry.
     */
    public static void parse(ResourceLocation vehicleId, JsonObject vehicleJson) {
        if (vehicleId == null || vehicleJson == null || !(vehicleJson.get(KEY) instanceof JsonObject rcs)) {
            return;
        }
        BY_VEHICLE.put(vehicleId, new Factors(
                factor(rcs, "front"), factor(rcs, "side"), factor(rcs, "rear"), factor(rcs, "top")));
    }

    public static Factors factors(ResourceLocation vehicleId) {
        return vehicleId == null ? Factors.NEUTRAL : BY_VEHICLE.getOrDefault(vehicleId, Factors.NEUTRAL);
    }

    /**
     * The horizontal aspect blends front (nose-on), side (beam) and rear (tail-on) linearly with the
     * angle off the nose; the result then blends toward top by the sine of the observer's
     * elevation. A vehicle with front 0.5, side 1 and rear 0.8 seen from 45 degrees off the nose
     * at the same height gives 0.75.
     */
    public static double detectionFactor(AbstractVehicle target, Vec3 observer) {
        Factors f = factors(target.getVehicleId());
        // Only the shared NEUTRAL instance takes this shortcut; a parsed entry with all factors 1
        // goes through the math and still yields 1.
        if (f == Factors.NEUTRAL) {
            return 1.0D;
        }
        Vec3 toObserver = observer.m_82546_(target.m_20191_().m_82399_());
        double length = toObserver.m_82553_();
        // An observer at the point the direction is measured from has no direction, so the front
        // factor is used.
        if (length <= 1.0E-6D) {
            return f.front();
        }
        double yaw = Math.toRadians(target.m_146908_());
        // The nose direction comes from the yaw in degrees: yaw 0 gives +z, yaw 90 gives -x.
        Vec3 nose = new Vec3(-Math.sin(yaw), 0.0D, Math.cos(yaw));
        double horizontal = Math.sqrt(toObserver.f_82479_ * toObserver.f_82479_ + toObserver.f_82481_ * toObserver.f_82481_);
        // Straight above or below there is no horizontal direction, so the angle is taken as 90
        // degrees (side); the cosine is clamped to -1..1 against rounding before acos.
        double offNose = horizontal <= 1.0E-6D ? 90.0D
                : Math.toDegrees(Math.acos(Mth.m_14008_(
                (nose.f_82479_ * toObserver.f_82479_ + nose.f_82481_ * toObserver.f_82481_) / horizontal, -1.0D, 1.0D)));
        double flat = offNose <= 90.0D
                ? Mth.m_14139_(offNose / 90.0D, f.front(), f.side())
                : Mth.m_14139_((offNose - 90.0D) / 90.0D, f.side(), f.rear());
        // Seen from 30 degrees above, this is 0.5, giving halfway between the flat factor and top.
        double elevation = Math.abs(toObserver.f_82480_) / length;
        return Mth.m_14139_(elevation, flat, f.top());
    }

    private static float factor(JsonObject rcs, String key) {
        JsonElement value = rcs.get(key);
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) {
            return 1.0F;
        }
        // Negative numbers become 0; values that are missing or not numbers count as 1.
        return Math.max(0.0F, value.getAsFloat());
    }
}
