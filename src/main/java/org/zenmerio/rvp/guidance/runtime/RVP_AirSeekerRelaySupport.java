/*
 * Decides whether a weapon station's target has semi-active air radar support. The target must
 * first pass the policy filter, be alive, and pass the seeker target filter. Then the radars on
 * the root weapon unit's vehicle are checked, and if none supports the target, the radars on its
 * linked relay vehicle are checked. A radar supports a target when it is on, is not restricted to
 * vehicles against a non-vehicle, and has the target in its illumination envelope. Chaff
 * additionally needs a hard lock by that same radar.
 */
package org.zenmerio.rvp.guidance.runtime;

import net.minecraft.world.entity.Entity;

import org.zenmerio.rvp.countermeasure.RVP_Decoy;
import org.zenmerio.rvp.countermeasure.RVP_EnumCountermeasureType;
import org.zenmerio.rvp.guidance.RVP_SeekerTargetFilter;
import org.zenmerio.rvp.radar.RVP_ExternalRadarLinkHelper;
import org.zenmerio.rvp.radar.RVP_RadarScanHelper;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.vehicle.part.RadarUnit;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;

/**
 * 空中雷达半主动；承载者或其显式无线中继其一支持发射数据。
 */
public final class RVP_AirSeekerRelaySupport {
    private RVP_AirSeekerRelaySupport() {
    }

    public static boolean isAvailable(WeaponUnit station, Entity target) {
        if (station == null
            || !RVP_AirSeekerPolicy.allowsTarget(target)
            || !target.m_6084_()
            || !RVP_SeekerTargetFilter.allows(station.getOwner(), station.getVehicle(), target)) {
            return false;
        }
        // The radars searched belong to the root parent unit's vehicle, not necessarily the
        // station's own vehicle.
        WeaponUnit root = station.getRootParentWeaponUnit();
        if (root == null || root.getVehicle() == null) {
            return false;
        }
        AbstractVehicle vehicle = root.getVehicle();
        if (vehicleSupports(vehicle, target)) {
            return true;
        }
        // The relay is consulted only when the carrier's own radars fail.
        AbstractVehicle relay = RVP_ExternalRadarLinkHelper.getLinkedRelayVehicle(vehicle).orElse(null);
        return relay != null && vehicleSupports(relay, target);
    }

    private static boolean vehicleSupports(AbstractVehicle vehicle, Entity target) {
        // The first supporting radar ends the search.
        for (var part : vehicle.getPartUnits()) {
            if (part instanceof RadarUnit radar && radarSupports(radar, target)) {
                return true;
            }
        }
        return false;
    }

    private static boolean radarSupports(RadarUnit radar, Entity target) {
        if (!radar.isOn() || RVP_RadarScanHelper.isVehicleOnly(radar) && !(target instanceof AbstractVehicle)) {
            return false;
        }
        boolean envelope = RVP_RadarScanHelper.isWithinIlluminationEnvelope(radar, target);
        if (target instanceof RVP_Decoy decoy && decoy.rvp$decoyType() == RVP_EnumCountermeasureType.CHAFF) {
            return RVP_AirSeekerPolicy.chaffRelayAvailable(
                envelope,
                radar.getLockedEntity() == target
            );
        }
        // Passing infrared=true makes the tracked flag irrelevant, so support reduces to the
        // envelope check alone.
        return RVP_AirSeekerPolicy.radarSupports(true, envelope, false);
    }
}
