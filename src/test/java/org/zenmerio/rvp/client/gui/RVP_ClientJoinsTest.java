/*
 * Checks what the client-side hooks feed to the HUD, render state and sound system. Each test
 * seats the client player through RVP_HudFixture, sets the view type, then drives the host's ticks
 * or posts events. Night vision depends on both its toggle and the current view. The fire-control
 * lock key, held for one tick, either stores an airburst range or marks a GPS point, chosen by the
 * station's weapon. The stabilised gun lays on a lead solution only in the scope, and fire events
 * pick the sound's attenuation by view.
 */
package org.zenmerio.rvp.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractSoundInstance;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Marker;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.zenmerio.rvp.client.lead.RVP_ClientMachinegunLeadResolver;
import org.zenmerio.rvp.client.lead.RVP_LeadSolution;
import org.zenmerio.rvp.client.resource.vehicle.RVP_BaseDisplayPojo;
import org.zenmerio.rvp.client.resource.vehicle.RVP_WeaponDisplay;
import org.zenmerio.rvp.client.shader.RVP_NvgHandler;
import org.zenmerio.rvp.client.state.RVP_ClientGPSState;
import org.zenmerio.rvp.client.state.RVP_NvgState;
import org.zenmerio.rvp.weapon.core.RVP_WeaponBase;
import org.zenmerio.rvp.weapon.data.RVP_EnumWeaponKind;
import org.zenmerio.rvp.weapon.fuse.RVP_AirburstRangeStore;
import org.zenmerio.vehicle.all.AllKeys;
import org.zenmerio.vehicle.api.event.VehicleFireEvent;
import org.zenmerio.vehicle.client.resource.ClientAssetsManager;
import org.zenmerio.vehicle.custom.serialize.GsonUtil;
import org.zenmerio.vehicle.custom.part.data.WeaponUnitData;
import org.zenmerio.vehicle.entity.vehicle.NoneVehicle;
import org.zenmerio.vehicle.vehicle.LocalVehiclePlayer;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;
import org.zenmerio.vehicle.vehicle.pojo.Bolt;
import standin.StandInHost;

/** What the client joins feed the HUD, renderers and sounds: night vision, the lock key, the lead, the launch sound. */
@SuppressWarnings("unchecked")
class RVP_ClientJoinsTest {
    @AfterEach
    void leave() {
        LocalVehiclePlayer.instance.viewType = LocalVehiclePlayer.ViewType.THIRD_PERSON;
        // Clears the ahead solution the right stack keeps between renders, so a later test sees no
        // stale range. The view and seat are reset too, as all three are static.
        RVP_RightInfoStackOverlay.reportAhead(null);
        RVP_HudFixture.leave();
    }

    @Test
    void nightVisionIsOnWhileItIsSwitchedOnForTheCurrentView() {
        RVP_HudFixture.seat("rvp_test:tank", "turret");
        StandInHost.get().tick(1);
        // The toggle belongs to the scope view. The first assertion shows it has no effect while
        // the view is third person.
        RVP_NvgState.toggleScope();
        StandInHost.get().tick(1);
        assertFalse(RVP_NvgHandler.isActive(), "switched on in the scope, seen from third person");
        LocalVehiclePlayer.instance.viewType = LocalVehiclePlayer.ViewType.SCOPE;
        StandInHost.get().tick(1);
        assertTrue(RVP_NvgHandler.isActive());
    }

