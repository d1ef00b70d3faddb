// Stand-in for the vehicle mod's TrackedVehicleDisplayPojo (ywzj_vehicle): tracked vehicle display JSON, filled by Gson.
package org.zenmerio.vehicle.client.resource.vehicle;

import com.google.gson.JsonObject;

public class TrackedVehicleDisplayPojo extends VehicleDisplayPojo {
    /** Track settings, kept as raw JSON. */
    public JsonObject trackConfig;
}
