/*
 * Renders each RVP HUD overlay through RVP_HudFixture and checks its exact strings, positions,
 * colours and fills, or that nothing is drawn. Client state holders (SACLOS, HITL, hit replay,
 * damage numbers, airburst ranges, the ahead report) are set directly, and a station is seated
 * where an overlay needs one. Expected coordinates follow from the 427 by 240 GUI the tests
 * assume. The after-each step leaves the seat and clears the SACLOS and HITL states, which are
 * static.
 */
package org.zenmerio.rvp.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Marker;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.zenmerio.rvp.client.render.RVP_HitPanelMesh;
import org.zenmerio.rvp.client.render.RVP_VehicleRender;
import org.zenmerio.rvp.client.state.RVP_ClientBoneModuleState;
import org.zenmerio.rvp.client.state.RVP_ClientHitIndicatorState;
import org.zenmerio.rvp.client.state.RVP_ClientHitReplay;
import org.zenmerio.rvp.client.state.RVP_ClientHitlState;
import org.zenmerio.rvp.client.state.RVP_ClientSaclosState;
import org.zenmerio.rvp.client.state.RVP_DamageNumberState;
import org.zenmerio.rvp.replay.RVP_HitReplay;
import org.zenmerio.rvp.vehicle.BoneModuleType;
import org.zenmerio.rvp.weapon.ahead.RVP_AheadSolution;
import org.zenmerio.rvp.weapon.core.RVP_WeaponBase;
import org.zenmerio.rvp.weapon.data.RVP_EnumWeaponKind;
import org.zenmerio.rvp.weapon.fuse.RVP_AirburstRangeStore;
import org.zenmerio.vehicle.custom.part.data.PartUnitData;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.vehicle.part.RadarUnit;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;
import standin.StandInHost;

/** The HUD overlays as the GUI draws them: what each shows, where, and when it stays away. */
class RVP_HudOverlaysTest {
    @AfterEach
    void leave() {
        RVP_HudFixture.leave();
        RVP_ClientSaclosState.clear();
        RVP_ClientHitlState.clear();
    }

    @Test
    void everyOverlayIsRegisteredWithTheSnowUnderTheRest() {
        // Only ywzj_rvp overlays are kept, in registration order. The HITL video must come first
        // so its snow lies under every other overlay.
        List<String> ids = StandInHost.get().guiOverlays().stream()
                .filter(o -> o.id().m_135827_().equals("ywzj_rvp")).map(o -> o.id().m_135815_()).toList();
        assertEquals("rvp_hitl_video", ids.get(0));
        assertTrue(ids.containsAll(List.of("rvp_damage_numbers", "rvp_rocket_ccip", "rvp_charge_bar", "rvp_saclos",
                "rvp_radar", "rvp_mini_artillery_map", "rvp_right_info", "rvp_hit_indicator", "rvp_action_hud", "rvp_eodas")));
    }

    @Test
    void chargeBarShowsThePercentUnderTheCrosshairOnlyWhileCharging() {
        WeaponUnit unit = RVP_HudFixture.seat("rvp_test:tank", "turret");
        // A railgun fire mode that needs 4 charge ticks before it fires.
        RVP_WeaponBase rail = RVP_HudFixture.weapon(unit, 0, RVP_EnumWeaponKind.MACHINEGUN,
                "{\"fire_data\": {\"fire_mode\": \"RAILGUN\", \"charge_tick\": 4}}");
        assertTrue(RVP_HudFixture.render("rvp_charge_bar").texts.isEmpty());
        // Each client shot while charging adds one charge tick of the four.
        for (int i = 0; i < 3; i++) {
            rail.doClientShoot();
        }
        // 3 of 4 ticks: 75%, centred under a 427x240 GUI, 72 px below the middle.
        assertEquals(List.of(new RVP_HudFixture.Text("75%", 205, 202, 0xAAFFFFFF)), RVP_HudFixture.render("rvp_charge_bar").texts);
        // The first tick after the trigger keeps the charge; a tick without it drops the bar.
        rail.tick();
        rail.tick();
        assertTrue(RVP_HudFixture.render("rvp_charge_bar").texts.isEmpty());
    }

