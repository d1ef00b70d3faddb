// Stand-in for the vehicle mod's SwitchableUnit (ywzj_vehicle): a part with an on/off state.
package org.zenmerio.vehicle.vehicle.part;

import org.zenmerio.vehicle.custom.part.data.PartUnitData;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;

public class SwitchableUnit<D extends PartUnitData> extends PartUnit<D> {
    protected boolean on;

    public SwitchableUnit(int index, AbstractVehicle vehicle, D data) {
        super(index, vehicle, data);
    }

    public boolean isOn() { return on; }
    public void setOn(boolean on) { this.on = on; }
}
