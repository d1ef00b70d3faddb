package org.zenmerio.rvp.entity.gunner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.zenmerio.rvp.all.RVP_Entities;
import org.zenmerio.rvp.client.state.RVP_ClientGunnerVehicleState;
import org.zenmerio.rvp.countermeasure.RVP_DecoyEntity;
import org.zenmerio.rvp.countermeasure.RVP_EnumCountermeasureType;
import org.zenmerio.rvp.ecm.RVP_EcmActiveManager;
import org.zenmerio.rvp.entity.ecm.RVP_EcmDecoyEntity;
import org.zenmerio.rvp.entity.gunner.ai.profile.GunnerProfile;
import org.zenmerio.rvp.entity.gunner.ai.profile.GunnerProfileManager;
import org.zenmerio.rvp.entity.gunner.ai.profile.RVP_EnumGunnerFaction;
import org.zenmerio.rvp.entity.gunner.behavior.builtin.RVP_BuiltinGunnerBehaviors;
import org.zenmerio.rvp.entity.gunner.behavior.runtime.RVP_GunnerBehaviorRegistry;
import org.zenmerio.rvp.entity.projectile.RVP_BaseBullet;
import org.zenmerio.rvp.entity.projectile.RVP_ProjectileFlightTest;
import org.zenmerio.vehicle.custom.CommonAssetsManager;
import org.zenmerio.vehicle.custom.VehicleWeaponManager;
import org.zenmerio.vehicle.custom.part.data.PartUnitData;
import org.zenmerio.vehicle.custom.part.data.WeaponUnitData;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.entity.vehicle.FixedWingVehicle;
import org.zenmerio.vehicle.entity.vehicle.RotaryWingVehicle;
import org.zenmerio.vehicle.entity.vehicle.TrackedVehicle;
import org.zenmerio.vehicle.vehicle.part.RadarUnit;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;
import org.zenmerio.vehicle.vehicle.pojo.WarnType;
import org.zenmerio.vehicle.vehicle.passenger.WarningReceiver;
import org.zenmerio.vehicle.vehicle.weapon.AbstractVehicleWeapon;
import org.zenmerio.vehicle.vehicle.weapon.VehicleMultiWeapons;
import standin.HostLog;
import standin.StandInHost;
import standin.StandInVehicle;

/** AI gunners seated in vehicles, each scene far from the player and from the others. */
class GunnerEntityTest {
    /**
     * AP and HE get the same gun JSON in place and become sub-weapons 0 and 1 of the one slot.
     */
    private static final ResourceLocation AP = new ResourceLocation("rvp_test", "gunner_ap");
    private static final ResourceLocation HE = new ResourceLocation("rvp_test", "gunner_he");
    /**
     * max_capacity 30 is why a single shot leaves 29 rounds in the AP variant.
     */
    private static final String GUN = "{\"type\": \"ywzj_rvp:machinegun\", \"max_capacity\": 30, \"velocity\": 10, \"reload\": {\"time\": 5}}";
    /**
     * JUnit Jupiter makes a new instance for each test method by default, so this list only ever
     * holds the current test's entities.
     */
    private final List<Entity> spawned = new ArrayList<>();

    @AfterEach
    void clearScene() {
        // m_146870_ is applied to every vehicle, gunner and decoy the test recorded.
        spawned.forEach(Entity::m_146870_);
    }

    private static ServerLevel level() {
        return StandInHost.get().server().m_129783_();
    }

    /** A vehicle with one seat at a turret armed with an AP/HE slot, facing +z. */
    private <V extends AbstractVehicle> V place(V vehicle, String vehicleId, Vec3 at) {
        // Both weapon ids must be registered before createWeapon; if they were not, createWeapon
        // would be empty and orElseThrow would fail the test here.
        VehicleWeaponManager.fromNetwork(Map.of(AP, GUN, HE, GUN));
        vehicle.setVehicleId(new ResourceLocation(vehicleId));
        WeaponUnitData data = new WeaponUnitData();
        data.id = "turret";
        // The unit has index 0, and seat 0 below points at it, so the gunner that crew seats
        // controls this turret.
        WeaponUnit unit = new WeaponUnit(0, vehicle, data);
        // List order sets the slot indices: AP at 0 is selected first, and HE at 1 is what the
        // ammo-rotation test waits for.
        List<AbstractVehicleWeapon<?>> variants = List.of(
                CommonAssetsManager.vehicleWeaponManager().createWeapon(AP, vehicle, unit, 0, "ap").orElseThrow(),
                CommonAssetsManager.vehicleWeaponManager().createWeapon(HE, vehicle, unit, 1, "he").orElseThrow());
        unit.weapons.add(new VehicleMultiWeapons(vehicle, unit, 0, variants, "main"));
        vehicle.getPartUnits().add(unit);
        AbstractVehicle.Seat seat = new AbstractVehicle.Seat();
        seat.seatIndex = 0;
        seat.partUnit = unit;
        vehicle.seats.add(seat);
        vehicle.m_146884_(at);
        level().m_7967_(vehicle);
        spawned.add(vehicle);
        return vehicle;
    }

