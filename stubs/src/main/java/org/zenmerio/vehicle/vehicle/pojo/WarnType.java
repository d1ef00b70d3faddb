// Stand-in for the vehicle mod's WarnType (ywzj_vehicle): kinds of radar warning.
package org.zenmerio.vehicle.vehicle.pojo;

public enum WarnType {
    RADAR_SEARCH,
    RADAR_LOCK,
    MISSILE_LAUNCH
}