    @Test
    void theLockKeyProgramsTheAirburstRangeAndMarksGpsPoints() {
        WeaponUnit unit = RVP_HudFixture.seat("rvp_test:tank", "turret");
        RVP_HudFixture.weapon(unit, 0, RVP_EnumWeaponKind.MACHINEGUN, "{\"fuse_data\": {\"programmable_airburst\": true}}");
        // Aimed 45 degrees down from the origin at the superflat ground.
        unit.xRot = 45.0F;
        press();
        int range = RVP_AirburstRangeStore.get(unit.getVehicle(), unit, 0);
        assertTrue(range > 0);
        // The right stack's first line is the translation key with the stored range in brackets,
        // so the stored and shown values must match.
        assertEquals("overlay.ywzj_rvp.airburst.range[" + range + "]", RVP_HudFixture.render("rvp_right_info").strings().get(0));

        // Clearing the weapons swaps the station to a GPS-guided bomb, so the same key now marks a
        // point instead of storing a range.
        unit.weapons.clear();
        RVP_HudFixture.weapon(unit, 0, RVP_EnumWeaponKind.BOMB, "{\"guidance_data\": {\"guidance_type\": \"GPS\"}}");
        // The vehicle mod aims the free camera along the player's look: 45 degrees down, at the superflat ground.
        Minecraft.m_91087_().f_91074_.m_146926_(45.0F);
        RVP_ClientGPSState.clear();
        press();
        // The pitch is reset after the press so the player's look does not carry into later tests.
        Minecraft.m_91087_().f_91074_.m_146926_(0.0F);
        Vec3 mark = RVP_ClientGPSState.nextPoint().pos();
        assertEquals(LocalVehiclePlayer.instance.freeAimPos(), mark);
        // The mark is the free-aim position itself, at y -60 where the downward look meets the
        // ground.
        assertEquals(-60.0D, mark.f_82480_, 1.0E-6D);
    }

    private static void press() {
        // Each press is down for one tick and up for the next, so two presses in a row are seen as
        // separate presses.
        AllKeys.FIRE_CONTROL_LOCK.setDown(true);
        StandInHost.get().tick(1);
        AllKeys.FIRE_CONTROL_LOCK.setDown(false);
        StandInHost.get().tick(1);
    }

    @Test
    void stableFireControlLaysTheScopedGunOnTheLeadAndShowsTheAheadRange() {
        // A bare vehicle with an inline station: stabilizer on and one bolt 2 blocks above the
        // pivot, so the lay can be checked from the bolt rather than the pivot.
        NoneVehicle vehicle = new NoneVehicle(EntityType.f_147036_, Minecraft.m_91087_().f_91073_);
        Bolt bolt = new Bolt();
        bolt.offset = new Vec3(0.0D, 2.0D, 0.0D);
        WeaponUnit unit = RVP_HudFixture.seat(vehicle, new WeaponUnit(0, vehicle, new WeaponUnitData()) {
            {
                stabilizer = true;
                bolts.add(bolt);
            }
        });
        // At velocity 10 the 100-block shot takes about 10 ticks. The ahead flag makes the right
        // stack show an ahead range instead of an airburst one.
        RVP_HudFixture.weapon(unit, 0, RVP_EnumWeaponKind.MACHINEGUN,
                "{\"velocity\": 10, \"friction\": 1, \"life\": 100, \"fuse_data\": {\"programmable_airburst\": true, \"ahead\": true}}");
        // A target 100 blocks off, running 1 block a tick square to the line of fire: about 10 ticks of flight.
        Marker target = new Marker(EntityType.f_147036_, vehicle.m_9236_());
        // (60, 0, 80) is 100 blocks from the origin (a 3-4-5 triangle). The velocity (-0.8, 0,
        // 0.6) has length 1 and a zero dot product with (0.6, 0.8), so the target runs square to
        // the line of fire.
        target.m_146884_(new Vec3(60.0D, 0.0D, 80.0D));
        target.setOldPosAndRot();
        // The old position is set one tick back along the motion (x +0.8, z -0.6), so the position
        // change and the velocity agree.
        target.f_19854_ += 0.8D;
        target.f_19856_ -= 0.6D;
        target.m_20256_(new Vec3(-0.8D, 0.0D, 0.6D));
        unit.setLockedEntity(target);
        StandInHost.get().tick(1);
        // Outside the scope the yaw stays 0, along the look.
        assertEquals(0.0F, unit.getYAimRot(), 1.0E-4F, "no lead outside the scope: the station aims along the look");
        LocalVehiclePlayer.instance.viewType = LocalVehiclePlayer.ViewType.SCOPE;
        StandInHost.get().tick(1);
        RVP_LeadSolution solution = RVP_ClientMachinegunLeadResolver.solveCurrent(unit, 1.0F);
        // Laid from the bolt, 2 blocks above the pivot, which the lead was solved from.
        Vec3 toLead = solution.leadWorldPos().m_82546_(unit.worldCurrentBoltPosition()).m_82541_();
        assertEquals(0.0D, unit.worldVec(unit.getXAimRot(), unit.getYAimRot()).m_82554_(toLead), 1.0E-4D);
        // Example: 10 ticks at -0.8 in x move the target from x 60 to x 52, while z goes from 80
        // to 86.
        assertEquals(52.0D, solution.leadWorldPos().f_82479_, 0.5D, "8 blocks ahead of the target");
        // The shown ahead range is the projectile's travel distance rounded to whole metres.
        assertEquals("overlay.ywzj_rvp.ahead.range[" + Math.round(solution.projectileTravelDistanceMeters()) + "]",
                RVP_HudFixture.render("rvp_right_info").strings().get(0));
    }

