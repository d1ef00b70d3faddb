/*
 * Checks the client fire-control pieces. It covers how RVP_FireControlModeMask.parse maps mode
 * names, which stabilizer mode a turret gets from its data, when RVP_ManualSightInput suppresses
 * manual sight input, and when RVP_BallisticLeadFireControlPolicy allows RF missile track
 * trimming. The shared view type in LocalVehiclePlayer is set back to THIRD_PERSON after each
 * test, because the sight test switches it to SCOPE.
 */
package org.zenmerio.rvp.client.firecontrol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Marker;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.zenmerio.rvp.weapon.core.RVP_WeaponBase;
import org.zenmerio.rvp.weapon.data.RVP_EnumWeaponKind;
import org.zenmerio.rvp.weapon.data.RVP_WeaponData;
import org.zenmerio.vehicle.custom.part.data.WeaponUnitData;
import org.zenmerio.rvp.client.state.RVP_FireControlStabilizerState;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.entity.vehicle.NoneVehicle;
import org.zenmerio.vehicle.vehicle.LocalVehiclePlayer;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;
import standin.StandInHost;

/** Fire-control modes and the manual sight gate in STABLE mode. */
class RVP_FireControlTest {
    @AfterEach
    void thirdPerson() {
        LocalVehiclePlayer.instance.viewType = LocalVehiclePlayer.ViewType.THIRD_PERSON;
    }

    @Test
    void modeNamesParseToSingleBits() {
        // Surrounding spaces are ignored, and the aliases map across: auto to STABLE, SEMI to
        // SEMI_AUTO, manual to OFF.
        assertEquals(RVP_FireControlModeMask.STABLE, RVP_FireControlModeMask.parse(" auto "));
        assertEquals(RVP_FireControlModeMask.SEMI_AUTO, RVP_FireControlModeMask.parse("SEMI"));
        assertEquals(RVP_FireControlModeMask.OFF, RVP_FireControlModeMask.parse("manual"));
        // ALL and null both give 0, so parse returns one bit or none, never a combined mask.
        assertEquals(0, RVP_FireControlModeMask.parse("ALL"));
        assertEquals(0, RVP_FireControlModeMask.parse(null));
    }

    @Test
    void aStationStabilizedInItsJsonOffersStableAndAPlainOneDoesNot() {
        StandInHost host = StandInHost.get();
        AbstractVehicle stabilized = host.enterVehicle("rvp_test:fcs_tank");
        // Entering the second vehicle takes the player out of the first, and both stay in the
        // level until they are removed at the end.
        AbstractVehicle plain = host.enterVehicle("rvp_test:tank");
        host.leaveVehicle();
        // The mode is read per turret WeaponUnit: fcs_tank's data marks its turret stabilized, so
        // it gets STABLE, while the plain tank's turret gets OFF.
        assertEquals(RVP_FireControlStabilizerState.Mode.STABLE, RVP_FireControlStabilizerState.getMode((WeaponUnit) stabilized.getPartUnit("turret").orElseThrow()));
        assertEquals(RVP_FireControlStabilizerState.Mode.OFF, RVP_FireControlStabilizerState.getMode((WeaponUnit) plain.getPartUnit("turret").orElseThrow()));
        stabilized.m_146870_();
        plain.m_146870_();
    }

    @Test
    void stableScopeAimIsHeldWhileTheGunLeadsALockedTarget() {
        StandInHost.get();
        NoneVehicle vehicle = new NoneVehicle(EntityType.f_147036_, Minecraft.m_91087_().f_91073_);
        // An anonymous subclass sets the stabilizer field in an instance initializer, so the unit
        // is stabilized without any vehicle data.
        WeaponUnit unit = new WeaponUnit(0, vehicle, new WeaponUnitData()) {
            {
                stabilizer = true;
            }
        };
        // Only a velocity of 8 is parsed; the weapon id is set by hand afterwards.
        RVP_WeaponData data = RVP_WeaponData.parse(JsonParser.parseString("{\"velocity\": 8}").getAsJsonObject(), RVP_EnumWeaponKind.MACHINEGUN);
        data.weaponId = new ResourceLocation("rvp_test", "mg");
        unit.weapons.add(new RVP_WeaponBase(vehicle, unit, 0, data, "mg"));
        // A Marker entity is locked as the target, which is enough for the lock check.
        unit.setLockedEntity(new Marker(EntityType.f_147036_, vehicle.m_9236_()));
        // Locked but still in third person means no suppression. Switching to SCOPE suppresses
        // input, and clearing the lock lifts it, so both the lock and SCOPE are needed.
        assertFalse(RVP_ManualSightInput.suppressed(unit));
        LocalVehiclePlayer.instance.viewType = LocalVehiclePlayer.ViewType.SCOPE;
        assertTrue(RVP_ManualSightInput.suppressed(unit));
        unit.setLockedEntity(null);
        assertFalse(RVP_ManualSightInput.suppressed(unit));
    }

    @Test
    void rfTrackTrimNeedsAnRvpMissileOnAnRfStationNotInManual() {
        // An empty mode string counts as not manual and allows trimming; MANUAL, an EO sensor, or
        // false as the last argument each block it.
        assertTrue(RVP_BallisticLeadFireControlPolicy.supportsRfMissileTrackTrim("", WeaponUnitData.FireControlSensorType.RF, true));
        assertFalse(RVP_BallisticLeadFireControlPolicy.supportsRfMissileTrackTrim("MANUAL", WeaponUnitData.FireControlSensorType.RF, true));
        assertFalse(RVP_BallisticLeadFireControlPolicy.supportsRfMissileTrackTrim("AUTO", WeaponUnitData.FireControlSensorType.EO, true));
        assertFalse(RVP_BallisticLeadFireControlPolicy.supportsRfMissileTrackTrim("AUTO", WeaponUnitData.FireControlSensorType.RF, false));
    }
}
