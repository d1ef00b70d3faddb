// Stand-in for the vehicle mod's OBBEntity (ywzj_vehicle): an entity whose hit shape is a list of oriented boxes.
package org.zenmerio.vehicle.api.entity;

import java.util.List;

import org.zenmerio.vehicle.vehicle.structure.OBB;

public interface OBBEntity {
    List<OBB> getOBBs();
}
