package org.zenmerio.rvp.client.resource.vehicle;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.vehicle.client.resource.vehicle.BaseDisplay;
import org.zenmerio.vehicle.client.resource.vehicle.VehicleBedrockModel;

/**
 * Implemented by displays whose model is built on demand. getLoadedModel may return null.
 */
public interface RVP_DeferredDisplay {
    @Nullable
    VehicleBedrockModel getLoadedModel();

    /**
     * Returns the loaded model of a deferred display, or the regular model of any other display.
     */
    @Nullable
    static VehicleBedrockModel loadedModel(BaseDisplay display) {
        // Lets callers query any display without checking whether it is deferred.
        return display instanceof RVP_DeferredDisplay deferred ? deferred.getLoadedModel() : display.getModel();
    }
}
