/*
 * Records a laser hit on the target vehicle's warning receiver, keyed by the source's entity id,
 * and sends a translated action-bar message to each player passenger. warnLaserHit is the only
 * entry point; it ignores null vehicles, self-hits and targets without a receiver.
 */
package org.zenmerio.rvp.server.warn;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.vehicle.passenger.WarningReceiver;
import org.zenmerio.vehicle.vehicle.pojo.WarnType;

/**
 * A vehicle hit by a laser rangefinder is warned: its warning receiver lists the lasing vehicle
 * (a lock with info "laser") and its crew sees the laser warning on the action bar.
 */
public final class RVP_LaserWarnService {
    public static final String INFO = "laser";
    public static final String MESSAGE_KEY = "ui.rvp.laser_warning";

    private RVP_LaserWarnService() {
    }

    public static void warnLaserHit(AbstractVehicle source, AbstractVehicle target) {
        if (source == null || target == null || source == target || target.warningReceiver == null) {
            return;
        }
        // The entry reuses the radar-lock warning type and is told apart by the laser info string.
        // It is stamped with the target level's current time value.
        target.warningReceiver.targets.put(source.m_19879_(),
                new WarningReceiver.WarnTarget(WarnType.RADAR_LOCK, INFO, target.m_9236_().m_46467_()));
        for (Entity passenger : target.m_146897_()) {
            if (passenger instanceof ServerPlayer player) {
                // Passing true puts the message on the action bar. Passengers that are not server
                // players get nothing.
                player.m_5661_(Component.m_237115_(MESSAGE_KEY), true);
            }
        }
    }
}
