/*
 * Parses an active-ECM module's two jamming radii from JSON, defaulting to 64 for ammo and 0 for
 * vehicles.
 */
package org.zenmerio.rvp.vehicle;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import net.minecraft.util.GsonHelper;

import org.jetbrains.annotations.Nullable;

/** Immutable active-ECM module of a bone: jamming radii against ammo and vehicles, in blocks. */
public record BoneEcmActiveConfig(double ammoJamRadius, double vehicleJamRadius) {
    /** Null when the element is not an object, a radius is not finite or below 0, or both are 0. */
    public static @Nullable BoneEcmActiveConfig parse(@Nullable JsonElement element) {
        if (element == null || !element.isJsonObject()) return null;
        JsonObject object = element.getAsJsonObject();
        try {
            // With these defaults, a module with neither key jams ammo within 64 blocks and no
            // vehicles. A module giving only vehicle_jam_radius 30 still jams ammo at 64.
            double ammo = GsonHelper.m_144742_(object, "ammo_jam_radius", 64D);
            double vehicle = GsonHelper.m_144742_(object, "vehicle_jam_radius", 0D);
            // NaN, infinities and negatives are rejected, as is a module that would jam nothing.
            if (!Double.isFinite(ammo) || !Double.isFinite(vehicle) || ammo < 0D || vehicle < 0D
                    || ammo == 0D && vehicle == 0D) return null;
            return new BoneEcmActiveConfig(ammo, vehicle);
        } catch (JsonParseException exception) {
            return null;
        }
    }
}
