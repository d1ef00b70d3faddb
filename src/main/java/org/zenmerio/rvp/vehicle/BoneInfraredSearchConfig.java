/*
 * Describes an infrared search cone for one bone. parse() builds it from JSON or returns null.
 * contains() tests whether a target offset falls inside the range and the angle limits.
 * direction() turns a yaw and pitch into a world vector. Mount ties a config to a bone name and
 * module type, and origin() supplies the point that offsets are measured from.
 */
package org.zenmerio.rvp.vehicle;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.util.GsonHelper;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.vehicle.part.PartUnit;

/** Immutable INFRARED matcher for one bone. */
public record BoneInfraredSearchConfig(double range, double yawHalfAngle, double minPitch, double maxPitch) {
    /**
     * Invalid input gives null rather than a default, so a bone with a bad block has no infrared
     * search at all.
     */
    public static @Nullable BoneInfraredSearchConfig parse(@Nullable JsonElement element) {
        if (element == null || !element.isJsonObject()) return null;
        JsonObject object = element.getAsJsonObject();
        double range = GsonHelper.m_144742_(object, "range", 0D);
        double yaw = GsonHelper.m_144742_(object, "yaw_half_angle", 180D);
        double minPitch = GsonHelper.m_144742_(object, "min_pitch", -90D);
        double maxPitch = GsonHelper.m_144742_(object, "max_pitch", 90D);
        if (!Double.isFinite(range) || range <= 0D) return null;
        // The yaw half-angle must lie in (0, 180]; 180 covers the full circle.
        if (!Double.isFinite(yaw) || yaw <= 0D || yaw > 180D) return null;
        if (!Double.isFinite(minPitch) || !Double.isFinite(maxPitch) || minPitch < -90D || maxPitch > 90D || minPitch >= maxPitch) return null;
        return new BoneInfraredSearchConfig(range, yaw, minPitch, maxPitch);
    }

    /**
     * The comparisons are exact, so only the default values, or the same values written out, skip
     * the angle test.
     */
    public boolean isOmnidirectional() {
        return yawHalfAngle == 180D && minPitch == -90D && maxPitch == 90D;
    }

    /**
     * The offset runs from the origin to the target, and the inverse rotation brings it into the
     * bone's local frame.
     */
    public boolean contains(Vec3 offset, Quaternionf inverseWorldRotation) {
        double distanceSq = offset.m_82556_();
        if (distanceSq > range * range) return false;
        // A zero offset would have no defined direction, so it is accepted as soon as the range
        // check passes.
        if (isOmnidirectional() || distanceSq == 0D) return true;
        Vector3f local = inverseWorldRotation.transform(offset.m_252839_());
        // Yaw is measured from local +z toward +x, and pitch is positive when local y is negative.
        // Example: local (1, -1, 0) gives yaw 90 and pitch 45.
        double yaw = Math.toDegrees(Math.atan2(local.x, local.z));
        double pitch = Math.toDegrees(Math.atan2(-local.y, Math.hypot(local.x, local.z)));
        // The tolerance lets targets exactly on a limit pass despite float rounding.
        double epsilon = 1.0E-4D;
        return Math.abs(yaw) <= yawHalfAngle + epsilon && pitch >= minPitch - epsilon && pitch <= maxPitch + epsilon;
    }

    /**
     * The yaw is negated before use, so yaw 90 and pitch 0 give local (-1, 0, 0) before rotation.
     * Pitch 30 gives local y = -0.5.
     */
    public static Vec3 direction(Quaternionf worldRotation, double yaw, double pitch) {
        double yawRad = Math.toRadians(-yaw);
        double pitchRad = Math.toRadians(pitch);
        return new Vec3(worldRotation.transform(new Vector3f(
                (float)(Math.sin(yawRad) * Math.cos(pitchRad)),
                (float)(-Math.sin(pitchRad)),
                (float)(Math.cos(yawRad) * Math.cos(pitchRad)))));
    }

    /** An INFRARED search config bound to a vehicle bone. */
    public record Mount(String bone, BoneModuleType type, BoneInfraredSearchConfig config) {
        /**
         * A missing bone part does not fail; the fallback below is used instead.
         */
        public Vec3 origin(AbstractVehicle vehicle) {
            PartUnit<?> part = vehicle.getPartUnit(bone).orElse(null);
            // Without a part the vehicle center is used as a fallback.
            return part != null ? part.worldPivotPosition() : vehicle.m_20191_().m_82399_();
        }
    }
}