    @Test
    void aScopedMachineGunShotPlaysItsDisplayFireSoundCentred() throws ReflectiveOperationException {
        WeaponUnit unit = RVP_HudFixture.seat("rvp_test:tank", "turret");
        RVP_WeaponBase gun = RVP_HudFixture.weapon(unit, 0, RVP_EnumWeaponKind.MACHINEGUN, "{}");
        // The vehicle mod builds the gun's display from its display JSON, and the sound manager knows the sound from sounds.json.
        java.lang.reflect.Field displays = ClientAssetsManager.class.getDeclaredField("weaponDisplays");
        displays.setAccessible(true);
        ((Map<ResourceLocation, Object>) displays.get(ClientAssetsManager.INSTANCE)).put(gun.getData().getWeaponId(),
                new RVP_WeaponDisplay(GsonUtil.GSON.fromJson("{\"fire_sound\": {\"max_distance\": 400, \"volume\": 1, \"pitch\": 1},"
                        + " \"sounds\": {\"fire\": \"rvp_test:mg_fire\"}}", RVP_BaseDisplayPojo.class)));
        ResourceLocation fire = new ResourceLocation("rvp_test", "mg_fire");
        WeighedSoundEvents events = new WeighedSoundEvents(fire, null);
        events.m_120451_(new Sound("rvp_test:mg_fire", random -> 1.0F, random -> 1.0F, 1, Sound.Type.FILE, false, false, 16));
        java.lang.reflect.Field registry = SoundManager.class.getDeclaredField("registry");
        registry.setAccessible(true);
        ((Map<ResourceLocation, WeighedSoundEvents>) registry.get(Minecraft.m_91087_().m_91106_())).put(fire, events);
        List<SoundInstance> played = new ArrayList<>();
        // LOWEST priority means the list records each sound after every other listener has handled
        // the event.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, PlaySoundEvent.class, event -> played.add(event.getSound()));
        // Three fire events: third person with the flag true, scope with it true, and scope with
        // it false. Only the two with the flag true produce a sound.
        MinecraftForge.EVENT_BUS.post(new VehicleFireEvent.Post(unit.getVehicle(), gun, true, null));
        LocalVehiclePlayer.instance.viewType = LocalVehiclePlayer.ViewType.SCOPE;
        MinecraftForge.EVENT_BUS.post(new VehicleFireEvent.Post(unit.getVehicle(), gun, true, null));
        MinecraftForge.EVENT_BUS.post(new VehicleFireEvent.Post(unit.getVehicle(), gun, false, null));
        assertEquals(List.of(fire, fire), played.stream().map(SoundInstance::m_7904_).toList());
        // The attenuation field is private to AbstractSoundInstance, so it is read by its field
        // name.
        java.lang.reflect.Field attenuation = AbstractSoundInstance.class.getDeclaredField("f_119580_");
        attenuation.setAccessible(true);
        assertEquals(SoundInstance.Attenuation.LINEAR, attenuation.get(played.get(0)), "at the muzzle");
        assertEquals(SoundInstance.Attenuation.NONE, attenuation.get(played.get(1)), "in the scope: heard without fall-off");
    }
}