    @Test
    void rightStackShowsHeatThenAFreshAheadRangeElseTheAirburstRange() {
        WeaponUnit unit = RVP_HudFixture.seat("rvp_test:tank", "turret");
        RVP_WeaponBase gun = RVP_HudFixture.weapon(unit, 1, RVP_EnumWeaponKind.MACHINEGUN,
                "{\"max_capacity\": 50, \"fuse_data\": {\"programmable_airburst\": true}}");
        // Ten shots of the client copy, as the held fire key takes them.
        for (int i = 0; i < 10; i++) {
            // Each call takes one shot, so ten calls fire ten rounds.
            unit.triggerHeld(gun, Minecraft.m_91087_().f_91074_);
        }
        RVP_RightInfoStackOverlay.reportAhead(new RVP_AheadSolution(420));
        RVP_HudFixture.Graphics graphics = RVP_HudFixture.render("rvp_right_info");
        // The tank's slot 1 heats 1 of 40 a shot; heat is the lowest row, right-aligned at 409 and shrunk to fit 168.
        assertEquals(List.of("overlay.ywzj_rvp.heat[25]", "overlay.ywzj_rvp.ahead.range[420]"), graphics.strings());
        // Text shrunk to fit 168 px and right-aligned at 409 starts at x 215.
        assertEquals(215, graphics.texts.get(0).x());
        // Without an ahead report, the second row falls back to the airburst range. It reads
        // pending until the store has a value, then 300 once slot 1 is set.
        RVP_RightInfoStackOverlay.reportAhead(null);
        assertEquals("overlay.ywzj_rvp.airburst.pending", RVP_HudFixture.render("rvp_right_info").strings().get(1));
        RVP_AirburstRangeStore.set(unit.getVehicle(), unit, 1, 300);
        assertEquals("overlay.ywzj_rvp.airburst.range[300]", RVP_HudFixture.render("rvp_right_info").strings().get(1));
    }

    @Test
    void saclosHintShowsWhileGuidingWithTheLaserOff() {
        // With the second flag true no hint is drawn. With it false, the red laser-off hint
        // appears at 114, 138.
        RVP_ClientSaclosState.set(true, true);
        assertTrue(RVP_HudFixture.render("rvp_saclos").texts.isEmpty());
        RVP_ClientSaclosState.set(true, false);
        assertEquals(List.of(new RVP_HudFixture.Text("overlay.ywzj_rvp.saclos.laser_off", 114, 138, 0xDDFF0000)),
                RVP_HudFixture.render("rvp_saclos").texts);
    }

    @Test
    void radarScopeShowsContactsRangeAndLockOnlyWhileTheRadarIsOn() {
        WeaponUnit unit = RVP_HudFixture.seat("rvp_test:tank", "turret");
        // A 500-block scan range, so a target at z 250 lies halfway to the rim.
        RadarUnit radar = new RadarUnit(1, unit.getVehicle(), new PartUnitData()) {
            {
                maxScanDistance = 500;
            }
        };
        unit.getRadarUnits().add(radar);
        Marker target = new Marker(EntityType.f_147036_, Minecraft.m_91087_().f_91073_);
        target.m_146884_(new Vec3(0, 0, 250));
        radar.detect(target);
        radar.setLockedEntity(target);
        // The radar stays off until toggle(true), and an off radar draws no text even with a
        // contact and a lock.
        assertTrue(RVP_HudFixture.render("rvp_radar").texts.isEmpty());
        radar.toggle(true);
        RVP_HudFixture.Graphics graphics = RVP_HudFixture.render("rvp_radar");
        // Scope radius 24 at the bottom left (centre 32, 197): the range under it, the lock above.
        assertEquals(List.of(new RVP_HudFixture.Text("500 m", 17, 223, RVP_RadarOverlay.COLOR),
                new RVP_HudFixture.Text("LOCK 250 m", 2, 162, RVP_RadarOverlay.COLOR_LOCK)), graphics.texts);
        // The contact halfway to the rim straight ahead sits 12 px above the centre.
        assertTrue(graphics.fills.contains(List.of(30, 183, 35, 188, RVP_RadarOverlay.COLOR_LOCK)));
    }

