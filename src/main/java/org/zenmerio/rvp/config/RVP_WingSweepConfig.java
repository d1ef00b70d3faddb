/*
 * Reads a vehicle's wing sweep factors and keeps only finite, positive values. NONE is the neutral
 * value, with 1 for both factors.
 */
package org.zenmerio.rvp.config;

import com.google.gson.JsonObject;

import net.minecraft.util.GsonHelper;

/**
 * The wing_sweep object of a fixed-wing vehicle: how sweeping the wings scales its drag
 * coefficients and its lift-to-drag coefficient. Missing or non-positive factors read as 1.
 */
public record RVP_WingSweepConfig(double dragKFactor, double liftToDragKFactor) {
    public static final RVP_WingSweepConfig NONE = new RVP_WingSweepConfig(1.0, 1.0);

    public static RVP_WingSweepConfig parse(JsonObject sweep) {
        return new RVP_WingSweepConfig(positive(GsonHelper.m_144742_(sweep, "drag_k_factor", 1.0)),
                positive(GsonHelper.m_144742_(sweep, "lift_to_drag_k_factor", 1.0)));
    }

    /**
     * NaN, the infinities, zero and negatives all become 1: for example, -2 gives 1.0, while 0.8
     * stays 0.8.
     */
    private static double positive(double value) {
        return Double.isFinite(value) && value > 0.0 ? value : 1.0;
    }
}
