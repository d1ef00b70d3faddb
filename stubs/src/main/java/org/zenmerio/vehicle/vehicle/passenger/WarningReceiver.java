// Stand-in for the vehicle mod's WarningReceiver (ywzj_vehicle): radar warning targets keyed by entity id.
package org.zenmerio.vehicle.vehicle.passenger;

import java.util.HashMap;
import java.util.Map;

import org.zenmerio.vehicle.vehicle.pojo.WarnType;

public class WarningReceiver {
    public final Map<Integer, WarnTarget> targets = new HashMap<>();

    public record WarnTarget(WarnType warnType, String info, long receivedTime) { }
}
