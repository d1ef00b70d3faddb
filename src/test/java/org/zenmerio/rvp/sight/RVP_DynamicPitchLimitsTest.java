/*
 * Checks that a weapon's getXRotMax limit is recomputed each tick from its yaw and from whether
 * the operator's scope is open. SightData supplies the rear-block and sight settings through
 * WeaponUnitDataExt. The gun is appended to a spawned vehicle's part list, and each step sets the
 * yaw or the scope state, ticks once, then reads the limit.
 */
package org.zenmerio.rvp.sight;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import com.google.gson.Gson;

import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;
import org.zenmerio.rvp.config.RVP_RearDepressionBlockConfig;
import org.zenmerio.rvp.config.RVP_SightFireDisguiseConfig;
import org.zenmerio.rvp.config.RVP_ThermalImagerType;
import org.zenmerio.rvp.ext.WeaponUnitDataExt;
import org.zenmerio.vehicle.custom.part.data.WeaponUnitData;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;

import standin.StandInHost;
import standin.StandInVehicle;

class RVP_DynamicPitchLimitsTest {
    /** The weapon part data as the mod's mixin extends it, with a rear block and a scope compensation. */
    static class SightData extends WeaponUnitData implements WeaponUnitDataExt {
        /**
         * Depression is blocked within 30 degrees of straight back and returns over a further
         * 20-degree blend.
         */
        final RVP_RearDepressionBlockConfig rear = new Gson().fromJson("{\"half_angle_deg\": 30, \"blend_deg\": 20}", RVP_RearDepressionBlockConfig.class);
        /**
         * 4 degrees of camera depression compensation. This is the step from 90 to 94 seen while
         * the scope is open.
         */
        final RVP_SightFireDisguiseConfig sight = new Gson().fromJson("{\"camera_depression_compensation_deg\": 4}", RVP_SightFireDisguiseConfig.class);
        /**
         * The remaining interface methods return neutral values, so only the rear block and the
         * compensation affect the limit.
         */
        public String ywzj_rvp$getFireControlMode() { return ""; }
        public boolean ywzj_rvp$usesLaserRangefinder() { return false; }
        public List<String> ywzj_rvp$getFollowParentOnlyPartUnitIds() { return List.of(); }
        public RVP_SightFireDisguiseConfig ywzj_rvp$getSightFireDisguise() { return sight; }
        public RVP_RearDepressionBlockConfig ywzj_rvp$getRearDepressionBlock() { return rear; }
        public boolean ywzj_rvp$withNightVision() { return false; }
        public List<RVP_ThermalImagerType> ywzj_rvp$getThermalImagerTypes() { return RVP_ThermalImagerType.DEFAULT_TYPES; }
        public float ywzj_rvp$getFocusLockSnapRadius() { return 0; }
    }

    @Test
    void theRearSectorBlocksDepressionAndTheScopeCompensatesUntilItCloses() {
        StandInHost host = StandInHost.get();
        StandInVehicle vehicle = StandInVehicle.create(host.player().m_9236_(), new ResourceLocation("rvp_test", "locked_tank"));
        WeaponUnit gun = new WeaponUnit(vehicle.getPartUnits().size(), vehicle, new SightData());
        vehicle.getPartUnits().add(gun);
        host.player().m_9236_().m_7967_(vehicle);
        // Yaw 180 is straight back, inside the 30-degree block, so the limit is 0.
        gun.setYRot(180);
        host.tick(1);
        assertEquals(0F, gun.getXRotMax(), 1e-5F);
        // 40 degrees off the rear centre with a 30 degree block and a 20 degree blend: half way back.
        gun.setYRot(140);
        host.tick(1);
        // 40 degrees off centre is 10 degrees into the 20-degree blend, which is half way. Half of
        // the open 90 gives 45.
        assertEquals(45F, gun.getXRotMax(), 1e-4F);
        gun.setYRot(0);
        // Marks the scope open at the current game time. Yaw 0 is outside the rear sector, so the
        // limit is the open 90 plus 4.
        RVP_ScopeViewStateTable.update(host.player(), vehicle.m_19879_(), gun.getIndex(), true, host.player().m_9236_().m_46467_());
        host.tick(1);
        assertEquals(94F, gun.getXRotMax(), 1e-5F);
        // Closing the scope removes the compensation and the limit goes back to the plain 90.
        RVP_ScopeViewStateTable.update(host.player(), vehicle.m_19879_(), gun.getIndex(), false, 0);
        host.tick(1);
        assertEquals(90F, gun.getXRotMax(), 1e-5F);
    }
}
