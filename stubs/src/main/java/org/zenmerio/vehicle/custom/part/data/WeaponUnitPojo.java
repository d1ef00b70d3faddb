// Stand-in for the vehicle mod's WeaponUnitPojo (ywzj_vehicle): the JSON keys of a weapon part, under WeaponUnitData.
package org.zenmerio.vehicle.custom.part.data;

public class WeaponUnitPojo extends PartUnitData {
}
