/*
 * Adds three Gson-read fields to PartUnitData and exposes them through PartUnitDataExt and
 * RadarUnitDataExt, which other code reaches by casting the part data to those interfaces.
 */
package org.zenmerio.rvp.mixin;

import com.google.gson.annotations.SerializedName;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.zenmerio.rvp.ext.PartUnitDataExt;
import org.zenmerio.rvp.ext.RadarUnitDataExt;
import org.zenmerio.vehicle.custom.part.data.PartUnitData;

/**
 * Extra keys of any part's JSON. Radar parts are read into PartUnitData too, so the radar key
 * lives here as well.
 */
@Mixin(value = PartUnitData.class, remap = false)
public class PartUnitDataMixin implements PartUnitDataExt, RadarUnitDataExt {
    @SerializedName("rvp_no_cockpit_view")
    @Unique
    private boolean ywzj_rvp$noCockpitView;

    /** "phase" marks a phased-array radar; null when the key is absent. */
    @SerializedName("rvp_scan_animation_mode")
    @Unique
    private String ywzj_rvp$scanAnimationMode;

    /** The radar sees vehicles only; false when the key is absent. */
    @SerializedName("rvp_vehicle_only")
    @Unique
    private boolean ywzj_rvp$vehicleOnly;

    @Override
    public boolean ywzj_rvp$isNoCockpitView() {
        return ywzj_rvp$noCockpitView;
    }

    @Override
    public String ywzj_rvp$getScanAnimationMode() {
        return ywzj_rvp$scanAnimationMode;
    }

    @Override
    public boolean ywzj_rvp$isVehicleOnly() {
        return ywzj_rvp$vehicleOnly;
    }
}
