package org.zenmerio.rvp.weapon.data;

import com.google.gson.annotations.SerializedName;

/**
 * Experimental switches for visual optimizations.
 *
 * These settings are opt-in and disabled by default.
 */
public final class RVP_VisualEffectExperimentalData {
    @SerializedName("dynamic_particle_budget")
    private boolean dynamicParticleBudget = false;

    /**
     * This stays off unless the JSON sets it to true. A missing key keeps false.
     */
    public boolean isDynamicParticleBudget() {
        return dynamicParticleBudget;
    }
}