    private TrackedVehicle tank(Vec3 at) {
        return place(new TrackedVehicle(StandInVehicle.TYPE, level()), "rvp_test:gunner_tank", at);
    }

    /**
     * Asserting seatPassenger makes a failed seating fail here rather than surface later as a
     * gunner that never acts.
     */
    private GunnerEntity crew(AbstractVehicle vehicle, String profile) {
        GunnerEntity gunner = new GunnerEntity(RVP_Entities.GUNNER.get(), level());
        gunner.setProfileId(profile);
        assertTrue(StandInHost.get().seatPassenger(vehicle, gunner, 0));
        spawned.add(gunner);
        return gunner;
    }

    private static Vec3 ground(double x, double z) {
        // y is the MOTION_BLOCKING heightmap height at the truncated x and z, so vehicles stand on
        // the terrain.
        return new Vec3(x, level().m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, (int) x, (int) z), z);
    }

    @Test
    void aGunnerTargetsTheHostileFactionAimsFiresAndRotatesItsAmmo() {
        // The tanks are 20 blocks apart on z, so peer at 20 is nearer to own than foe at 40.
        TrackedVehicle own = tank(ground(3000, 0));
        TrackedVehicle peer = tank(ground(3000, 20));
        TrackedVehicle foe = tank(ground(3000, 40));
        GunnerEntity gunner = crew(own, "rvp_test:hunter");
        crew(peer, "rvp_test:hunter");
        crew(foe, "rvp_test:ally");
        // Checked before any tick, so the value comes from the attributes registered with the
        // entity type.
        assertEquals(64.0, gunner.m_21133_(Attributes.f_22277_), "attributes registered with the type");
        StandInHost.get().tick(1);
        // The nearer ENEMY gunner is no target; the FRIENDLY one is, aimed at its box centre.
        assertSame(foe, gunner.getTrackedTarget());
        WeaponUnit unit = (WeaponUnit) own.getPartUnits().get(0);
        assertEquals(foe.m_20191_().m_82399_(), unit.weaponHitPos);
        VehicleMultiWeapons slot = (VehicleMultiWeapons) unit.weapons.get(0);
        AbstractVehicleWeapon<?> ap = slot.getSubWeapons().get(0);
        // 30 minus the one round fired in the first tick gives 29.
        assertEquals(29, ap.getRemainAmmo());
        // Counts bullets within 60 blocks of own whose m_19749_ is this gunner; exactly one means
        // one shot in one tick.
        assertEquals(1, level().m_45976_(RVP_BaseBullet.class, own.m_20191_().m_82400_(60.0)).stream()
                .filter(bullet -> bullet.m_19749_() == gunner).count());
        // Within 3 to 9 rounds the gunner switches to HE; the AP rounds go back, HE starts loading.
        for (int round = 0; round < 9 && slot.getSelectedIndex() == 0; round++) {
            StandInHost.get().tick(1);
        }
        assertEquals(1, slot.getSelectedIndex());
        assertEquals(0, ap.getRemainAmmo());
        assertTrue(slot.getSubWeapons().get(1).isReloading());
        assertTrue(gunner.isReloadSettling());
    }

    @Test
    void aDrivingGunnerApproachesRecoversWhenStuckBacksOffAndPatrols() {
        // The foe is 60 blocks away on z, beyond the standoff, so the first check expects forward.
        TrackedVehicle own = tank(ground(3500, 0));
        TrackedVehicle foe = tank(ground(3500, 60));
        crew(own, "rvp_test:driver");
        GunnerEntity foeCrew = crew(foe, "rvp_test:ally");
        StandInHost.get().tick(2);
        assertTrue(own.controlUnit.forward && !own.controlUnit.backward, "approach beyond the standoff");
        // The stand-in tank never moves, so the second stuck check starts a recovery.
        int ticks = 0;
        // ticks++ < 60 counts one per tick run; if backward never comes on, ticks ends at 61 and
        // the assertion below fails, while a recovery after 30 ticks leaves ticks at 30.
        while (!own.controlUnit.backward && ticks++ < 60) {
            StandInHost.get().tick(1);
        }
        assertTrue(ticks > 20 && ticks < 60 && !own.controlUnit.forward, "recovery after " + ticks);
        // Moving the foe to z 5 puts it inside the standoff distance.
        foe.m_146884_(ground(3500, 5));
        StandInHost.get().tick(15);
        assertTrue(own.controlUnit.backward, "backs off inside the standoff");
        // With the foe and its crew gone the driver has no target left.
        foe.m_146870_();
        foeCrew.m_146870_();
        StandInHost.get().tick(6);
        assertTrue(own.controlUnit.forward, "patrols without a target");
    }

    @Test
    void pilotsClimbOutAndTurnAwayBeforeTheirFirstAttack() {
        // The helicopter is at z 0 and the ally tank at z 60, so the target lies along +z and
        // turning away means a yaw of about 180.
        RotaryWingVehicle heli = place(new RotaryWingVehicle(StandInVehicle.TYPE, level()), "rvp_test:gunner_heli", ground(4000, 0));
        FixedWingVehicle jet = place(new FixedWingVehicle(StandInVehicle.TYPE, level()), "rvp_test:gunner_jet", ground(4000, -100));
        crew(heli, "rvp_test:pilot");
        crew(jet, "rvp_test:pilot");
        crew(tank(ground(4000, 60)), "rvp_test:ally");
        StandInHost.get().tick(1);
        // On the ground the helicopter lifts off in hover; the jet pitches up at full.
        assertTrue(heli.hoverMode && heli.controlUnit.up);
        assertTrue(jet.controlUnit.forward && !jet.controlUnit.xRotKeep);
        assertEquals(-18.0F, jet.controlUnit.xRot);
        // Raising the helicopter 60 blocks makes it airborne for the next tick.
        heli.m_146884_(heli.m_20182_().m_82520_(0.0, 60.0, 0.0));
        StandInHost.get().tick(1);
        // Airborne, it starts in the disengage phase: hover off, nose away from the target (-z).
        assertFalse(heli.hoverMode);
        // The absolute value accepts either +180 or -180 as facing away.
        assertEquals(180.0F, Math.abs(heli.controlUnit.yRot), 1.0E-3F);
    }

    @Test
    void aThreatenedDriverDropsFlaresOnceForTheCooldownAndSwitchesItsJammerOn() {
        ServerLevel level = level();
        StandInVehicle vehicle = StandInVehicle.create(level, new ResourceLocation("rvp_test", "ew_tank"));
        vehicle.m_146884_(ground(4500, 0));
        level.m_7967_(vehicle);
        spawned.add(vehicle);
        RVP_EcmActiveManager.onVehicleLeave(vehicle, level);
        crew(vehicle, "rvp_test:defender");
        // The missile starts 30 up and 80 ahead and moves 0.05 blocks a tick toward -z, so after 5
        // ticks it has closed only 0.25 blocks and is still a live threat.
        RVP_BaseBullet missile = RVP_ProjectileFlightTest.launch(RVP_ProjectileFlightTest.load("rvp:test_gunner_ir", """
                {"type": "ywzj_rvp:missile", "life": 400, "projectile_data": {"launch_speed": 0.05},
                 "guidance_data": {"guidance_type": "IR"}}"""), vehicle.m_20182_().m_82520_(0.0, 30.0, 80.0), new Vec3(0.0, 0.0, -0.05));
        missile.setTargetEntity(vehicle);
        spawned.add(missile);
        // The MISSILE_LAUNCH warning keyed by the missile's id is the threat the defender profile
        // reacts to.
        vehicle.warningReceiver.targets.put(missile.m_19879_(), new WarningReceiver.WarnTarget(WarnType.MISSILE_LAUNCH, "", 0L));
        StandInHost.get().tick(5);
        List<RVP_DecoyEntity> decoys = level.m_45976_(RVP_DecoyEntity.class, vehicle.m_20191_().m_82400_(30.0));
        // Exactly 4 flares after 5 ticks means one salvo, with no second one while the cooldown
        // runs.
        assertEquals(4, decoys.size());
        assertTrue(decoys.stream().allMatch(decoy -> decoy.rvp$decoyType() == RVP_EnumCountermeasureType.FLARE
                && decoy.getOwnerVehicle() == vehicle));
        assertEquals(1, level.m_45976_(RVP_EcmDecoyEntity.class, vehicle.m_20191_().m_82400_(60.0)).size());
        // The missile was already recorded, and the decoys are recorded here so the after-each
        // hook clears them too.
        spawned.addAll(decoys);
    }

    @Test
    void anUnknownBehaviourTypeIsRefusedAndTheRestOfItsProfileLoads() {
        // Called for its side effect alone: the host has to exist before profiles are read.
        StandInHost.get();
        GunnerProfile broken = GunnerProfileManager.INSTANCE.getProfile("rvp_test:broken");
        // Only the one valid behaviour survives loading; the unknown one is dropped instead of
        // failing the whole profile.
        assertEquals(1, broken.getBehaviors().size());
        assertEquals("primary_targeting", broken.getBehaviors().get(0).id());
        IllegalArgumentException refused = assertThrows(IllegalArgumentException.class,
                () -> RVP_BuiltinGunnerBehaviors.create("no_such", "x", 0, broken));
        assertTrue(refused.getMessage().contains("rvp:no_such"));
        // A known path under another namespace is refused as well, so the registry matches on the
        // full id.
        assertThrows(IllegalArgumentException.class, () -> RVP_GunnerBehaviorRegistry.create(
                new ResourceLocation("other", "primary_targeting"), "x", 0, broken));
        // An unknown id falls back to the shipped default profile with all 18 behaviours.
        assertEquals(18, GunnerProfileManager.INSTANCE.getProfile("rvp_test:nobody").getBehaviors().size());
        // The id is trimmed and lowercased and gets the ywzj_rvp namespace.
        assertEquals("ywzj_rvp:default", GunnerProfileManager.INSTANCE.normalizeProfileId(" DEFAULT "));
    }

    @Test
    void theVehicleAGunnerDrivesNearThePlayerShowsOnTheClientWithItsGunnerSeatedAndSynced() {
        CompoundTag data = new CompoundTag();
        data.m_128359_("Profile", "rvp_test:idle");
        // The Profile tag in the NBT selects the profile of the gunner that crewVehicle creates.
        Entity gunner = StandInHost.get().crewVehicle("rvp_test:tank", "ywzj_rvp:gunner", data);
        AbstractVehicle own = (AbstractVehicle) gunner.m_20202_();
        spawned.add(gunner);
        spawned.add(own);
        // The 33.0F given here is what the client mirror must report after two ticks.
        own.m_146922_(33.0F);
        // The log is cleared so the search for the sync packet only sees these two ticks.
        HostLog.clear();
        StandInHost.get().tick(2);
        // The client's copy: same id and uuid, its parts from the vehicle JSON, the gunner at its seat there too.
        ClientLevel client = Minecraft.m_91087_().f_91073_;
        AbstractVehicle mirror = (AbstractVehicle) client.m_6815_(own.m_19879_());
        assertEquals(own.m_20148_(), mirror.m_20148_());
        assertEquals(2, mirror.getPartUnits().size());
        Entity seated = client.m_6815_(gunner.m_19879_());
        assertSame(mirror, seated.m_20202_());
        // The seat is 1 block above the vehicle's position, and both the server gunner and its
        // client copy must be within 1e-6 of it.
        Vec3 seat = own.m_20182_().m_82520_(0.0D, 1.0D, 0.0D);
        assertTrue(gunner.m_20182_().m_82554_(seat) < 1.0E-6 && seated.m_20182_().m_82554_(seat) < 1.0E-6, seated.m_20182_().toString());
        assertTrue(HostLog.lines().stream().anyMatch(line -> line.contains("S2CGunnerVehicleSync")));
        assertEquals(RVP_EnumGunnerFaction.FRIENDLY, RVP_ClientGunnerVehicleState.getFaction(mirror));
        assertEquals(33.0F, mirror.m_146908_());
        gunner.m_146870_();
        StandInHost.get().tick(2);
        // Two ticks after the gunner goes, the client's faction state for the mirror is cleared.
        assertNull(RVP_ClientGunnerVehicleState.getFaction(mirror));
        assertNull(client.m_6815_(gunner.m_19879_()));
        own.m_146870_();
        // No tick runs after m_146870_ here, so the client copy is expected to be gone at once.
        assertNull(client.m_6815_(own.m_19879_()), "the client's copy goes with the vehicle");
    }

    @Test
    void aGunnersRadarLockSwitchesTheRadarOnForThePlayersNearItsVehicle() {
        // This scene is at x 0 near the player, so the client has a copy of the vehicle to check.
        TrackedVehicle own = tank(ground(0, 40));
        crew(tank(ground(0, 80)), "rvp_test:ally");
        PartUnitData data = new PartUnitData();
        data.id = "radar";
        RadarUnit radar = new RadarUnit(1, own, data);
        own.getPartUnits().add(radar);
        ((WeaponUnit) own.getPartUnits().get(0)).getRadarUnits().add(radar);
        // The client's copy of the vehicle (the player is near it) gets the same radar, off.
        AbstractVehicle mirror = (AbstractVehicle) Minecraft.m_91087_().f_91073_.m_6815_(own.m_19879_());
        // Built by hand with the same index 1 and data, so the client copy has a matching radar
        // whose state the sync can change.
        RadarUnit clientRadar = new RadarUnit(1, mirror, data);
        mirror.getPartUnits().add(clientRadar);
        // The gunner is seated only after the radar is installed, so its first ticks already see a
        // radar to lock with.
        crew(own, "rvp_test:radar");
        StandInHost.get().tick(2);
        assertTrue(radar.isOn());
        assertTrue(clientRadar.isOn());
    }
}
