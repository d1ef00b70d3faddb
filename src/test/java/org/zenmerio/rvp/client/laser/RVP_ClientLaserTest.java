/*
 * Drives client laser state through Forge fire events and reads it back. A post-fire event for the
 * client adds an active beam to RVP_ClientLaserState, keyed by the shooter's id and two zero
 * indices. RVP_ClientLaserBeamResolver then casts that beam through the level to find its hit
 * entity, impact point, start and colour. Host ticks with advancing game time age the beam until
 * it is dropped.
 */
package org.zenmerio.rvp.client.laser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import com.google.gson.JsonParser;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;

import org.junit.jupiter.api.Test;
import org.zenmerio.rvp.weapon.core.RVP_WeaponBase;
import org.zenmerio.rvp.weapon.data.RVP_EnumWeaponKind;
import org.zenmerio.rvp.weapon.data.RVP_WeaponData;
import org.zenmerio.vehicle.api.event.VehicleFireEvent;
import org.zenmerio.vehicle.custom.part.data.WeaponUnitData;
import org.zenmerio.vehicle.entity.vehicle.NoneVehicle;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;
import standin.StandInHost;
import standin.StandInVehicle;

/** Laser beams on the client: fired lasers are held while the trigger is, and cast to what they hit. */
class RVP_ClientLaserTest {
    @Test
    void aFiredLaserCastsToTheVehicleAheadUntilTheTriggerIsLetGo() {
        StandInHost host = StandInHost.get();
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // A bare vehicle with one weapon unit holding a single laser from empty JSON. The unit is
        // added to the vehicle's parts so the shooter's id and zero indices in the key lead back
        // to this weapon.
        NoneVehicle shooter = new NoneVehicle(EntityType.f_147036_, level);
        level.m_7967_(shooter);
        WeaponUnit unit = new WeaponUnit(0, shooter, new WeaponUnitData());
        shooter.getPartUnits().add(unit);
        RVP_WeaponData data = RVP_WeaponData.parse(JsonParser.parseString("{}").getAsJsonObject(), RVP_EnumWeaponKind.LASER);
        data.weaponId = new ResourceLocation("rvp_test", "laser");
        RVP_WeaponBase laser = new RVP_WeaponBase(shooter, unit, 0, data, "laser");
        unit.weapons.add(laser);
        StandInVehicle target = new StandInVehicle(StandInVehicle.TYPE, level);
        // The target stands 20 blocks ahead on +z and 1 block lower, inside the beam's path.
        target.m_146884_(new Vec3(0, -1, 20));
        level.m_7967_(target);

        // A fire event with the flag false is the server-side shot and registers no beam; only the
        // following one with true does.
        MinecraftForge.EVENT_BUS.post(new VehicleFireEvent.Post(shooter, laser, false, null));
        assertTrue(RVP_ClientLaserState.view().isEmpty());
        MinecraftForge.EVENT_BUS.post(new VehicleFireEvent.Post(shooter, laser, true, null));
        Map.Entry<RVP_ClientLaserState.LaserBeamKey, RVP_ClientLaserState.ActiveLaser> active =
                RVP_ClientLaserState.view().entrySet().iterator().next();
        assertEquals(new RVP_ClientLaserState.LaserBeamKey(shooter.m_19879_(), 0, 0), active.getKey());
        // Partial tick 1.0 resolves against the entities' current positions.
        RVP_ClientLaserBeamResolver.ResolvedBeam resolved = RVP_ClientLaserBeamResolver.resolve(level, active.getKey(), active.getValue(), 1.0F);
        // Straight ahead (+z) from the station: the 3-block-wide vehicle's near face is at z 18.5.
        assertSame(target, resolved.beam().hitEntity());
        assertEquals(18.5, resolved.beam().impactPoint().f_82481_, 1e-6);
        assertEquals(0.5, resolved.beam().renderStart().f_82481_, 1e-6);
        // Empty weapon data yields this fixed ARGB colour at the visual's current charge ratio.
        assertEquals(0xFFFF3020, resolved.visual().toArgb(resolved.visual().getChargeRatio()));
        // Runs LINGER_TICKS + 1 rounds, each advancing game time and ticking the host. With no new
        // fire event the beam must be gone once it has outlived its linger time.
        for (int i = 0; i <= RVP_ClientLaserState.LINGER_TICKS; i++) {
            level.advanceGameTime();
            host.tick(1);
        }
        assertTrue(RVP_ClientLaserState.view().isEmpty());
    }
}
