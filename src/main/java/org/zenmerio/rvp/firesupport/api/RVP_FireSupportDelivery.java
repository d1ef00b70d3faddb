package org.zenmerio.rvp.firesupport.api;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.zenmerio.rvp.firesupport.server.RVP_FireSupportEndReason;
import org.zenmerio.rvp.weapon.data.RVP_WeaponData;

/** How one round of a mission reaches its aim point. */
public interface RVP_FireSupportDelivery {
    /** Where the round of this aim point starts, so the mission can keep that chunk loaded. */
    Vec3 launchPoint(Vec3 aimPoint, double inboundHeadingDegrees);

    /** Launches the round; NONE when it went, else the reason the mission ends. */
    RVP_FireSupportEndReason deliver(Round round);

    /** One round: the caller owns it; the aim point stands on the ground of its column. */
    record Round(ServerLevel level, ServerPlayer caller, RVP_WeaponData weapon, Vec3 aimPoint,
                 double inboundHeadingDegrees) {
    }
}
