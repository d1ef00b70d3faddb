// Stand-in for the vehicle mod's SightObstruction (ywzj_vehicle): marker for sight blockers.
package org.zenmerio.vehicle.api.entity;

public interface SightObstruction {
}
