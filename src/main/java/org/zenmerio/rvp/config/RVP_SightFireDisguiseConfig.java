/*
 * Holds a weapon part's rvp_sight_fire_disguise settings, filled in by Gson through the
 * SerializedName keys. Gson uses the implicit no-argument constructor, so a key left out of the
 * JSON keeps its field's default.
 */
package org.zenmerio.rvp.config;

import com.google.gson.annotations.SerializedName;

/**
 * rvp_sight_fire_disguise of a weapon part: shots may start from the optical sight while the sight
 * is within max_distance of the vehicle, and the scope camera is lowered by the compensation.
 */
public class RVP_SightFireDisguiseConfig {
    @SerializedName("max_distance")
    private double maxDistance = 16.0D;
    @SerializedName("camera_depression_compensation_deg")
    private float cameraDepressionCompensationDeg = 0.0F;

    public double maxDistance() { return maxDistance; }
    public float cameraDepressionCompensationDeg() { return cameraDepressionCompensationDeg; }
}