    @Test
    void hitPanelListsTheNewestHitsFirstWithKills() {
        Minecraft mc = Minecraft.m_91087_();
        long now = System.currentTimeMillis();
        // Events are given oldest first and rows come out newest first. An entity in the level is
        // named, one not in it shows as #id, and 46.4 damage shows as -46.
        List<RVP_ClientHitIndicatorState.HitEvent> events = List.of(
                new RVP_ClientHitIndicatorState.HitEvent(9001, 46.4F, false, Vec3.f_82478_, "turret", null, now),
                new RVP_ClientHitIndicatorState.HitEvent(mc.f_91074_.m_19879_(), 120F, true, Vec3.f_82478_, "", null, now));
        assertEquals(List.of(new RVP_HitIndicatorOverlay.Row("Dev overlay.ywzj_rvp.hit.destroyed", true),
                new RVP_HitIndicatorOverlay.Row("#9001 [turret] -46", false)), RVP_HitIndicatorOverlay.rows(events, mc.f_91073_));
    }

    @Test
    void hitPanelDrawsTheNewestHitsReplayAndAgesItsRowByTheReplayClock() {
        Minecraft mc = Minecraft.m_91087_();
        ResourceLocation tank = new ResourceLocation("rvp_test:hit_tank");
        // One frame at tick 100 whose module map marks the turret's FCS.
        RVP_HitReplay.Clip clip = new RVP_HitReplay.Clip(UUID.randomUUID(), new ResourceLocation("ywzj_vehicle:tracked_vehicle"),
                tank, tank, 100L, true, List.of(new RVP_HitReplay.Frame(100L, Vec3.f_82478_, Vec3.f_82478_, 0F, 0F, 0F, 50F, false,
                List.of(), Map.of(), Set.of(), Map.of("turret", Set.of(BoneModuleType.FCS)))), List.of(), null);
        // Accepting the clip makes it the replay the panel plays.
        RVP_ClientHitReplay.accept(clip);
        // Both came long ago by the wall clock; the replayed one has only just begun playing.
        List<RVP_ClientHitIndicatorState.HitEvent> events = List.of(
                new RVP_ClientHitIndicatorState.HitEvent(9001, 46.4F, false, Vec3.f_82478_, "turret", null, 0L),
                new RVP_ClientHitIndicatorState.HitEvent(9002, 5F, false, Vec3.f_82478_, "turret", clip, 0L));
        // Both events have wall time 0, long past. Only the one carrying the clip keeps its row,
        // since its age is taken from the replay clock.
        assertEquals(List.of(new RVP_HitIndicatorOverlay.Row("#9002 [turret] -5", false)), RVP_HitIndicatorOverlay.rows(events, mc.f_91073_));
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(clip.entityType());
        List<Boolean> drawn = new ArrayList<>();
        // A recording renderer temporarily replaces the clip type's renderer. It notes whether the
        // drawn entity is the replay proxy and whether the buffers are the panel's mesh.
        mc.m_91290_().register(type, context -> new EntityRenderer<Entity>(context) {
            @Override
            public void m_7392_(Entity entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
                drawn.add(RVP_ClientHitReplay.isProxy(entity) && RVP_HitPanelMesh.accepts(buffers));
            }

            @Override
            public ResourceLocation m_5478_(Entity entity) {
                return null;
            }
        });
        try {
            RVP_HitIndicatorOverlay.drawReplay(new RVP_HudFixture.Graphics(), events, RVP_HitIndicatorOverlay.panelBox(427, 240, 1), 1.0F);
        } finally {
            // Restoring the vehicle renderer and clearing the replay in finally keeps a failed
            // draw from leaving either in place for other tests.
            mc.m_91290_().register(type, (EntityRendererProvider<AbstractVehicle>) RVP_VehicleRender::new);
            RVP_ClientHitReplay.clear();
        }
        // The clip's proxy, with the clip's inactive modules, drawn by its renderer into the panel's mesh.
        assertEquals(List.of(true), drawn);
        // After the draw, entity 9002's turret FCS module reads inactive, as the clip's frame
        // lists it.
        assertFalse(RVP_ClientBoneModuleState.isModuleActive(9002, "turret", BoneModuleType.FCS));
    }

