package org.zenmerio.rvp.client.state;

import org.zenmerio.rvp.ext.PartUnitDataExt;
import org.zenmerio.vehicle.custom.part.data.PartUnitData;
import org.zenmerio.vehicle.vehicle.LocalVehiclePlayer;
import org.zenmerio.vehicle.vehicle.part.PartUnit;

public final class RVP_ViewRestriction {
	private RVP_ViewRestriction() {
	}

	/** True only while the local player is inside a seat whose part forbids cockpit viewing. */
	public static boolean isCockpitViewBlocked() {
		LocalVehiclePlayer lvp = LocalVehiclePlayer.instance;
		// Not being in a seat with a part never blocks the view.
		if (lvp == null || lvp.seat == null || lvp.seat.partUnit == null)
			return false;

		PartUnit<?> partUnit = lvp.seat.partUnit;
		PartUnitData data = partUnit.getData();
		// Part data without the extension counts as not blocked.
		return data instanceof PartUnitDataExt ext && ext.ywzj_rvp$isNoCockpitView();
	}
}
