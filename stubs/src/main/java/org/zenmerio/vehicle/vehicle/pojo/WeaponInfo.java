// Stand-in for the vehicle mod's WeaponInfo (ywzj_vehicle): one weapon entry of a weapon station, filled from JSON.
package org.zenmerio.vehicle.vehicle.pojo;

public class WeaponInfo {
}