    @Test
    void actionCardsShowTheirKeyAndLabel() {
        // A mouse binding on button 2 shows as M3, one-based. An unbound key (-1) shows as --.
        assertEquals("M3", RVP_VehicleActionHudOverlay.keyHint(new KeyMapping("key.test", InputConstants.Type.MOUSE, 2, "test")));
        assertEquals("--", RVP_VehicleActionHudOverlay.keyHint(new KeyMapping("key.none", -1, "test")));
        RVP_HudFixture.Graphics graphics = new RVP_HudFixture.Graphics();
        // The observer row writes two strings, the second being the exit label.
        RVP_VehicleActionHudOverlay.drawOpticalObserverRow(graphics);
        assertEquals(2, graphics.texts.size());
        assertEquals("Exit view", graphics.texts.get(1).text());
    }

    @Test
    void videoLossShowsNoImageOnlyAfterTheMissileIsGone() throws Exception {
        // Without the shader (no GL here) the snow is the CPU-noise texture.
        RVP_HitlVideoLossRenderer.registerShader(new RegisterShadersEvent(id -> Optional.empty()));
        RVP_HudFixture.seat("rvp_test:tank", "turret");
        // HITL session 77: while the missile lives, NO IMAGE is absent. After its detonation, NO
        // IMAGE is the only string drawn.
        RVP_ClientHitlState.begin(77, null);
        assertFalse(RVP_HudFixture.render("rvp_hitl_video").strings().contains("NO IMAGE"));
        RVP_ClientHitlState.onDetonation(77);
        assertEquals(List.of("NO IMAGE"), RVP_HudFixture.render("rvp_hitl_video").strings());
    }
    @Test
    void damageNumbersFloatOverHitsInFrontOfTheCamera() {
        Vec3 camera = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
        RVP_DamageNumberState.clear();
        // One number 0.5 ahead of the camera in +z and one 0.5 behind it. Only the first (46.4,
        // shown as -46) is drawn.
        RVP_DamageNumberState.add(camera.f_82479_, camera.f_82480_, camera.f_82481_ + 0.5, 46.4F);
        RVP_DamageNumberState.add(camera.f_82479_, camera.f_82480_, camera.f_82481_ - 0.5, 120F);
        assertEquals(List.of("-46"), RVP_HudFixture.render("rvp_damage_numbers").strings());
    }

    @Test
    void rocketPipperMarksTheUnguidedRocketsImpactWithItsRange() {
        WeaponUnit unit = RVP_HudFixture.seat("rvp_test:tank", "launcher");
        RVP_WeaponBase rocket = RVP_HudFixture.weapon(unit, 0, RVP_EnumWeaponKind.ROCKET, "{}");
        RVP_WeaponBase guided = RVP_HudFixture.weapon(unit, 1, RVP_EnumWeaponKind.ROCKET,
                "{\"guidance_data\": {\"guidance_type\": \"IR\"}}");
        // An IR guidance type makes the rocket non-ballistic, so the pipper is only for unguided
        // rockets.
        assertTrue(RVP_RocketCcipOverlay.isBallisticRocketWeapon(rocket, unit));
        assertFalse(RVP_RocketCcipOverlay.isBallisticRocketWeapon(guided, unit));
        // No hit position has been set yet, so nothing is written.
        assertTrue(RVP_HudFixture.render("rvp_rocket_ccip").texts.isEmpty());
        Vec3 hit = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_().m_82520_(0, 0, 0.5);
        unit.weaponHitPos = hit;
        // The vehicle is placed 120 blocks behind the hit along z, so the range string reads 120
        // m. The hit itself lies 0.5 ahead of the camera.
        unit.getVehicle().m_146884_(hit.m_82520_(0, 0, -120));
        // Straight ahead of the camera: the ring at the middle of the screen, the range under it.
        assertEquals(List.of(new RVP_HudFixture.Text("120 m", 199, 129, RVP_RocketCcipOverlay.COLOR)),
                RVP_HudFixture.render("rvp_rocket_ccip").texts);
    }
}
