// Stand-in for the vehicle mod's DecorationUnit (ywzj_vehicle): a part with no behaviour of its own.
package org.zenmerio.vehicle.vehicle.part;

import org.zenmerio.vehicle.custom.part.data.PartUnitData;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;

public class DecorationUnit extends PartUnit<PartUnitData> {
    public DecorationUnit(int index, AbstractVehicle vehicle, PartUnitData data) {
        super(index, vehicle, data);
    }
}
