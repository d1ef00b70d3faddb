// Stand-in for the vehicle mod's TargetObstruction (ywzj_vehicle): marker for target blockers.
package org.zenmerio.vehicle.api.entity;

public interface TargetObstruction {
}
