/*
 * Puts a newly deployed rotary-wing UAV into automatic hover on the server and keeps it there on
 * each tick. initializeDeployment starts the engine, sets full power and a collective estimated
 * from mass, rotor force, drag, height and ceiling, then runs tick once. tick ends any loiter. It
 * turns off hover that it set itself when the UAV is dock-locked or carries a live riding driver;
 * otherwise it turns hover back on and marks it with a persistent-data key.
 */
package org.zenmerio.rvp.uav;

import net.minecraft.world.entity.LivingEntity;

import org.zenmerio.rvp.event.RVP_AutoCollectiveHandler;
import org.zenmerio.rvp.helidock.RVP_HeliDockManager;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.entity.vehicle.RotaryWingVehicle;

/** Places a newly deployed UAV directly into a stable collective-managed hover. */
public final class RVP_DeployableUavHoverService {
    /**
     * Records that hover was turned on here, so tick only turns off hover it set itself.
     */
    private static final String AUTO_HOVER_KEY = "rvpDeployableAutoHover";
    private RVP_DeployableUavHoverService() {
    }

    public static void initializeDeployment(RotaryWingVehicle child) {
        if (child.m_9236_().m_5776_() || child.isDestroyed() || child.m_213877_()) {
            return;
        }
        child.toggleEngine(true);
        child.setPower(100.0F);
        child.setCollectivePitch(initialCollectivePitch(child.physicsEngine.physicsInfo.mass,
                child.mainRotorForce, child.physicsEngine.physicsInfo.friction,
                child.m_20186_(), child.ceiling));
        tick(child);
    }

    public static void tick(AbstractVehicle vehicle) {
        if (!(vehicle instanceof RotaryWingVehicle uav)
                || uav.m_9236_().m_5776_()
                || !RVP_LinkedUavStateTable.isDeployableUavInstance(uav)) {
            return;
        }
        if (uav.isDestroyed() || uav.m_213877_() || !uav.m_6084_()) {
            return;
        }
        // An active loiter is stopped, removed and cleared from persistent data before hover runs,
        // so it does not stay recorded.
        if (RVP_UavLoiterManager.get(uav.m_20148_()) != null) {
            RVP_UavLoiterTickService.stopLoiterAndResetControls(uav);
            RVP_UavLoiterManager.remove(uav.m_20148_());
            RVP_UavLoiterManager.clearPersistent(uav);
        }
        boolean managedHover = uav.getPersistentData().m_128471_(AUTO_HOVER_KEY);
        boolean reserved = RVP_HeliDockManager.isControlLocked(uav.m_20148_());
        LivingEntity pilot = uav.getDriver();
        // A driver counts as human control only while its m_6084_ is true and its m_20202_ is this
        // UAV.
        boolean humanControlled = pilot != null && pilot.m_6084_() && pilot.m_20202_() == uav;
        if (reserved || humanControlled) {
            if (managedHover) {
                RVP_AutoCollectiveHandler.setHoverMode(uav, false);
                uav.getPersistentData().m_128473_(AUTO_HOVER_KEY);
            }
            return;
        }
        // Turns hover back on when the flag is missing or hoverMode was switched off, after
        // resetting controls and setting yRot to m_146908_.
        if (!managedHover || !uav.hoverMode) {
            uav.controlUnit.reset();
            uav.controlUnit.yRot = uav.m_146908_();
            uav.toggleEngine(true);
            RVP_AutoCollectiveHandler.setHoverMode(uav, true);
            uav.getPersistentData().m_128379_(AUTO_HOVER_KEY, true);
        }
    }

    /** Collective percentage that balances the weight; full collective when it can't be computed. */
    static float initialCollectivePitch(double mass,
                                        double upwardForce,
                                        double drag,
                                        double altitude,
                                        double ceiling) {
        // Any non-finite input, non-positive mass or force, negative drag, or a ceiling of 64 or
        // less falls back to full collective. The ceiling rule also keeps the later divisor
        // ceiling - 64 positive.
        if (!Double.isFinite(mass) || mass <= 0.0
                || !Double.isFinite(upwardForce) || upwardForce <= 0.0
                || !Double.isFinite(drag) || drag < 0.0
                || !Double.isFinite(altitude) || !Double.isFinite(ceiling)
                || ceiling <= 64.0) {
            return 100.0F;
        }
        // Below 64 the factor is 1. Above that it is the fifth root of the share of height left up
        // to the ceiling: ceiling 264 at altitude 164 gives 0.5^0.2 ≈ 0.871, and at or above the
        // ceiling it is 0.
        double availableSpeed = altitude < 64.0
                ? 1.0
                : Math.pow(Math.max(0.0, ceiling - altitude)
                / (ceiling - 64.0),
                0.2);
        // With drag 40 and mass 1 this gives 0.9; large drag makes it negative, and the next check
        // then returns full collective.
        double retainedSpeed = 1.0 - drag / mass / 400.0;
        double availableForce = upwardForce * availableSpeed * retainedSpeed;
        if (availableForce <= 0.0) {
            return 100.0F;
        }
        // Weight at 9.8. For example, mass 1000, force 20000, drag 0 and altitude under 64 give
        // 100 × 9800 / 20000 = 49 percent, and the result is capped at 100.
        double commandedForce = mass * 9.800000190734863;
        return (float) Math.min(100.0, 100.0 * commandedForce / availableForce);
    }
}
