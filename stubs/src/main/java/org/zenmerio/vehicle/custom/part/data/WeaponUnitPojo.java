// Stand-in for the vehicle mod's WeaponUnitPojo (ywzj_vehicle): the JSON keys of a weapon part, under WeaponUnitData.
package org.zenmerio.vehicle.custom.part.data;

public class WeaponUnitPojo extends PartUnitData {
    /** "stabilizer": the station's gun is stabilized. */
    public boolean stabilizer;
    /** "thermal_imager": the station's sight has a thermal imager. */
    @com.google.gson.annotations.SerializedName("thermal_imager")
    public boolean thermalImager;
}
