/*
 * Applies a server radar power sync by finding the vehicle by entity id in the client level, then
 * its radar part by id. The radar is toggled only when its current state differs from the message,
 * and a missing level, entity or part leaves everything unchanged.
 */
package org.zenmerio.rvp.client.state;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

import org.zenmerio.rvp.network.S2CRadarPowerSync;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.vehicle.part.RadarUnit;

/**
 * 应用服务端同步的雷达电源开关状态。
 */
public final class RVP_ClientRadarPowerState {
    private RVP_ClientRadarPowerState() {
    }

    public static void apply(S2CRadarPowerSync msg) {
        var minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) return;
        Entity entity = minecraft.f_91073_.m_6815_(msg.entityId);
        if (!(entity instanceof AbstractVehicle vehicle)) return;
        vehicle.getPartUnit(msg.radarId).ifPresent(part -> {
            if (part instanceof RadarUnit radar && radar.isOn() != msg.on) {
                radar.toggle(msg.on);
            }
        });
    }
}
