// Stand-in for the vehicle mod's WeaponUnitPojo (ywzj_vehicle): weapon unit json pojo.
package org.zenmerio.vehicle.custom.part.data;

public class WeaponUnitPojo {
}
