/*
 * Wraps a RadarUnit as a SwitchableUnit built from the radar's index, vehicle and data. Reading
 * and setting the on state both go straight to the radar, so the adapter keeps no on state of its
 * own.
 */
package org.zenmerio.rvp.util;

import org.zenmerio.vehicle.custom.part.data.PartUnitData;
import org.zenmerio.vehicle.vehicle.part.RadarUnit;
import org.zenmerio.vehicle.vehicle.part.SwitchableUnit;

/**
 * A radar unit seen as the switchable unit the vehicle mod's switch animations run on: it is on
 * while the radar is, and switching it switches the radar.
 */
public class RadarUnitSwitchableAdapter extends SwitchableUnit<PartUnitData> {
    private final RadarUnit radar;

    public RadarUnitSwitchableAdapter(RadarUnit radar) {
        super(radar.getIndex(), radar.getVehicle(), radar.getData());
        this.radar = radar;
    }

    @Override
    public boolean isOn() {
        return radar.isOn();
    }

    @Override
    public void setOn(boolean on) {
        radar.toggle(on);
    }
}
